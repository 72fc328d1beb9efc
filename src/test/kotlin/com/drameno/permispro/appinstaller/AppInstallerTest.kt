package com.drameno.permispro.appinstaller

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.drameno.permispro.errorCode
import com.drameno.permispro.settled
import com.drameno.permispro.startHost
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.MessageDigest
import java.util.HexFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// src/test/apk: package com.drameno.permispro.mobile, versionCode 42, versionName 2.1.0, made with
//   aapt package -M AndroidManifest.xml -I framework-res.apk -F u.apk; zipalign 4 u.apk a.apk
//   keytool -genkeypair -keyalg EC -keystore K.jks -alias K; keytool -exportcert ... -file K.der
//   apksigner sign --ks K.jks --v4-signing-enabled false K.apk   (K = old, other; copies of a.apk)
//   apksigner rotate --out lineage --old-signer --ks old.jks --new-signer --ks new.jks
//   apksigner sign --ks old.jks --next-signer --ks new.jks --lineage lineage rotated.apk
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMappedApk::class, ShadowRealSigningInfo::class])
class AppInstallerTest {
  private val host = startHost()
  private val pm = shadowOf(host.packageManager)
  private val apk = File(host.cacheDir, "update.apk")

  init {
    // FileProvider caches its roots statically, and each test has other dirs.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private fun call(function: String, vararg args: Any?) =
    host.appContext.callAsync("PermisProAppInstaller", function, *args)

  private fun cert(name: String) = Signature(File("src/test/apk/$name.der").readBytes())

  /** Installs this app signed by the last of [lineage], rotated from the others. */
  private fun installSigner(vararg lineage: String) {
    pm.getInternalMutablePackageInfo(PKG).signingInfo =
      SigningInfo(3, listOf(cert(lineage.last())), null, lineage.map(::cert).takeIf { it.size > 1 })
  }

  private fun stage(name: String, file: File = apk) = File("src/test/apk/$name.apk").copyTo(file, true)

  private fun sha256(file: File) = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.readBytes()))

  private fun verify(
    file: File = apk, sha: String = sha256(file), size: Long = file.length(),
    pkg: String = PKG, name: String = "2.1.0", code: Long = 42,
  ) = call("verifyPackageAsync", Uri.fromFile(file).toString(), sha, size, pkg, name, code)

  private fun contentUri(file: File = apk) = FileProvider.getUriForFile(host, "$PKG.FileSystemFileProvider", file).toString()

  private fun open(uri: String = contentUri()) = call("openInstallerAsync", uri)

  private fun started() = shadowOf(host).nextStartedActivity

  @Test
  fun verifyResolvesWithTheApksFacts() {
    installSigner("old")
    stage("old")
    val expected = mapOf(
      "verified" to true, "fileUri" to Uri.fromFile(apk.canonicalFile).toString(), "packageName" to PKG,
      "versionName" to "2.1.0", "versionCode" to 42L, "sizeBytes" to apk.length(), "sha256" to sha256(apk),
    )
    assertEquals(expected, verify().settled())
  }

  @Test
  fun canInstallPackagesGivesThePackageManagersAnswer() {
    for (allowed in listOf(false, true)) {
      pm.setCanRequestPackageInstalls(allowed)
      assertEquals(allowed, call("canInstallPackagesAsync").settled())
    }
  }

  @Test
  fun permissionSettingsOpenOnlyWhenInstallsAreNotAllowed() {
    pm.setCanRequestPackageInstalls(true)
    call("openInstallPermissionSettingsAsync").settled()
    assertNull(started())
    pm.setCanRequestPackageInstalls(false)
    call("openInstallPermissionSettingsAsync").settled()
    val intent = started()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:$PKG", intent.dataString)
  }

  @Test
  fun openInstallerLaunchesTheVerifiedApk() {
    installSigner("old")
    pm.setCanRequestPackageInstalls(true)
    val file = stage("old", File(host.filesDir, "update.apk"))
    verify(file).settled()
    val uri = contentUri(file)
    open(uri).settled()
    val intent = started()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(uri, intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals(uri, intent.clipData!!.getItemAt(0).uri.toString())
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test
  fun onlyTheInstalledSignerOrARotationFromItIsAccepted() {
    installSigner("old")
    stage("rotated")
    assertNull(verify().errorCode())
    stage("other")
    assertEquals("update_signature_mismatch", verify().errorCode())
    // Once the app has rotated to the new key, an APK signed by the old one is refused.
    installSigner("old", "new")
    stage("old")
    assertEquals("update_signature_mismatch", verify().errorCode())
  }

  @Test
  fun verifyRejectsFactsThatDoNotMatchAndRecordsNothing() {
    installSigner("old")
    pm.setCanRequestPackageInstalls(true)
    stage("old")
    assertEquals("update_hash_mismatch", verify(sha = "0".repeat(64)).errorCode())
    assertEquals("update_size_mismatch", verify(size = apk.length() + 1).errorCode())
    assertEquals("update_version_mismatch", verify(code = 43).errorCode())
    assertEquals("update_version_mismatch", verify(name = "2.1.1").errorCode())
    assertEquals("update_package_mismatch", verify(pkg = "$PKG.other").errorCode())
    assertEquals("update_metadata_invalid", verify(name = " ").errorCode())
    assertEquals("update_not_verified", open().errorCode())
  }

  @Test
  fun verifyTakesOnlyApksInsideTheAppsDirectories() {
    installSigner("old")
    // A sibling of the cache dir, a link from the cache dir to it, and a file that isn't .apk.
    val sibling = stage("old", File(host.cacheDir.path + "2", "update.apk"))
    val link = Files.createSymbolicLink(File(host.cacheDir, "link.apk").toPath(), sibling.toPath()).toFile()
    val notApk = stage("old", File(host.filesDir, "update.zip"))
    for (file in listOf(sibling, link, notApk)) {
      assertEquals(file.name, "update_file_not_allowed", verify(file).errorCode())
    }
  }

  @Test
  fun eachVerifyAllowsOneLaunchWithPermissionThroughTheAppsProvider() {
    installSigner("old")
    pm.setCanRequestPackageInstalls(true)
    stage("old")
    assertEquals("update_not_verified", open().errorCode())
    verify().settled()
    assertEquals("update_content_uri_invalid", open(contentUri().replace(".FileSystemFileProvider", ".other")).errorCode())
    pm.setCanRequestPackageInstalls(false)
    assertEquals("install_permission_required", open().errorCode())
    pm.setCanRequestPackageInstalls(true)
    open().settled()
    assertEquals("update_not_verified", open().errorCode())
    verify().settled()
    open().settled()
    repeat(2) { assertEquals(Intent.ACTION_VIEW, started().action) }
    assertNull(started())
  }

  @Test
  fun contentThatNoLongerMatchesTheLastVerifyIsRefused() {
    installSigner("old")
    pm.setCanRequestPackageInstalls(true)
    val bytes = stage("old").readBytes()
    verify().settled()
    apk.writeBytes(bytes.copyOf().also { it[100] = (it[100] + 1).toByte() })
    assertEquals("update_file_changed", open().errorCode())
    // The mismatch dropped the verify, so even the original bytes need a new one.
    apk.writeBytes(bytes)
    assertEquals("update_not_verified", open().errorCode())
    // A later verify replaces the earlier one (rotated.apk has the same size as old.apk).
    val later = stage("rotated", File(host.cacheDir, "later.apk"))
    verify().settled()
    verify(later).settled()
    assertEquals("update_file_changed", open().errorCode())
    assertNull(started())
  }

  private companion object {
    const val PKG = "com.drameno.permispro.mobile"
  }
}

/** Reads the APK with a FileChannel: the JVM refuses the framework's mapped DirectByteBuffer. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApk {
  @RealObject private lateinit var real: Any

  @Implementation
  fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
    val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
    ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer.flip()))
  }
}

/** Lets SigningInfo run its real code; Robolectric's shadow only returns values set through it. */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo
