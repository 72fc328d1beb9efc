/*
 * Thrown when the system gives no intent for the confirmation screen.
 */
package com.drameno.permispro.devicecredential

internal class DeviceCredentialPromptUnavailableException :
  Exception("device_credential_prompt_unavailable")
