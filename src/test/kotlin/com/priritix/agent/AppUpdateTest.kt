/*
 * Drives the app update commands through Host command lines, using update files written into the
 * app's cache directory. The tests cover verifyApk's size, digest and file-name rules, cancelling
 * a running check, and openInstaller's answers for permission, verified-file, changed-file and
 * cancelled requests. The Host output callback records each line, and for verification progress
 * lines it calls onProgress on the verifier thread. That is how tests inject calls while a check
 * is still running. A successful verify returns a fingerprint string, which openInstaller then
 * takes as its verified token.
 */
package com.priritix.agent

import android.provider.Settings
import com.priritix.agent.host.Host
import com.priritix.agent.host.HostPromise
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app update's jobs, run as the typed calls run them, on update files in the cache root. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Synchronized because lines arrive from the verifier thread as well as from the test thread.
   */
  private val output = Collections.synchronizedList(mutableListOf<String>())
  /** Runs on the verifier thread at each progress event, while the check waits for it. */
  @Volatile private var onProgress: () -> Unit = {}
  private val host = Host(app) { line ->
    output += line
    // The injected call runs inside the output callback, before the check can go on to its next
    // step.
    if ("PririTixApkVerification" in line) onProgress()
  }
  /**
   * Seventy bytes of plain text; only its length and digest matter to the checks.
   */
  private val text = "This stands for the update APK that the app downloaded into its cache.".toByteArray()
  private val small = update("7-2", text)
  /**
   * Six hundred thousand zero bytes, so a check of this file reports progress before it finishes,
   * which the cancel and queueing tests rely on.
   */
  private val bytes = ByteArray(600_000)

  private fun update(version: String, content: ByteArray) =
    File(app.cacheDir, "MoonXiAgent-update-$version.apk").apply { writeBytes(content) }

  /**
   * Lowercase hex with two digits per byte, giving 64 characters.
   */
  private fun sha256(content: ByteArray) = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }

  /**
   * The size goes in unquoted and the digest quoted; !! fails the test if the line produces no
   * promise.
   */
  private fun verify(file: File, size: Int, digest: String) =
    host.execute("PririTixAppUpdate.verifyApk \"file://${file.path}\" $size \"$digest\"")!!

  private fun install(file: File, verified: String, request: Int) =
    host.execute("PririTixAppUpdate.openInstaller \"file://${file.path}\" \"$verified\" $request")!!.value

  @Test
  fun verifyApkAcceptsOnlyTheUpdateFileOfItsSizeAndDigest() {
    // Only the digest is wrong here, and only the size is wrong in the next case.
    assertEquals("apk_verification_failed", verify(small, text.size, "0".repeat(64)).code)
    assertEquals("apk_verification_failed", verify(small, text.size + 1, sha256(text)).code)
    val other = File(app.cacheDir, "update.apk").apply { writeBytes(text) }
    assertEquals("apk_verification_failed", verify(other, text.size, sha256(text)).code)
    val fingerprint = verify(small, text.size, sha256(text)).value as String
    // Seven colon-separated numbers with the size third; for the 70-byte text, a value like
    // 1:2:70:3:4:5:6 matches.
    assertTrue(fingerprint, fingerprint.matches(Regex("[0-9]+:[0-9]+:${text.size}(:[0-9]+){4}")))
    // The last progress line's JSON ends with the byte count of the file it checked.
    assertTrue(output.last { "PririTixApkVerification" in it }.endsWith("\"bytes\":${text.size}}"))
  }

  @Test
  fun cancelVerificationStopsTheRunningCheck() {
    val big = update("7-3", bytes)
    // Cancels by the same file URI at the first progress event, while verify is still waiting.
    onProgress = { host.execute("PririTixAppUpdate.cancelVerification \"file://${big.path}\"") }
    assertEquals("apk_verification_failed", verify(big, bytes.size, sha256(bytes)).code)
    // A single progress line shows that the check stopped after its first event instead of running
    // to the end.
    assertEquals(1, output.count { "PririTixApkVerification" in it })
  }

  @Test
  fun openInstallerNeedsThePermissionAndTheVerifiedFile() {
    host.execute("host.window {\"title\": \"PririTix Agent\"}")
    host.execute("host.installSources false")
    val fingerprint = verify(small, text.size, sha256(text)).value as String
    // With install sources off, a verified file still gets "permission" instead of the installer.
    assertEquals("permission", install(small, fingerprint, 1))
    host.execute("host.installSources true")
    assertEquals("dispatched", install(small, fingerprint, 2))
    val intent = shadowOf(app).nextStartedActivity
    // The installer receives the file through a content URI of the file provider, not the file
    // path.
    assertEquals("content://com.priritix.agent.FileSystemFileProvider/cache/${small.name}", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    small.writeText("The file changed after it was verified.")
    // The same fingerprint fails once the bytes change, so openInstaller rechecks the file instead
    // of trusting the token alone.
    assertEquals("changed", install(small, fingerprint, 3))
  }

  @Test
  fun cancelInstallerSendsAWaitingRequestToTheBackground() {
    host.execute("host.window {\"title\": \"PririTix Agent\"}")
    host.execute("host.installSources true")
    val big = update("7-3", bytes)
    var request: HostPromise? = null
    // The request waits behind a running check and is cancelled before its turn.
    onProgress = {
      if (request == null) {
        // The "&" prefix starts the call without waiting, so it queues behind the running check.
        request = host.execute("& PririTixAppUpdate.openInstaller \"file://${small.path}\" \"unverified\" 4")
        host.execute("PririTixAppUpdate.cancelInstaller 4")
      }
    }
    verify(big, bytes.size, sha256(bytes))
    request!!.await()
    // The request, cancelled while queued, settles as "background" once the check has finished.
    assertEquals("background", request!!.value)
  }

  @Test
  fun openInstallSettingsOpensTheAppsInstallSourcePage() {
    host.execute("host.window {\"title\": \"PririTix Agent\"}")
    host.execute("PririTixAppUpdate.openInstallSettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.priritix.agent", intent.dataString)
  }
}
