package com.priritix.agent

import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
  internal lateinit var identity: JSONObject
  internal lateinit var handler: Handler
  private lateinit var tabId: String
  @Volatile internal var destroyed = false
  @Volatile private var retainedForDownloads = false
  @Volatile private var generation = 0
  private var chooserGeneration = 0
  private var chooser: ValueCallback<Array<Uri>>? = null
  private var chooserId: String? = null
  private var chooserSelection: String? = null
  private val selectedReceipts = HashMap<String, JSONObject>()
  internal val pending = LinkedHashMap<String, Action>()
  private val pageDownloads = LinkedHashMap<String, JSONObject>()
  private val uploadSelections = ConcurrentHashMap<String, String>()
  private val pageGetRequests = LinkedHashMap<String, DownloadRequest>()

  private fun selectedFilesResult(uris: Array<Uri>, tab: PririTixBrowserTab, id: String, expected: Int, selection: String, callback: ValueCallback<Array<Uri>>) {
    val snapshots = ArrayList<UploadSnapshot>()
    try {
      val values = ArrayList<Uri>(uris.size)
      for (uri in uris) {
        // Each file is refused once the tab is destroyed, the page generation changes, or this
        // selection is replaced or withdrawn; only content URIs are accepted.
        check(!tab.destroyed && tab.generation == expected && tab.uploadSelections[id] == selection && uri.scheme == ContentResolver.SCHEME_CONTENT)
        var name = "file"
        tab.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
          if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        check(name.length in 1..255 && !name.contains('\u0000'))
        val mime = tab.contentResolver.getType(uri) ?: "application/octet-stream"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        // Limiting the extension to 1 to 16 letters and digits keeps "payload.<ext>" a single
        // plain file name inside the snapshot directory.
        check(Regex("^[a-zA-Z0-9]{1,16}$").matches(extension))
        val root = File(tab.cacheDir.canonicalFile, "priritix-browser-uploads/" + tab.identity.getString("session"))
        // The session directory must not resolve through links.
        check(root.canonicalFile == root.absoluteFile)
        val directory = File(root, UUID.randomUUID().toString())
        check(directory.mkdirs())
        val snapshot = UploadSnapshot(directory.name, directory, File(directory, "payload.$extension"))
        // The snapshot is registered and tracked before its file exists, so the failure path below
        // discards even partly created snapshots.
        tab.uploadSnapshots[snapshot.id] = snapshot
        snapshots += snapshot
        check(snapshot.file.createNewFile())
        val copied = tab.contentResolver.openInputStream(uri)?.use { input ->
          FileOutputStream(snapshot.file).use { output ->
            val buffer = ByteArray(16384)
            while (true) {
              // Rechecked for every buffer, so a cancelled or superseded selection stops copying
              // partway through a large file.
              check(!tab.destroyed && tab.generation == expected && tab.uploadSelections[id] == selection)
              val read = input.read(buffer)
              if (read < 0) break
              // Sizes stay within the integer range a double holds exactly.
              check(snapshot.bytes + read <= (1L shl 53) - 1 && (snapshot.file.parentFile?.usableSpace ?: 0L) >= read) { "browser_upload_storage_unavailable" }
              snapshot.bytes += read
              tab.uploadSnapshotBytes += read
              output.write(buffer, 0, read)
            }
            output.fd.sync()
          }
        }
        check(copied != null) { "browser_upload_read_failed" }
        values += FileProvider.getUriForFile(tab, "${tab.packageName}.FileSystemFileProvider", snapshot.file, name)
      }
      val result = values.toTypedArray()
      tab.handler.post {
        // Removing the selection means the result is delivered at most once, and only while it is
        // still the current selection.
        val accepted = !tab.destroyed && tab.generation == expected && tab.uploadSelections.remove(id) == selection
        val delivered = runCatching { callback.onReceiveValue(if (accepted) result else null) }
        // Snapshots that were refused or could not be delivered are deleted on the upload
        // executor, not on the handler thread.
        if (delivered.isFailure || !accepted) tab.uploadIo.execute { snapshots.forEach(tab::discardUploadSnapshot) }
      }
    } catch (e: Exception) {
      snapshots.forEach(tab::discardUploadSnapshot)
      tab.uploadSelections.remove(id)
      tab.handler.post { runCatching { callback.onReceiveValue(null) } }
    }
  }

  private fun publishPageDownload(state: JSONObject) {
    state.put("tab_id", tabId)
    // After destroy, events still go out only while the tab is kept for downloads.
    if (destroyed && !retainedForDownloads) return
    // A separate copy is sent, so later changes to the stored state do not alter this event.
    respond("browser_download_event", JSONObject(state.toString()))
  }

  private fun beginPageDownload(url: String, userAgent: String, disposition: String?, mime: String?, length: Long) {
    if (destroyed) return
    val id = UUID.randomUUID().toString()
    val state = JSONObject()
      .put("id", id)
      .put("state", "downloading")
      .put("received_bytes", 0)
      .put("suggested_name", URLUtil.guessFileName(url, disposition, mime).filterNot(Char::isISOControl).replace('/', '_').replace('\\', '_').take(255).ifEmpty { "download" })
      .put("mime_type", (mime ?: "application/octet-stream").take(127))
      .put("generation", generation)
    if (length >= 0) state.put("total_bytes", length)
    pageDownloads[id] = state
    // Each recorded request is consumed at most once per URL.
    val request = synchronized(pageGetRequests) { pageGetRequests.remove(url) }
    // Only a GET from the current page generation, to an allowed http URL, is fetched again;
    // anything else is published as failed.
    if (request == null || request.method != "GET" || request.generation != generation || !Companion.allowedUrl(url) || !url.startsWith("http")) {
      state.put("state", "failed").put("error", "browser_download_method_unsupported")
      publishPageDownload(state)
      return
    }
    publishPageDownload(state); download(id, url, true, userAgent)
  }

  fun selectedFile(uri: Uri?) {
    val callback = chooser
    val id = chooserId
    val selection = chooserSelection
    // The chooser fields are cleared first, so a callback is never answered twice.
    chooser = null
    chooserId = null
    chooserSelection = null
    if (id == null || selection == null || chooserGeneration != generation || pending[id]?.method != "upload") {
      callback?.onReceiveValue(null)
      return
    }
    if (uri == null) {
      // Without a receipt, the upload counts as cancelled before dispatch.
      val cancellation = if (selectedReceipts.containsKey(id)) null else preDispatchCancellation("upload")
      cancel(id)
      callback?.onReceiveValue(null)
      if (cancellation != null) respond(id, cancellation) else respond(id, error = "browser_user_cancelled"); return
    }
    val action = pending[id] ?: return
    val session = identity.getString("session")
    uploadIo.execute { selectedFileUpload(this, id, action, selection, uri, session, callback) }
  }

}
