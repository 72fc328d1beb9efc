/*
 * Status of one finished prompt, set to success or cancelled.
 */
package com.drameno.permispro.devicecredential

internal data class DeviceCredentialOutput(val status: String)
