/*
 * Exposes the scanner to JavaScript: scanAsync sanitizes its arguments, launches the scanner
 * activity, suspends for its result, then rejects on an error code or resolves with status and
 * images.
 */
package com.drameno.permispro.documentscanner

import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PermisProDocumentScannerModule : Module() {
  private lateinit var scannerLauncher: AppContextActivityResultLauncher<DocumentScannerInput, DocumentScannerOutput>

  override fun definition() = ModuleDefinition {
    Name("PermisProDocumentScanner")

    // Registering here sets the lateinit launcher that scanAsync needs before it can launch.
    RegisterActivityContracts {
      scannerLauncher = registerForActivityResult(DocumentScannerContract())
    }

    // A maxPages of 0 becomes 1 and 20 becomes 12, any lang but ar becomes fr, and prompt keeps
    // its first 128 characters.
    AsyncFunction("scanAsync") Coroutine { maxPages: Int, lang: String, prompt: String ->
      val output = scannerLauncher.launch(
        DocumentScannerInput(
          maxPages.coerceIn(1, 12),
          if (lang == "ar") "ar" else "fr",
          prompt.take(128),
        ),
      )

      output.errorCode?.let { throw DocumentScannerException(it) }
      mapOf("status" to output.status, "images" to output.images)
    }
  }
}
