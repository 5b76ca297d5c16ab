/*
 * Backs a React Native chat composer by extracting PDF text (text layer or OCR), copying clipboard
 * content items into cache files, hashing files, building multipart upload bodies, making
 * thumbnails, and persisting draft receipts in SharedPreferences. File work runs on one
 * single-thread executor and previews on another, so tasks of each kind run one at a time in call
 * order. pasteAttachments and consumeDraft start on the UI thread. Draft receipts are written by
 * consumeDraft, listed by getPendingDrafts, re-keyed by claimDraft and removed by
 * acknowledgeDraft. Every method taking a uri goes through attachmentFile before touching disk.
 */
package com.priritix.agent

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.inputmethod.BaseInputConnection
import com.facebook.react.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.textinput.ReactEditText
import com.facebook.react.views.textinput.ReactTextChangedEvent
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class PririTixComposerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  /**
   * Maps a submission id to a JSON receipt holding draftKey, submissionId, draft and
   * originalDraft, as written by consumeDraft.
   */
  private val pendingDrafts =
    context.getSharedPreferences("priritix_pending_composer", Context.MODE_PRIVATE)
  /**
   * Runs only attachmentPreview, so thumbnails do not queue behind PDF, clipboard, digest or
   * multipart work on the files executor.
   */
  private val previews = Executors.newSingleThreadExecutor()
  private val files = Executors.newSingleThreadExecutor()

  override fun getName() = "PririTixComposer"

  /**
   * After shutdown, already queued tasks still run, but any later execute call on these executors
   * throws RejectedExecutionException.
   */
  override fun invalidate() {
    previews.shutdown()
    files.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun attachmentPdfText(uri: String, promise: Promise) {
    files.execute {
      // Created lazily on the first page needing OCR, reused for the remaining pages, and closed
      // once in the finally block.
      var recognizer: TextRecognizer? = null
      try {
        val descriptor = ParcelFileDescriptor.open(
          attachmentFile(uri),
          ParcelFileDescriptor.MODE_READ_ONLY,
        )
        // Closes the descriptor itself only when construction fails; once built, the renderer owns
        // the descriptor and closes it through use.
        val renderer = try {
          PdfRenderer(descriptor)
        } catch (error: Exception) {
          descriptor.close()
          throw error
        }
        val text = renderer.use {
          val output = StringBuilder()
          for (index in 0 until minOf(it.pageCount, 4)) {
            it.openPage(index).use { page ->
              var pageText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                page.textContents.joinToString("\n") { segment -> segment.text }
              } else {
                ""
              }
              // Pages without a text layer are rendered and run through OCR.
              if (pageText.isBlank()) {
                // Scales the longest side to 1600 px; e.g. a 612x792 page gives scale ≈2.02 and a
                // bitmap of about 1236x1600. max(1, …) keeps a degenerate page from yielding a
                // zero-sized bitmap.
                val scale = 1_600.0 / max(page.width, page.height).toDouble()
                val bitmap = Bitmap.createBitmap(
                  max(1, (page.width * scale).toInt()),
                  max(1, (page.height * scale).toInt()),
                  Bitmap.Config.ARGB_8888,
                )
                try {
                  // The page is drawn over the existing bitmap content, so it is filled white
                  // first to give the recognizer dark text on a light background.
                  bitmap.eraseColor(Color.WHITE)
                  page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                  val client = recognizer ?: TextRecognition.getClient(
                    ChineseTextRecognizerOptions.Builder().build()
                  ).also { recognizer = it }
                  // Blocks the files thread for up to 10 seconds per page. A timeout throws, which
                  // lands in the outer catch and discards text already gathered from earlier
                  // pages.
                  pageText = Tasks.await(
                    client.process(InputImage.fromBitmap(bitmap, 0)),
                    10,
                    TimeUnit.SECONDS,
                  ).text
                } finally {
                  bitmap.recycle()
                }
              }
              if (pageText.isNotBlank()) {
                // Trims each page to the space left; e.g. 3990 chars plus a 50-char page appends
                // 10 chars and a newline (4001), then the loop breaks and the final take(4000)
                // drops the newline.
                output.append(pageText.take(4_000 - output.length)).append('\n')
              }
            }
            if (output.length >= 4_000) break
          }
          output.toString().take(4_000)
        }
        promise.resolve(text)
      } catch (_: Exception) {
        promise.resolve("")
      } finally {
        recognizer?.close()
      }
    }
  }

  // Accepts only file URIs inside the app's data or cache directory.
  private fun attachmentFile(raw: String): File {
    val uri = Uri.parse(raw)
    // Rejects non-file schemes and file URIs carrying a host. Any failure here throws
    // IllegalArgumentException, which each caller's catch turns into its own empty or rejected
    // result.
    if (uri.scheme != ContentResolver.SCHEME_FILE || !uri.authority.isNullOrEmpty()) {
      throw IllegalArgumentException("Failed requirement.")
    }
    // canonicalFile resolves ".." and symlinks before the prefix check, so a path like
    // ".../cache/../x" is judged by where it really points.
    val file = File(requireNotNull(uri.path)).canonicalFile
    // Appending the separator stops a sibling directory such as "cache2" from passing as "cache".
    require(
      file.path.startsWith(File(context.applicationInfo.dataDir).canonicalPath + File.separator) ||
        file.path.startsWith(context.cacheDir.canonicalPath + File.separator)
    )
    return file
  }

  @ReactMethod
  fun pasteAttachments(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val data = try {
        clipboard.primaryClip
      } catch (_: SecurityException) {
        null
      }
      files.execute {
        val result = Arguments.createArray()
        val resolver = context.contentResolver
        for (index in 0 until (data?.itemCount ?: 0)) {
          // Plain-text clip items have no uri and are skipped, as are non-content schemes.
          val uri = data?.getItemAt(index)?.uri ?: continue
          if (uri.scheme != ContentResolver.SCHEME_CONTENT) continue
          var copied: File? = null
          try {
            // Keeps only the part after the last '/', falling back to "attachment" when the cursor
            // has no row or a null name.
            val name = resolver.query(
              uri,
              arrayOf(OpenableColumns.DISPLAY_NAME),
              null,
              null,
              null,
            ).use { cursor ->
              if (cursor?.moveToFirst() == true) cursor.getString(0) else null
            }?.substringAfterLast('/') ?: "attachment"
            val mimeType =
              resolver.getType(uri) ?: "application/octet-stream"
            // Placed in cacheDir so the returned file URI passes attachmentFile in later digest,
            // multipart and preview calls.
            val output = File.createTempFile("clipboard-", ".tmp", context.cacheDir)
            copied = output
            // A null stream throws via error(), which deletes the temp file and drops this item.
            resolver.openInputStream(uri)?.use { input ->
              output.outputStream().use(input::copyTo)
            } ?: error("clipboard_unavailable")
            result.pushMap(
              Arguments.createMap().apply {
                putString("uri", Uri.fromFile(output).toString())
                putString("fileName", name)
                // Sent as a double because bridge maps take no long values.
                putDouble("fileSize", output.length().toDouble())
                putString("mimeType", mimeType)
              }
            )
          } catch (_: Exception) {
            copied?.delete()
          }
        }
        promise.resolve(result)
      }
    }
  }

  @ReactMethod
  fun attachmentDigest(uri: String, promise: Promise) {
    files.execute {
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        attachmentFile(uri).inputStream().use {
          val buffer = ByteArray(128 * 1_024)
          while (true) {
            val count = it.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
          }
        }
        promise.resolve(digest.digest().joinToString("") { "%02x".format(it) })
      } catch (error: Exception) {
        promise.reject("attachment_digest_failed", "Unable to read the attachment")
      }
    }
  }

  @ReactMethod
  fun attachmentMultipart(
    uri: String,
    prefix: String,
    suffix: String,
    offset: Double,
    length: Double,
    promise: Promise,
  ) {
    files.execute {
      var output: File? = null
      try {
        output = File.createTempFile("attachment-upload-", ".body", context.cacheDir)
        output.outputStream().use { sink ->
          sink.write(prefix.toByteArray(Charsets.UTF_8))
          attachmentFile(uri).let { source ->
            RandomAccessFile(source, "r").use { input ->
              val cursor = offset.toLong()
              var remaining = length.toLong()
              // A length of -1 means everything from the offset to the end of the file.
              require(cursor >= 0 && remaining >= -1 && cursor <= input.length())
              if (remaining < 0) remaining = input.length() - cursor
              require(remaining <= input.length() - cursor)
              input.seek(cursor)
              val buffer = ByteArray(128 * 1_024)
              while (remaining > 0) {
                val count = minOf(remaining, buffer.size.toLong()).toInt()
                // If the file shrinks after the length check, readFully throws EOFException; the
                // catch deletes the partial body and rejects.
                input.readFully(buffer, 0, count)
                sink.write(buffer, 0, count)
                remaining -= count
              }
            }
          }
          sink.write(suffix.toByteArray(Charsets.UTF_8))
        }
        promise.resolve(Uri.fromFile(output).toString())
      } catch (_: Exception) {
        output?.delete()
        promise.reject("attachment_upload_read_failed", "Unable to prepare the attachment")
      }
    }
  }

  @ReactMethod
  fun attachmentPreview(uri: String, kind: String, fraction: Double, promise: Promise) {
    previews.execute {
      try {
        val file = attachmentFile(uri)
        val result = Arguments.createMap()
        val bitmap = when (kind) {
          "image" -> {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // Picks the smallest power of two bringing the longest side to 512 or below; e.g.
            // 4032x3024 gives 8 (4032/8 = 504). If the bounds cannot be read, the width is -1, so
            // sample 1 is chosen and the decode returns null, giving no thumbnail.
            val sample = generateSequence(1) { it * 2 }
              .first { max(bounds.outWidth, bounds.outHeight) / it <= 512 }
            BitmapFactory.decodeFile(
              file.path,
              BitmapFactory.Options().apply { inSampleSize = sample },
            )
          }
          "audio", "video" -> {
            val metadata = android.media.MediaMetadataRetriever()
            try {
              metadata.setDataSource(file.path)
              val duration = metadata.extractMetadata(
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
              )?.toDoubleOrNull()
              duration?.takeIf { it > 0 }?.let { result.putDouble("durationMs", it) }
              if (kind == "video" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The time is in microseconds: a 60000 ms video at fraction 0.5 asks for the sync
                // frame nearest 30,000,000 µs, scaled to fit 320x320. fraction is clamped to 0..1
                // first.
                metadata.getScaledFrameAtTime(
                  ((duration ?: 0.0) * fraction.coerceIn(0.0, 1.0) * 1_000).toLong(),
                  android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                  320,
                  320,
                )
              } else {
                null
              }
            } finally {
              metadata.release()
            }
          }
          else -> null
        }
        if (bitmap != null) {
          try {
            val directory = File(context.cacheDir, "attachment-previews").apply { mkdirs() }
            // Keyed by path and fraction, so repeating a request overwrites the same jpg, while
            // each distinct fraction gets its own file.
            val key = MessageDigest.getInstance("SHA-256")
              .digest("${file.path}:$fraction".toByteArray())
              .joinToString("") { "%02x".format(it) }
            val output = File(directory, "$key.jpg")
            output.outputStream().use { stream ->
              bitmap.compress(Bitmap.CompressFormat.JPEG, 84, stream)
            }
            result.putString("thumbnailUrl", Uri.fromFile(output).toString())
          } finally {
            bitmap.recycle()
          }
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("attachment_preview_failed", "Unable to preview the attachment")
      }
    }
  }

  @ReactMethod
  fun getPendingDrafts(draftKey: String, promise: Promise) {
    try {
      val result = JSONArray()
      pendingDrafts.all.values.forEach { value ->
        val draft = JSONObject(value as String)
        val prefix = draftKey.substringBeforeLast(':') + ":new"
        if (
          draft.optString("draftKey") == draftKey ||
          draft.optString("draftKey") == prefix
        ) {
          result.put(draft)
        }
      }
      promise.resolve(result.toString())
    } catch (error: Exception) {
      promise.reject("composer_storage_failed", "The saved input could not be read.")
    }
  }

  @Synchronized
  @ReactMethod
  fun claimDraft(submissionId: String, draftKey: String, promise: Promise) {
    try {
      val stored = pendingDrafts.getString(submissionId, null)
      if (stored == null) {
        promise.resolve(false)
        return
      }
      val draft = JSONObject(stored)
      val previousKey = draft.getString("draftKey")
      if (
        previousKey != draftKey &&
        previousKey != draftKey.substringBeforeLast(':') + ":new"
      ) {
        promise.resolve(false)
        return
      }
      val saved = pendingDrafts.edit()
        .putString(submissionId, draft.put("draftKey", draftKey).toString())
        .commit()
      if (!saved) {
        promise.reject("composer_storage_failed", "The saved input could not be assigned.")
      } else {
        promise.resolve(true)
      }
    } catch (error: Exception) {
      promise.reject("composer_storage_failed", "The saved input could not be assigned.")
    }
  }

  @ReactMethod
  fun acknowledgeDraft(submissionId: String, promise: Promise) {
    // Removing an id that is not stored still commits, so it resolves normally.
    if (pendingDrafts.edit().remove(submissionId).commit()) {
      promise.resolve(null)
    } else {
      promise.reject("composer_storage_failed", "The draft receipt could not be saved.")
    }
  }

  @ReactMethod
  fun consumeDraft(
    reactTag: Int,
    ownerKey: String,
    draftKey: String,
    submissionId: String,
    draftJson: String,
    promise: Promise,
  ) {
    val queuedAt = SystemClock.elapsedRealtime()
    UiThreadUtil.runOnUiThread {
      val startedAt = SystemClock.elapsedRealtime()
      try {
        val view = UIManagerHelper.getUIManagerForReactTag(
          context,
          reactTag,
        )?.resolveView(reactTag)
        val editor = view as? ReactEditText
        if (editor == null || editor.getTag(R.id.view_tag_native_id) != ownerKey) {
          promise.reject("composer_owner_changed", "The input canvas has changed.")
          return@runOnUiThread
        }
        val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
          context,
          reactTag,
        )
          ?: run {
            promise.reject(
              "composer_input_unavailable",
              "The input event dispatcher is unavailable.",
            )
            return@runOnUiThread
          }
        val nativeText = editor.text?.toString() ?: ""
        // Drops nested recovery fields so a stored receipt does not carry earlier receipts inside
        // it.
        val chatDraft = JSONObject(draftJson).apply {
          remove("recoveredSubmission")
          remove("followingDraft")
        }
        // draft carries the text actually in the native field, while originalDraft keeps the
        // JS-side draft unchanged.
        val restorableDraft = JSONObject(chatDraft.toString()).put("text", nativeText)
        val receipt = JSONObject()
          .put("draftKey", draftKey)
          .put("submissionId", submissionId)
          .put("draft", restorableDraft)
          .put("originalDraft", chatDraft)
        if (!pendingDrafts.edit().putString(submissionId, receipt.toString()).commit()) {
          promise.reject("composer_storage_failed", "The input draft could not be saved.")
          return@runOnUiThread
        }

        editor.setText(null)
        // Clears any IME composing spans left on the editable so the keyboard does not keep a
        // composition over the emptied field.
        editor.text?.let(BaseInputConnection::removeComposingSpans)
        editor.setSelection(0)
        // A fresh counter value marks this empty-text event as newer than earlier native text
        // events.
        val eventCount = editor.incrementAndGetEventCounter()
        eventDispatcher.dispatchEvent(
          ReactTextChangedEvent(
            UIManagerHelper.getSurfaceId(editor),
            reactTag,
            "",
            eventCount,
          )
        )
        promise.resolve(
          Arguments.createMap().apply {
            putString("acceptedText", nativeText)
            putInt("eventCount", eventCount)
            // queueMs measures the wait before the UI thread ran this block, and consumeMs the
            // time spent inside it.
            putDouble("queueMs", (startedAt - queuedAt).toDouble())
            putDouble("consumeMs", (SystemClock.elapsedRealtime() - startedAt).toDouble())
          }
        )
      } catch (error: Exception) {
        promise.reject("composer_input_unavailable", "The input draft could not be accepted.")
      }
    }
  }
}
