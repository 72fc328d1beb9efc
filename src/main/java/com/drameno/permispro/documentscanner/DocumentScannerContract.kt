/*
 * Launches DocumentScannerActivity with maxPages, language and batchKey as extras, and turns its
 * result back into a DocumentScannerOutput. RESULT_OK yields "success" with the "images" string
 * list, or an empty list if that extra is missing.
 */
package com.drameno.permispro.documentscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class DocumentScannerContract : AppContextActivityResultContract<DocumentScannerInput, DocumentScannerOutput> {
  override fun createIntent(context: Context, input: DocumentScannerInput): Intent {
    return Intent(context, DocumentScannerActivity::class.java)
      .putExtra("maxPages", input.maxPages)
      .putExtra("language", input.language)
      .putExtra("batchKey", input.batchKey)
  }

  override fun parseResult(
    input: DocumentScannerInput,
    resultCode: Int,
    intent: Intent?
  ): DocumentScannerOutput {
    if (resultCode == Activity.RESULT_OK) {
      val images = intent?.getStringArrayListExtra("images") ?: emptyList()
      return DocumentScannerOutput(status = "success", images = images)
    }
    // Any result code other than OK or cancel also reports "cancelled", adding the "error" extra
    // or "document_scanner_failed" as errorCode.
    if (resultCode == Activity.RESULT_CANCELED) {
      return DocumentScannerOutput(status = "cancelled", images = emptyList())
    }
    return DocumentScannerOutput(
      status = "cancelled",
      images = emptyList(),
      errorCode = intent?.getStringExtra("error") ?: "document_scanner_failed"
    )
  }
}
