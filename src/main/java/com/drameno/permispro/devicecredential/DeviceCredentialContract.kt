/*
 * Builds the system intent that asks the user to confirm their device PIN, pattern or password,
 * using the prompt's title and description. It then turns the screen's result code into a status
 * string. The module registers this contract with its launcher.
 */
package com.drameno.permispro.devicecredential

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class DeviceCredentialContract :
  AppContextActivityResultContract<DeviceCredentialInput, DeviceCredentialOutput> {

  /**
   * If KeyguardManager returns no intent, launching fails with the prompt-unavailable exception
   * and no activity starts.
   */
  override fun createIntent(context: Context, input: DeviceCredentialInput): Intent =
    (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
      .createConfirmDeviceCredentialIntent(input.title, input.description)
      ?: throw DeviceCredentialPromptUnavailableException()

  override fun parseResult(
    input: DeviceCredentialInput,
    resultCode: Int,
    intent: Intent?,
  ): DeviceCredentialOutput =
    DeviceCredentialOutput(
      if (resultCode == Activity.RESULT_OK) "success" else "cancelled",
    )
}
