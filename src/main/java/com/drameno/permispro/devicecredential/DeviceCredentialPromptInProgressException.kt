/*
 * Thrown when authentication is requested while another prompt is open.
 */
package com.drameno.permispro.devicecredential

internal class DeviceCredentialPromptInProgressException :
  Exception("device_credential_prompt_in_progress")
