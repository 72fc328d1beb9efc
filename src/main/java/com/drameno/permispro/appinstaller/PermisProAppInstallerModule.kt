/*
 * An Expo native module that checks a downloaded APK update for this same app and then hands it to
 * the system package installer. verifyPackageAsync takes a file URI inside the app's own storage.
 * It checks the declared size, package name, version and signer lineage against the installed app,
 * then hashes the file and stores the digest and size in verifiedArtifact. openInstallerAsync must
 * come afterwards with a content URI from the app's FileSystemFileProvider authority. It re-hashes
 * that content against the stored artifact, starts the installer and clears the artifact. Failures
 * surface as AppInstallerException carrying a string code.
 */
package com.drameno.permispro.appinstaller

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

class PermisProAppInstallerModule : Module() {
  /**
   * Written by verifyPackageAsync and read or cleared by openInstallerAsync, which may run on
   * different threads. Volatile makes each write visible to the other call. Only the most recent
   * verification is kept.
   */
  @Volatile
  private var verifiedArtifact: VerifiedArtifact? = null

  override fun definition() = ModuleDefinition {
    Name("PermisProAppInstaller")

    AsyncFunction("verifyPackageAsync") Coroutine {
      fileUri: String,
      expectedSha256: String,
      sizeBytes: Long,
      packageNameInput: String,
      versionNameInput: String,
      versionCode: Long,
    ->
      val context = requireContext()
      // Decoding first rejects a malformed hash before any file access is attempted.
      val expectedDigest = decodeExpectedSha256(expectedSha256)
      val expectedPackageName = packageNameInput.trim()
      val expectedVersionName = versionNameInput.trim()

      if (sizeBytes <= 0L || versionCode <= 0L || expectedVersionName.isBlank()) {
        throw AppInstallerException("update_metadata_invalid")
      }
      // Only self-updates pass: the declared package must equal the running app's package.
      if (expectedPackageName != context.packageName) {
        throw AppInstallerException("update_package_mismatch")
      }

      val apkFile = resolveOwnedApk(context, fileUri)
      // Length and modification time are captured here so the later check can detect a file
      // rewritten between parsing and hashing.
      val initialSize = apkFile.length()
      val initialLastModified = apkFile.lastModified()
      if (initialSize != sizeBytes) {
        throw AppInstallerException("update_size_mismatch")
      }

      val packageManager = context.packageManager
      // A null result means the package manager could not parse the archive.
      val archiveInfo = packageInfoForArchive(packageManager, apkFile)
        ?: throw AppInstallerException("update_apk_invalid")
      val actualVersionName = archiveInfo.versionName.orEmpty()
      val actualVersionCode = archiveInfo.longVersionCodeCompat()

      if (archiveInfo.packageName != expectedPackageName) {
        throw AppInstallerException("update_package_mismatch")
      }
      if (actualVersionName != expectedVersionName ||
        actualVersionCode != versionCode
      ) {
        throw AppInstallerException("update_version_mismatch")
      }

      val installedInfo = packageInfoForInstalled(packageManager, context.packageName)
      if (!isTrustedSuccessor(installedInfo, archiveInfo)) {
        throw AppInstallerException("update_signature_mismatch")
      }

      // The file must not change between the metadata checks and hashing.
      val hashResult = hashFile(apkFile)
      // The hashed byte count must equal the declared size, and the length and timestamp must
      // match the earlier snapshot.
      if (hashResult.sizeBytes != sizeBytes ||
        apkFile.length() != initialSize ||
        apkFile.lastModified() != initialLastModified
      ) {
        throw AppInstallerException("update_file_changed")
      }
      // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
      // differing byte.
      if (!MessageDigest.isEqual(hashResult.digest, expectedDigest)) {
        throw AppInstallerException("update_hash_mismatch")
      }

      // A copy is stored so the array held here is separate from the one returned in hashResult.
      verifiedArtifact = VerifiedArtifact(
        sha256 = hashResult.digest.copyOf(),
        sizeBytes = hashResult.sizeBytes,
      )
      mapOf(
        "verified" to true,
        "fileUri" to Uri.fromFile(apkFile).toString(),
        "packageName" to archiveInfo.packageName,
        "versionName" to actualVersionName,
        "versionCode" to actualVersionCode,
        "sizeBytes" to hashResult.sizeBytes,
        "sha256" to hashResult.digest.toHex(),
      )
    }

    AsyncFunction("canInstallPackagesAsync") {
      val context = requireContext()
      // canRequestPackageInstalls only exists from Android O, so earlier versions report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
      } else {
        true
      }
    }

