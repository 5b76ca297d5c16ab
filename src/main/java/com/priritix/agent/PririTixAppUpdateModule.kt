/*
 * Checks that a downloaded APK in the app cache directory has the expected size and SHA-256 hash,
 * then opens the system package installer for it. verifyApk hashes the file on a background
 * thread, emits progress events to JavaScript and resolves with a token built from the file's
 * fingerprint. openInstaller takes that token back, compares it with the file's current state and
 * launches the installer on the UI queue thread. Each flow registers an AtomicBoolean cancel flag
 * in a concurrent map, which the cancel methods and invalidate set.
 */
package com.priritix.agent

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import android.system.StructStat

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PririTixAppUpdateModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * A single thread runs verifications and installer checks one at a time, in the order they were
   * submitted, so an install request waits behind any running hash.
   */
  private val verifier = Executors.newSingleThreadExecutor()
  /**
   * Keyed by uri text, so a second verifyApk call for the same uri replaces the flag, and
   * cancelVerification reaches only the latest job.
   */
  private val verificationJobs = ConcurrentHashMap<String, AtomicBoolean>()
  private val installerRequests = ConcurrentHashMap<Int, AtomicBoolean>()

  override fun getName(): String = "PririTixAppUpdate"

  /**
   * Accepts only a file: URI with no authority whose canonical path lies directly in the cache dir
   * and whose name matches UPDATE_FILE_NAME. Canonicalizing first resolves ".." and symlinks
   * before the parent check, so subdirectories are rejected. Any other input throws
   * IllegalArgumentException.
   */
  private fun updateFile(uriText: String): File {
    val uri = Uri.parse(uriText)
    require(uri.scheme == "file" && uri.authority.isNullOrEmpty())
    val file = File(requireNotNull(uri.path)).canonicalFile
    val cacheRoot = context.cacheDir.canonicalFile
    require(file.parentFile == cacheRoot && UPDATE_FILE_NAME.matches(file.name))
    return file
  }

  // Identity of a regular file: device, inode, size and modification/change times.
  private fun fingerprint(status: StructStat): String {
    require(OsConstants.S_ISREG(status.st_mode))
    val prefix = "${status.st_dev}:${status.st_ino}:${status.st_size}"
    // Nanosecond timestamps are read from O_MR1 on; older builds get whole seconds only, and there
    // verifyApk appends the hash to the token.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      "$prefix:${status.st_mtim.tv_sec}:${status.st_mtim.tv_nsec}:${status.st_ctim.tv_sec}:${status.st_ctim.tv_nsec}"
    } else {
      "$prefix:${status.st_mtime}:${status.st_ctime}"
    }
  }

  /**
   * Returns the lowercase hex SHA-256 and the fingerprint taken when the file was opened. Before
   * reading, the size of the open descriptor must equal expectedBytes and lie in
   * 64..MAX_APK_BYTES. After reading, the fingerprints of both the descriptor and the path must
   * still match, so a file replaced or modified during hashing fails.
   */
  private fun digest(
    file: File,
    expectedBytes: Long,
    cancelled: AtomicBoolean,
    onProgress: (Long) -> Unit,
  ): Pair<String, String> = FileInputStream(file).use { input ->
    val opened = Os.fstat(input.fd)
    require(opened.st_size == expectedBytes && expectedBytes in 64..MAX_APK_BYTES)
    val openedFingerprint = fingerprint(opened)
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(256 * 1024)
    var total = 0L
    var lastEmit = 0L
    // Cancellation is checked once per 256 KiB chunk.
    while (!cancelled.get()) {
      val count = input.read(buffer)
      if (count < 0) break
      total += count
      require(total <= expectedBytes)
      digest.update(buffer, 0, count)
      val now = SystemClock.elapsedRealtime()
      // Limits progress to one callback per 100 ms plus the final full count. The first read
      // always emits, because elapsedRealtime minus a lastEmit of 0 far exceeds 100.
      if (total == expectedBytes || now - lastEmit >= 100) {
        onProgress(total)
        lastEmit = now
      }
    }
    // A cancelled loop or a short read fails here with IllegalStateException.
    check(!cancelled.get() && total == expectedBytes)
    check(fingerprint(Os.fstat(input.fd)) == openedFingerprint)
    check(fingerprint(Os.stat(file.path)) == openedFingerprint)
    Pair(digest.digest().joinToString("") { "%02x".format(it) }, openedFingerprint)
  }

  @ReactMethod
  fun verifyApk(uriText: String, expectedBytes: Double, expectedSha256: String, promise: Promise) {
    // The flag is registered before queuing, so cancelVerification also works while the job is
    // still waiting.
    val cancelled = AtomicBoolean(false)
    verificationJobs[uriText] = cancelled
    verifier.execute {
      try {
        val file = updateFile(uriText)
        // expectedBytes arrives from JavaScript as a Double; toLong truncates any fraction.
        val (actual, fingerprint) = digest(file, expectedBytes.toLong(), cancelled) {
          val payload = Arguments.createMap().apply {
            putString("uri", uriText)
            putDouble("bytes", it.toDouble())
          }
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("PririTixApkVerification", payload)
        }
        // The string comparison is case-sensitive, so expectedSha256 must be lowercase hex to
        // match.
        check(actual == expectedSha256 && !cancelled.get())
        // The token is the fingerprint alone on O_MR1 and later, or "fingerprint/hash" below that;
        // openInstaller expects it back as verified.
        promise.resolve(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) fingerprint
          else "$fingerprint/${actual}",
        )
      } catch (error: Exception) {
        promise.reject("apk_verification_failed", error)
      } finally {
        // The two-argument remove drops the entry only if it still holds this job's flag, so a
        // newer call for the same uri keeps its registration.
        verificationJobs.remove(uriText, cancelled)
      }
    }
  }

  @ReactMethod
  fun cancelVerification(uriText: String) {
    verificationJobs[uriText]?.set(true)
  }

  @ReactMethod
  fun openInstaller(uriText: String, verified: String, request: Int, promise: Promise) {
    val cancelled = AtomicBoolean(false)
    // Request ids come from the caller; reusing an id overwrites the earlier flag.
    installerRequests[request] = cancelled
    verifier.execute {
      val file: File
      try {
        file = updateFile(uriText)
        val openedFingerprint = fingerprint(Os.stat(file.path))
        if (cancelled.get()) {
          installerRequests.remove(request)
          promise.resolve("background")
          return@execute
        }
        // On older versions the file is rehashed with its current length as the expected size, so
        // both the fingerprint and the hash must match.
        val fileMatches = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          verified == openedFingerprint
        } else {
          val (actual, digestFingerprint) = digest(file, file.length(), cancelled) {}
          verified == "$digestFingerprint/${actual}"
        }
        if (!fileMatches) {
          installerRequests.remove(request)
          promise.resolve("changed")
          return@execute
        }
      } catch (_: Exception) {
        installerRequests.remove(request)
        // Any failure here, including a rejected uri, resolves rather than rejects.
        promise.resolve(if (cancelled.get()) "background" else "changed")
        return@execute
      }
      context.runOnUiQueueThread {
        installerRequests.remove(request)
        val activity = currentActivity
        // Resolves "background" when cancelled, when the app is not resumed or when no activity is
        // current.
        if (cancelled.get() || context.lifecycleState != LifecycleState.RESUMED || activity == null) {
          promise.resolve("background")
          return@runOnUiQueueThread
        }
        if (
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !context.packageManager.canRequestPackageInstalls()
        ) {
          promise.resolve("permission")
          return@runOnUiQueueThread
        }
        try {
          // Rechecks just before launch; substringBefore strips the hash part of older-version
          // tokens, since the fingerprint itself contains no '/'.
          if (
            fingerprint(Os.stat(file.path)) !=
            verified.substringBefore('/')
          ) {
            promise.resolve("changed")
            return@runOnUiQueueThread
          }
          // If no FileProvider is configured for this authority and path, this throws and the
          // promise rejects.
          val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.FileSystemFileProvider",
            file,
          )
          val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          activity.startActivity(intent)
          promise.resolve("dispatched")
        } catch (error: Exception) {
          promise.reject("apk_installer_unavailable", error)
        }
      }
    }
  }

  @ReactMethod
  fun cancelInstaller(request: Int) {
    // Removes the entry and sets its flag; an id that has already finished is unaffected.
    installerRequests.remove(request)?.set(true)
  }

  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    context.runOnUiQueueThread {
      try {
        val activity = checkNotNull(currentActivity)
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
          ),
        )
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("apk_install_settings_unavailable", error)
      }
    }
  }

  /**
   * Flags every pending job before shutdown; tasks already queued still run but see their flags
   * set.
   */
  override fun invalidate() {
    verificationJobs.values.forEach { it.set(true) }
    installerRequests.values.forEach { it.set(true) }
    verifier.shutdown()
    super.invalidate()
  }

  companion object {
    /**
     * 300 MiB, that is 314,572,800 bytes, is the upper size bound enforced in digest.
     */
    const val MAX_APK_BYTES = 300L * 1024L * 1024L
    private val UPDATE_FILE_NAME =
      Regex("MoonXiAgent-update-[0-9]+-[0-9]+\\.apk")
  }
}
