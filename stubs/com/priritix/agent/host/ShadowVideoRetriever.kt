// Part of the host stand-in (see HostMain.kt): Android's MediaMetadataRetriever reads videos with
// the phone's media codecs, which Robolectric does not have. Under the host it reads MP4 (H.264)
// files with JCodec: the duration and size, and the frame at a time, scaled as Android scales it.
package com.priritix.agent.host

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowVideoRetriever {
  private var bytes: ByteArray? = null

  private fun grab() = FrameGrab.createFrameGrab(
    ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bytes ?: throw IllegalStateException("no data source")))
  )

  @Implementation
  protected fun setDataSource(context: Context, uri: Uri) {
    bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalArgumentException("$uri")
  }

  @Implementation
  protected fun setDataSource(path: String) {
    bytes = File(path).readBytes()
  }

  @Implementation
  protected fun extractMetadata(key: Int): String? = runCatching {
    val meta = grab().videoTrack.meta
    when (key) {
      MediaMetadataRetriever.METADATA_KEY_DURATION -> (meta.totalDuration * 1000).roundToInt().toString()
      MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> meta.videoCodecMeta.size.width.toString()
      MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> meta.videoCodecMeta.size.height.toString()
      else -> null
    }
  }.getOrNull()

  @Implementation
  protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = frame(timeUs)

  /** The frame scaled to fit the given size with its aspect ratio kept. */
  @Implementation
  protected fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
    val frame = frame(timeUs) ?: return null
    val scale = minOf(dstWidth.toFloat() / frame.width, dstHeight.toFloat() / frame.height)
    return Bitmap.createScaledBitmap(frame, (frame.width * scale).roundToInt(), (frame.height * scale).roundToInt(), true)
  }

  @Implementation
  protected fun release() {
    bytes = null
  }

  private fun frame(timeUs: Long): Bitmap? = runCatching {
    val picture = grab().seekToSecondPrecise(timeUs / 1_000_000.0).nativeFrame ?: return null
    val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
    ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
    // JCodec keeps each sample less 128.
    val data = rgb.getPlaneData(0)
    val pixels = IntArray(picture.width * picture.height) { index ->
      val red = data[index * 3] + 128
      val green = data[index * 3 + 1] + 128
      val blue = data[index * 3 + 2] + 128
      (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
    }
    Bitmap.createBitmap(pixels, picture.width, picture.height, Bitmap.Config.ARGB_8888)
  }.getOrNull()
}
