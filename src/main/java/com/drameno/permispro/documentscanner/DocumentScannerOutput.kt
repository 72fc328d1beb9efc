/*
 * Scanner result; a non-null errorCode makes scanAsync throw instead of returning status and
 * images.
 */
package com.drameno.permispro.documentscanner

internal data class DocumentScannerOutput(
  val status: String,
  val images: List<String>,
  val errorCode: String? = null,
)
