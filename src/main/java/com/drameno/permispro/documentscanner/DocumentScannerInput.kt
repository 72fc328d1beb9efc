/*
 * Serializable scanner request holding the page limit, language and batch key.
 */
package com.drameno.permispro.documentscanner

import java.io.Serializable

data class DocumentScannerInput(
  val maxPages: Int,
  val language: String,
  val batchKey: String
) : Serializable
