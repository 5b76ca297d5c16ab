package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

// Members used below and declared elsewhere in this class:
//   private val uploadSnapshots: HashMap<String, UploadSnapshot>
//   private var uploadSnapshotBytes: Long
//   private fun reportSelectedFileError(id: String, action: Action, selection: String, reason: String, callback: ValueCallback<Array<Uri>>)
//   private fun finishSelectedFile(id: String, action: Action, selection: String, receipt: JSONObject, callback: ValueCallback<Array<Uri>>, snapshot: UploadSnapshot, uri: Uri)
//   private fun uploadSelectionActive(id: String, action: Action, selection: String): Boolean
//   private fun discardUploadSnapshot(snapshot: UploadSnapshot)
//   class Action
//   class UploadSnapshot(val id: String, val directory: File, val file: File, var bytes: Long = 0L)
class PririTixBrowserTab(
    base: Context,
    internal val handler: Handler,
) : ContextWrapper(base) {

    // Copies the picked file into the private upload cache while hashing it, checks the copy
    // through the file provider and posts a receipt or an error reason to the handler.
    private fun copySelectedFile(id: String, action: Action, selection: String, uri: Uri, nonce: String?, callback: ValueCallback<Array<Uri>>) {
        var snapshot: UploadSnapshot? = null
        try {
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            var displayName = "file"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) displayName = it.getString(0) }
            if (displayName.isEmpty() || displayName.length > 255 || displayName.any { it == '\u0000' }) throw IllegalStateException("browser_upload_name_invalid")
            val mimeType = contentResolver.getType(uri)?.lowercase(Locale.ROOT) ?: "application/octet-stream"
            if (mimeType.length > 127 || !Regex("^[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+$").matches(mimeType)) throw IllegalStateException("browser_upload_type_unsupported")
            // Only application/octet-stream may lack a mapped extension; it becomes "bin".
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: if (mimeType == "application/octet-stream") "bin" else throw IllegalStateException("browser_upload_type_unsupported")
            if (!Regex("^[a-z0-9]{1,16}$").matches(extension)) throw IllegalStateException("browser_upload_type_unsupported")
            // The nonce becomes a directory name, so it must be exactly 36 hex digits or dashes,
            // which excludes separators and "..". A null nonce throws here and is reported as
            // read_failed.
            if (!Regex("^[a-f0-9-]{36}$").matches(nonce!!)) throw IllegalStateException("browser_upload_read_failed")
            val cacheRoot = cacheDir.canonicalFile
            val snapshotsRoot = File(cacheRoot, "priritix-browser-uploads")
            val selectionRoot = File(snapshotsRoot, nonce)
            // A path whose canonical form differs from its absolute form goes through a symlink.
            // The uploads root must also sit directly under the cache directory.
            if (snapshotsRoot.canonicalFile != snapshotsRoot.absoluteFile || snapshotsRoot.parentFile != cacheRoot || selectionRoot.canonicalFile != selectionRoot.absoluteFile) throw IllegalStateException("browser_upload_read_failed")
            val directory = File(selectionRoot, UUID.randomUUID().toString())
            // The snapshot is created before any file exists, so every later failure can discard
            // it.
            snapshot = UploadSnapshot(directory.name, directory, File(directory, "payload.$extension")).also { uploadSnapshots[it.id] = it }
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            if (!directory.mkdirs()) throw IllegalStateException("browser_upload_read_failed")
            // The copy is written under a pending name and only renamed to the payload name after
            // it is complete and synced.
            val temporary = File(directory, "payload.pending"); if (!temporary.createNewFile()) throw IllegalStateException("browser_upload_read_failed")
            val digest = MessageDigest.getInstance("SHA-256")
            contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw IllegalStateException("browser_upload_read_failed")
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    while (true) {
                        // Cancellation is checked before and after each blocking read, so a cancel
                        // stops the copy within one chunk.
                        if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
                        val read = input.read(buffer); if (read < 0) break
                        if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
                        // 2^53 - 1 is the largest integer a double holds exactly, so the byte
                        // count in the JSON receipt stays exact. Free space is checked again
                        // before each chunk is written.
                        if (snapshot.bytes + read.toLong() > (1L shl 53) - 1 || (temporary.parentFile?.usableSpace ?: 0L) < read.toLong()) throw IllegalStateException("browser_upload_storage_unavailable")
                        snapshot.bytes += read
                        uploadSnapshotBytes += read
                        output.write(buffer, 0, read); digest.update(buffer, 0, read) }
                    output.fd.sync() } }
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            if (!temporary.renameTo(snapshot.file)) throw IllegalStateException("browser_upload_read_failed")
            val contentUri = FileProvider.getUriForFile(this, "$packageName.FileSystemFileProvider", snapshot.file, displayName)
            // The copy is read back through the provider, and its type, name and size must match
            // what was copied.
            if (contentResolver.getType(contentUri) != mimeType) throw IllegalStateException("browser_upload_type_unsupported")
            contentResolver.query(contentUri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { row ->
                if (!row.moveToFirst() || row.getString(0) != displayName || row.getLong(1) != snapshot.bytes) throw IllegalStateException("browser_upload_read_failed")
            } ?: throw IllegalStateException("browser_upload_read_failed")
            contentResolver.openFileDescriptor(contentUri, "r")?.use { descriptor ->
                if (descriptor.statSize != snapshot.bytes) throw IllegalStateException("browser_upload_read_failed")
            } ?: throw IllegalStateException("browser_upload_read_failed")
            val receipt = JSONObject().put("name", displayName).put("bytes", snapshot.bytes).put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
            val completed = snapshot
            // If the post is refused, finishSelectedFile never runs, so the copy is discarded at
            // once.
            if (!handler.post { finishSelectedFile(id, action, selection, receipt, callback, completed, contentUri) }) discardUploadSnapshot(snapshot)
        } catch (error: Exception) {
            // Only these reasons reach the page. Any other message, including library exceptions,
            // becomes browser_upload_read_failed.
            val reason = error.message.takeIf { it in setOf("browser_upload_size_invalid", "browser_upload_cache_limit", "browser_upload_type_unsupported", "browser_upload_name_invalid", "browser_user_cancelled") } ?: "browser_upload_read_failed"
            handler.post { reportSelectedFileError(id, action, selection, reason, callback) }
            snapshot?.let(::discardUploadSnapshot)
        } catch (error: Throwable) { snapshot?.let(::discardUploadSnapshot); throw error }
    }

}
