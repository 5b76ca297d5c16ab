// Part of the host stand-in (see HostMain.kt): the phone's media provider behind MediaStore, which
// Robolectric leaves out. Robolectric's FakeMediaProvider keeps every item in one table; as on a
// phone, the images and video collections here list only items of their own kind.
package com.priritix.agent.host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.fakes.FakeMediaProvider

class HostMediaProvider : ContentProvider() {
  private val media = FakeMediaProvider()

  override fun onCreate(): Boolean {
    media.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    return true
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?): Cursor? {
    val kind = when (uri.pathSegments.getOrNull(1)) {
      "images" -> "image/%"
      "video" -> "video/%"
      else -> return media.query(uri, projection, selection, arguments, order)
    }
    val where = listOfNotNull(selection?.let { "($it)" }, "${MediaStore.MediaColumns.MIME_TYPE} LIKE ?").joinToString(" AND ")
    return media.query(uri, projection, where, (arguments ?: emptyArray()) + kind, order)
  }

  override fun getType(uri: Uri) = media.getType(uri)

  override fun insert(uri: Uri, values: ContentValues?) = media.insert(uri, values)

  override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) =
    media.update(uri, values, selection, arguments)

  override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = media.delete(uri, selection, arguments)

  override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)

  override fun shutdown() = media.shutdown()
}
