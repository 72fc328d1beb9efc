/*
 * Thrown when no secure lock screen or context is available.
 */
package com.drameno.permispro.devicecredential

internal class DeviceCredentialNotEnrolledException :
  Exception("device_credential_not_enrolled")
