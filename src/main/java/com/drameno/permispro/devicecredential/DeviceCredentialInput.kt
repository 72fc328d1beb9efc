/*
 * Immutable title and description text shown in the serializable device-credential prompt.
 */
package com.drameno.permispro.devicecredential

import java.io.Serializable

internal data class DeviceCredentialInput(
  val title: String,
  val description: String,
) : Serializable
