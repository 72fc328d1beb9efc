/*
 * Checks the device-credential module through a host activity. Availability follows the keyguard's
 * secure flag. authenticateAsync opens the system confirm-credential screen with trimmed,
 * length-capped labels and allows one prompt at a time. Each call settles from the result that the
 * host receives.
 */
package com.drameno.permispro.devicecredential

import android.app.Activity
import android.app.KeyguardManager
import com.drameno.permispro.errorCode
import com.drameno.permispro.settled
import com.drameno.permispro.startHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceCredentialTest {
  private val host = startHost()
  /**
   * The keyguard shadow lets each test choose whether the device has a secure lock.
   */
  private val keyguard = shadowOf(host.getSystemService(KeyguardManager::class.java))

  private fun call(function: String, vararg args: Any?) =
    host.appContext.callAsync("PermisProDeviceCredential", function, *args)

  @Test
  fun isAvailableFollowsTheSecureLock() {
    keyguard.setIsDeviceSecure(false)
    assertEquals(false, call("isAvailableAsync").settled())
    keyguard.setIsDeviceSecure(true)
    assertEquals(true, call("isAvailableAsync").settled())
  }

  @Test
  fun promptResultsAndTheirLabels() {
    keyguard.setIsDeviceSecure(true)
    // The title is 100 characters with spaces around it, and the description is 200; the asserts
    // below expect 96 and 160 after trimming.
    val first = call("authenticateAsync", "  ${"T".repeat(100)}  ", " ${"d".repeat(200)} ")
    val prompt = shadowOf(host).nextStartedActivityForResult
    assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.action)
    assertEquals("T".repeat(96), prompt.intent.getCharSequenceExtra(KeyguardManager.EXTRA_TITLE).toString())
    assertEquals("d".repeat(160), prompt.intent.getCharSequenceExtra(KeyguardManager.EXTRA_DESCRIPTION).toString())
    // A second call while the prompt is open is refused.
    assertEquals("device_credential_prompt_in_progress", call("authenticateAsync", "x", "y").errorCode())
    // The first call stays pending until the host receives the prompt's result.
    assertFalse(first.isDone)
    // RESULT_OK settles the call with status "success".
    shadowOf(host).receiveResult(prompt.intent, Activity.RESULT_OK, null)
    assertEquals(mapOf("status" to "success"), first.settled())

    // Once it returned, a new prompt opens; a blank title gives the app's name.
    val second = call("authenticateAsync", "   ", "")
    val next = shadowOf(host).nextStartedActivityForResult
    assertEquals("PermisPro", next.intent.getCharSequenceExtra(KeyguardManager.EXTRA_TITLE).toString())
    // RESULT_CANCELED settles the call with status "cancelled" rather than rejecting it.
    shadowOf(host).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
    assertEquals(mapOf("status" to "cancelled"), second.settled())
  }

  @Test
  fun withoutSecureLockItRejectsNotEnrolled() {
    keyguard.setIsDeviceSecure(false)
    // Without a secure lock, no prompt is opened and the call rejects at once.
    assertEquals("device_credential_not_enrolled", call("authenticateAsync", "t", "d").errorCode())
  }
}
