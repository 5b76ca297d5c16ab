/*
 * Reads photos and videos from the device media store and merges in single media documents whose
 * read grants the app has persisted. updateSelection takes a persistable read grant for each
 * picked content URI and records it in private preferences as "photo:<id>" or "video:<id>", keyed
 * by the URI string. selectedDocuments joins those records with the read grants still held.
 * visibleAssets queries the image or video collection and adds the recorded documents. If the
 * collection query is refused but documents are recorded, it returns those documents alone. find
 * looks up one id in one or both media kinds.
 */
package com.priritix.agent

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.FileNotFoundException

object PhotoMediaStore {
    /**
     * One media row; uri is the item URI built from the collection, or the picked document URI
     * when the row came through readDocument, which also sets selectedDocument.
     */
    data class Asset(
        val id: Long,
        val modified: Long,
        val uri: Uri,
        val video: Boolean,
        val name: String,
        val album: String?,
        val width: Int,
        val height: Int,
        val taken: Long,
        val durationMs: Long,
        val selectedDocument: Boolean = false
    )

    /**
     * Below 33 one storage permission covers both kinds. Otherwise "photo" gives only images,
     * "video" gives only video, and any other value gives both. For example, sdk 34 with "photo"
     * yields READ_MEDIA_IMAGES plus READ_MEDIA_VISUAL_USER_SELECTED.
     */
    fun readPermissions(sdk: Int, media: String): List<String> = when {
        sdk < 33 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> buildList {
            if (media != "video") add(Manifest.permission.READ_MEDIA_IMAGES)
            if (media != "photo") add(Manifest.permission.READ_MEDIA_VIDEO)
            if (sdk >= 34) add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        }
    }

