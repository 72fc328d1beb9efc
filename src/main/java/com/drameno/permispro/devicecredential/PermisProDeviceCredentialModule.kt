/*
 * Exposes a JS module that reports whether the device has a secure lock screen and can show the
 * system credential prompt. The launcher is bound to the contract when activity contracts are
 * registered. authenticateAsync checks availability, claims a single-prompt flag, waits for the
 * launch result and returns its status in a map.
 */
package com.drameno.permispro.devicecredential

import android.app.KeyguardManager
import android.content.Context

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

class PermisProDeviceCredentialModule : Module() {
  private lateinit var credentialLauncher: AppContextActivityResultLauncher<DeviceCredentialInput, DeviceCredentialOutput>
  /**
   * True while a prompt is showing; compareAndSet lets only one authenticateAsync call through at
   * a time.
   */
  private val promptInProgress = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("PermisProDeviceCredential")

    // The lateinit launcher is only assigned here, so launch depends on this block having run.
    RegisterActivityContracts {
      credentialLauncher = registerForActivityResult(DeviceCredentialContract())
    }

    AsyncFunction("isAvailableAsync") {
      isDeviceCredentialAvailable()
    }

    AsyncFunction("authenticateAsync") Coroutine { title: String, description: String ->
      if (!isDeviceCredentialAvailable()) {
        throw DeviceCredentialNotEnrolledException()
      }

      if (!promptInProgress.compareAndSet(false, true)) {
        throw DeviceCredentialPromptInProgressException()
      }

      try {
        val result = credentialLauncher.launch(
          DeviceCredentialInput(
            title = title.trim().ifBlank { "PermisPro" }.take(96),
            description = description.trim().take(160),
          ),
        )
        mapOf("status" to result.status)
      } finally {
        promptInProgress.set(false)
      }
    }
  }

  private fun isDeviceCredentialAvailable(): Boolean {
    // Without a React context there is no system service to ask, so it reports unavailable.
    val context = appContext.reactContext ?: return false
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing KeyguardManager counts as not secure.
    return keyguardManager?.isDeviceSecure == true
  }
}
