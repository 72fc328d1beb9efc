package com.drameno.permispro.documentscanner

import android.app.Activity

class DocumentScannerActivity : Activity()
