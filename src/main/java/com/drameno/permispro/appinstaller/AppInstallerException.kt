/*
 * Internal exception whose message is the given error code string.
 */
package com.drameno.permispro.appinstaller

internal class AppInstallerException(code: String) : Exception(code)
