/*
 * Describes one processed scan: its saved file, its pixel size, and whether it was cropped.
 */
package com.drameno.permispro.documentscanner

import java.io.File

internal data class ProcessedDocument(
  val file: File,
  val width: Int,
  val height: Int,
  val cropped: Boolean,
)