    /**
     * A grant is kept only if it allows reading and has a stored string whose text after ':'
     * parses as a number. A value with no colon parses whole, so "42" becomes photo id 42.
     */
    fun selectedDocuments(context: Context): Map<Uri, Selection> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).all
        return context.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .mapNotNull { grant ->
                val value = preferences[grant.uri.toString()] as? String ?: return@mapNotNull null
                val id = value.substringAfter(':').toLongOrNull() ?: return@mapNotNull null
                grant.uri to Selection(id, value.startsWith("video:"))
            }.toMap()
    }

    /**
     * Returns how many documents were newly recorded. Clearing releases every recorded grant,
     * wipes the preferences and ignores documents.
     */
    fun updateSelection(context: Context, documents: List<String>, clear: Boolean): Int {
        val resolver = context.contentResolver
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (clear) {
            selectedDocuments(context).keys.forEach { uri ->
                try {
                    resolver.releasePersistableUriPermission(uri, READ_GRANT)
                } catch (_: SecurityException) {}
            }
            preferences.edit().clear().apply()
            return 0
        }
        // Outside API 31 and 32 a non-clearing call records nothing.
        if (Build.VERSION.SDK_INT !in 31..32) return 0
        val editor = preferences.edit()
        var selected = 0
        // distinct() stops a repeated URI from being counted twice.
        documents.distinct().forEach { documentValue ->
            val uri = Uri.parse(documentValue)
            if (uri.scheme != "content") return@forEach
            val asset = readDocument(context, uri) ?: return@forEach
            try {
                // The document must be readable before its grant is persisted.
                resolver.openFileDescriptor(uri, "r")?.use { } ?: return@forEach
                resolver.takePersistableUriPermission(uri, READ_GRANT)
                // This "kind:id" format is what selectedDocuments parses back.
                editor.putString(documentValue, "${if (asset.video) "video" else "photo"}:${asset.id}")
                selected += 1
            } catch (_: SecurityException) {} catch (_: FileNotFoundException) {}
        }
        // Written once after the loop; a document that failed any step leaves no entry.
        editor.apply()
        return selected
    }

    /**
     * Returns null when the resolver yields no cursor.
     */
    fun visibleAssets(
        context: Context,
        video: Boolean,
        album: String? = null,
        ids: Set<Long>? = null
    ): List<Asset>? {
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // An empty id set returns empty at once, before any query is built.
        if (ids?.isEmpty() == true) return emptyList()
        val selections = selectedDocuments(context).filterValues {
            it.video == video && (ids == null || it.id in ids)
        }
        // For album "7" and ids {3, 5} this builds "bucket_id = ? AND _id IN (?,?)" with arguments
        // ["7", "3", "5"]. The album argument must come first to match the placeholders.
        val selectionText = listOfNotNull(
            album?.let { "bucket_id = ?" },
            ids?.joinToString(",") { "?" }?.let { "_id IN ($it)" }
        ).joinToString(" AND ").takeIf(String::isNotEmpty)
        val arguments = (listOfNotNull(album) + ids.orEmpty().map(Long::toString)).toTypedArray().takeIf { it.isNotEmpty() }
        val result = try {
            query(context, collection, video, selectionText, arguments)
        } catch (error: SecurityException) {
            // The refusal is passed on unless recorded documents can still be shown.
            if (selections.isEmpty()) throw error
            emptyList()
        } ?: return null
        if (selections.isEmpty()) return result
        val selectedIds = selections.values.map(Selection::id).toSet()
        // Collection rows that are also recorded documents are flagged so callers can tell them
        // apart.
        val merged = result.associateBy(Asset::id).mapValues { (id, asset) ->
            if (id in selectedIds) asset.copy(selectedDocument = true) else asset
        }.toMutableMap()
        selections.forEach { (uri, selection) ->
            if (!merged.containsKey(selection.id)) {
                // A recorded document missing from the result is read on its own and kept only if
                // its id, kind and album match the request.
                val document = readDocument(context, uri) ?: return@forEach
                if (document.id == selection.id && document.video == video && (album == null || document.album == album)) {
                    merged[document.id] = document
                }
            }
        }
        // The merged list gets the same newest-modified-first, then highest-id order that query
        // applies.
        return merged.values.sortedWith(compareByDescending<Asset> { it.modified }.thenByDescending { it.id })
    }

    /**
     * Negative ids are never looked up. A null kind tries images, then videos, and a refused
     * lookup counts as not found.
     */
    fun find(context: Context, id: Long, video: Boolean?): Asset? {
        if (id < 0L) return null
        return (video?.let(::listOf) ?: listOf(false, true)).firstNotNullOfOrNull { value ->
            try {
                visibleAssets(context, value, ids = setOf(id))?.firstOrNull()
            } catch (_: SecurityException) {
                null
            }
        }
    }

    private fun readDocument(context: Context, uri: Uri): Asset? {
        // getMediaUri needs Android 12 (S), so earlier versions never resolve documents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return try {
            val mime = context.contentResolver.getType(uri).orEmpty()
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) return null
            val mediaUri = MediaStore.getMediaUri(context, uri) ?: return null
            // The document URI replaces the media URI so later reads go through the persisted
            // grant.
            query(context, mediaUri, mime.startsWith("video/"), null, null)?.firstOrNull()?.copy(uri = uri, selectedDocument = true)
        } catch (_: SecurityException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: UnsupportedOperationException) {
            null
        } catch (_: FileNotFoundException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    /**
     * Columns 0 to 6 are fixed, duration is column 7 only for video, and the pending and trashed
     * flags are the last two columns only when the URI ends in an id.
     */
    private fun query(context: Context, uri: Uri, video: Boolean, selection: String?, arguments: Array<String>?): List<Asset>? {
        val columns = buildList {
            addAll(listOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_TAKEN))
            if (video) add(MediaStore.MediaColumns.DURATION)
            val hasId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && uri.pathSegments.lastOrNull()?.toLongOrNull() != null
            if (hasId) addAll(
                listOf(
                    MediaStore.MediaColumns.IS_PENDING,
                    MediaStore.MediaColumns.IS_TRASHED
                )
            )
        }
        // A URI ending in an id points at one item: it is not sorted, and pending or trashed rows are skipped.
        val hasId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && uri.pathSegments.lastOrNull()?.toLongOrNull() != null
        val order = if (hasId) null else "${MediaStore.MediaColumns.DATE_MODIFIED} DESC, ${MediaStore.MediaColumns._ID} DESC"
        context.contentResolver.query(uri, columns.toTypedArray(), selection, arguments, order).use { cursor ->
            if (cursor == null) return null
            val assets = mutableListOf<Asset>()
            while (cursor.moveToNext()) {
                // The flags are read from the end of the list because their position shifts by one
                // when duration is present.
                if (hasId && (cursor.getInt(columns.size - 2) != 0 || cursor.getInt(columns.size - 1) != 0)) continue
                val id = cursor.getLong(0)
                // Collection rows get their id appended; a single-item URI is already the item.
                val itemUri = if (hasId) uri else ContentUris.withAppendedId(uri, id)
                val modified = cursor.getLong(1)
                val name = cursor.getString(2).orEmpty()
                val bucket = cursor.getString(3)
                val width = cursor.getInt(4)
                val height = cursor.getInt(5)
                val taken = cursor.getLong(6)
                // Photos have no duration column, so their duration is 0.
                val duration = if (video) cursor.getLong(7) else 0L
                assets.add(Asset(id, modified, itemUri, video, name, bucket, width, height, taken, duration))
            }
            return assets
        }
    }

    /**
     * One recorded document: its media id and whether it is a video.
     */
    data class Selection(val id: Long, val video: Boolean)
    private const val PREFERENCES = "priritix_photo_document_access"
    private const val READ_GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION
}