    AsyncFunction("openInstallPermissionSettingsAsync") {
      val context = requireContext()
      // Does nothing when the permission is already granted or the device is below Android O.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()
      ) {
        val intent = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(context, intent, "install_permission_settings_unavailable")
      }
    }

    AsyncFunction("openInstallerAsync") Coroutine { contentUri: String ->
      val context = requireContext()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !context.packageManager.canRequestPackageInstalls()
      ) {
        throw AppInstallerException("install_permission_required")
      }

      // Only the scheme and authority of the content URI are checked. The hash comparison below is
      // what ties it to the verified file.
      val packageUri = requireOwnedContentUri(context, contentUri)
      // Fails unless verifyPackageAsync succeeded earlier on this module instance and the result
      // has not been cleared since.
      val verified = verifiedArtifact ?: throw AppInstallerException("update_not_verified")
      // Re-hash the shared content so it still matches the verified APK.
      val hashResult = hashContentUri(context, packageUri)
      if (hashResult.sizeBytes != verified.sizeBytes ||
        !MessageDigest.isEqual(hashResult.digest, verified.sha256)
      ) {
        verifiedArtifact = null
        throw AppInstallerException("update_file_changed")
      }

      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(packageUri, APK_MIME_TYPE)
        // The URI is also placed in ClipData so the read grant from FLAG_GRANT_READ_URI_PERMISSION
        // covers it.
        clipData = ClipData.newRawUri("PermisPro update", packageUri)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      startActivity(context, intent, "package_installer_unavailable")
      // Cleared only after the activity starts; if startActivity throws, the verification remains
      // and a retry is possible.
      verifiedArtifact = null
    }
  }

  private fun requireContext(): Context {
    return appContext.reactContext ?: throw AppInstallerException("native_app_context_unavailable")
  }

  /**
   * Accepts only a plain file URI with no authority, query or fragment. It canonicalizes the path,
   * resolving ".." and symlinks, before the location check, so "cache/../x.apk" is judged by where
   * it really points.
   */
  private fun resolveOwnedApk(context: Context, rawUri: String): File {
    val uri = try {
      Uri.parse(rawUri)
    } catch (_: RuntimeException) {
      throw AppInstallerException("update_file_uri_invalid")
    }
    if (uri.scheme != "file" ||
      !uri.authority.isNullOrEmpty() ||
      uri.path.isNullOrBlank() ||
      uri.query != null ||
      uri.fragment != null
    ) {
      throw AppInstallerException("update_file_uri_invalid")
    }
    val canonicalFile = try {
      File(uri.path!!).canonicalFile
    } catch (_: Exception) {
      throw AppInstallerException("update_file_uri_invalid")
    }
    if (!canonicalFile.isFile ||
      !canonicalFile.name.endsWith(".apk", ignoreCase = true) ||
      !isInsideOwnedDirectory(context, canonicalFile)
    ) {
      throw AppInstallerException("update_file_not_allowed")
    }
    return canonicalFile
  }

  private fun isInsideOwnedDirectory(context: Context, file: File): Boolean {
    // The roots are the app's internal cache, files and no-backup directories plus any available
    // external cache and files directories.
    val allowedRoots = buildList {
      add(context.cacheDir)
      add(context.filesDir)
      add(context.noBackupFilesDir)
      context.externalCacheDir?.let(::add)
      context.getExternalFilesDirs(null).filterNotNull().forEach(::add)
    }
    return allowedRoots.any { root ->
      try {
        // A trailing separator is appended so that root "/data/files" does not match
        // "/data/files2/a.apk".
        val rootPath = root.canonicalPath.trimEnd(File.separatorChar) + File.separator
        file.canonicalPath.startsWith(rootPath)
      } catch (_: Exception) {
        false
      }
    }
  }

  private fun requireOwnedContentUri(context: Context, rawUri: String): Uri {
    val uri = try {
      Uri.parse(rawUri)
    } catch (_: RuntimeException) {
      throw AppInstallerException("update_content_uri_invalid")
    }
    // Only the authority is fixed; the URI path is not inspected.
    val expectedAuthority = "${context.packageName}.FileSystemFileProvider"
    if (uri.scheme != "content" || uri.authority != expectedAuthority) {
      throw AppInstallerException("update_content_uri_invalid")
    }
    return uri
  }

  private fun decodeExpectedSha256(value: String): ByteArray {
    val normalized = value.trim().lowercase(Locale.ROOT)
    if (!SHA256_PATTERN.matches(normalized)) {
      throw AppInstallerException("update_metadata_invalid")
    }
    // The pattern guarantees 64 hex characters, and each pair becomes one byte; for example "ff"
    // gives 255, stored as the Byte -1.
    return ByteArray(32) { index ->
      normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
  }

  private fun packageInfoForArchive(
    packageManager: PackageManager,
    file: File,
  ): PackageInfo? {
    // From Android 13 the flags are passed as a PackageInfoFlags object; older versions take an
    // int.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageArchiveInfo(
        file.absolutePath,
        PackageManager.PackageInfoFlags.of(
          PackageManager.GET_SIGNING_CERTIFICATES.toLong(),
        ),
      )
    } else {
      packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())
    }
  }

  private fun packageInfoForInstalled(
    packageManager: PackageManager,
    packageName: String,
  ): PackageInfo {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(
          packageName,
          PackageManager.PackageInfoFlags.of(
            PackageManager.GET_SIGNING_CERTIFICATES.toLong(),
          ),
        )
      } else {
        packageManager.getPackageInfo(packageName, signingFlags())
      }
    } catch (_: PackageManager.NameNotFoundException) {
      throw AppInstallerException("installed_package_unavailable")
    }
  }

  // A single installed signer may be rotated as long as the candidate's lineage contains it;
  // multiple signers must match exactly.
  private fun isTrustedSuccessor(
    installed: PackageInfo,
    candidate: PackageInfo,
  ): Boolean {
    val installedLineage = signerLineage(installed)
    val candidateLineage = signerLineage(candidate)
    // A package with no readable signers is never accepted.
    if (installedLineage.current.isEmpty() || candidateLineage.current.isEmpty()) {
      return false
    }
    // Example: installed signer A and candidate signer B with history {A, B} passes; history {B}
    // alone fails.
    if (installedLineage.current.size == 1 && candidateLineage.current.size == 1) {
      return installedLineage.current.single() in candidateLineage.history
    }
    return installedLineage.current == candidateLineage.current
  }

  /**
   * Below Android P only the plain signatures array exists, so the history is just the current
   * signers.
   */
  private fun signerLineage(packageInfo: PackageInfo): SignerLineage {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      val signers = packageInfo.signatures.orEmpty().toFingerprintSet()
      return SignerLineage(current = signers, history = signers)
    }

    val signingInfo = packageInfo.signingInfo
      ?: return SignerLineage(emptySet(), emptySet())
    val current = signingInfo.apkContentsSigners.orEmpty().toFingerprintSet()
    // When there are multiple signers the history is taken to be the current set, so only an exact
    // match can pass.
    val history = if (signingInfo.hasMultipleSigners()) {
      current
    } else {
      // An empty certificate history falls back to the current signers.
      signingInfo.signingCertificateHistory.orEmpty()
        .toFingerprintSet()
        .ifEmpty { current }
    }
    return SignerLineage(current = current, history = history)
  }

  private fun PackageInfo.longVersionCodeCompat(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      longVersionCode
    } else {
      @Suppress("DEPRECATION")
      versionCode.toLong()
    }
  }

  private fun signingFlags(): Int {
    @Suppress("DEPRECATION")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      PackageManager.GET_SIGNATURES
    }
  }

  /**
   * Each certificate becomes the lowercase hex SHA-256 of its encoded bytes. A set ignores order
   * and duplicates, so two signer sets compare equal regardless of array order.
   */
  private fun Array<out Signature>.toFingerprintSet(): Set<String> {
    return map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
    }.toSet()
  }

  /**
   * Reads until end of stream, counting the bytes actually hashed so callers can compare the count
   * with an expected size. A zero-length read is skipped without counting.
   */
  private fun sha256(input: InputStream): HashResult {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(HASH_BUFFER_SIZE)
    var totalRead = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      if (read == 0) continue
      digest.update(buffer, 0, read)
      totalRead += read.toLong()
    }
    return HashResult(totalRead, digest.digest())
  }

  private fun hashFile(file: File): HashResult {
    return try {
      // Any failure while opening or reading, including a missing file, becomes
      // update_file_unreadable.
      FileInputStream(file).use(::sha256)
    } catch (_: Exception) {
      throw AppInstallerException("update_file_unreadable")
    }
  }

  private fun hashContentUri(context: Context, uri: Uri): HashResult {
    return try {
      // A null stream from the resolver is reported as unreadable.
      context.contentResolver.openInputStream(uri)?.use(::sha256)
        ?: throw AppInstallerException("update_content_unreadable")
    } catch (error: AppInstallerException) {
      throw error
    } catch (_: Exception) {
      throw AppInstallerException("update_content_unreadable")
    }
  }

  /**
   * Only a missing handler or a SecurityException is mapped to the caller's code; any other
   * exception propagates as is.
   */
  private fun startActivity(context: Context, intent: Intent, errorCode: String) {
    try {
      context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      throw AppInstallerException(errorCode)
    } catch (_: SecurityException) {
      throw AppInstallerException(errorCode)
    }
  }

  private fun ByteArray.toHex(): String {
    // Masking with 0xff keeps negative bytes as two hex digits, so -1 becomes "ff" instead of a
    // sign-extended value.
    return joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
  }

  private data class HashResult(
    val sizeBytes: Long,
    val digest: ByteArray,
  )

  private data class SignerLineage(
    val current: Set<String>,
    val history: Set<String>,
  )

  private data class VerifiedArtifact(
    val sha256: ByteArray,
    val sizeBytes: Long,
  )

  private companion object {
    /**
     * The stream is read in 64 KiB chunks.
     */
    private const val HASH_BUFFER_SIZE = 64 * 1024
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
  }
}
