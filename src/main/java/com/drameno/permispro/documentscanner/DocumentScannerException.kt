/*
 * Exception that carries the scanner error code as its message.
 */
package com.drameno.permispro.documentscanner

class DocumentScannerException(code: String) : Exception(code)
