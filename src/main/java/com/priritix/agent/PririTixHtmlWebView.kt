/*
 * Serves files under the app's priritix-files directory to the web view from one fixed https host
 * and answers other requests with empty error responses. Off-host https requests fall through only
 * when previewNetworkEnabled is set; the rest get a 403. Paths are resolved canonically and must
 * stay inside the root. A single bytes Range header yields a 206. The body streams from a
 * RandomAccessFile that the response stream then owns and closes.
 */
package com.priritix.agent

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebView
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URLConnection
import java.util.Locale

class PririTixHtmlWebView(context: ThemedReactContext) : RNCWebView(context) {
  /**
   * Volatile so a write on one thread is seen by requests handled on another; setting it also adds
   * https: sources to the served CSP.
   */
  @Volatile
  var previewNetworkEnabled = false

  fun localResource(request: WebResourceRequest): WebResourceResponse? {
    val uri = request.url

    if (uri.scheme != "https" || uri.host != "priritix-html.invalid" || uri.port != -1 || uri.userInfo != null) {
      // Returning null lets the web view load the request itself, so off-host https passes only in
      // preview mode, and other schemes are always denied.
      return if (previewNetworkEnabled && uri.scheme == "https") null else deniedResource(403, "Forbidden")
    }
    if (request.method != "GET" && request.method != "HEAD") return deniedResource(405, "Method Not Allowed")

    return try {
      val root = File(context.filesDir.canonicalFile, "priritix-files")
      // The parent is already canonical, so the two paths differ only when priritix-files itself
      // resolves somewhere else.
      if (root.canonicalPath != root.absolutePath) return deniedResource(403, "Forbidden")
      val path = uri.path ?: return deniedResource(404, "Not Found")
      if (path.contains('\u0000') || path.contains('\\')) return deniedResource(403, "Forbidden")
      val file = File(root, path.removePrefix("/")).canonicalFile

      // Requiring the root plus a separator rules out the root itself and sibling names such as
      // priritix-files2 once .. and links are resolved.
      if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return deniedResource(404, "Not Found")

      val size = file.length()
      var start = 0L
      var end = size - 1
      var partial = false
      val rangeHeader = request.requestHeaders.entries.firstOrNull { it.key.equals("range", true) }?.value

      if (rangeHeader != null) {
        val match = Regex("^bytes=(\\d*)-(\\d*)$").matchEntire(rangeHeader.trim()) ?: return deniedResource(416, "Range Not Satisfiable")
        val first = match.groupValues[1]
        val last = match.groupValues[2]

        // Suffix form: bytes=-500 on a 1200-byte file gives start 700 and end 1199, and a suffix
        // larger than the file starts at 0.
        if (first.isEmpty()) {
          val suffix = last.toLongOrNull() ?: return deniedResource(416, "Range Not Satisfiable")
          if (suffix <= 0) return deniedResource(416, "Range Not Satisfiable")
          start = maxOf(0L, size - suffix)
        } else {
          start = first.toLongOrNull() ?: return deniedResource(416, "Range Not Satisfiable")
          // An end past the file is clamped, so bytes=100-5000 on 1200 bytes serves 100-1199.
          if (last.isNotEmpty()) end = minOf(end, last.toLongOrNull() ?: return deniedResource(416, "Range Not Satisfiable"))
        }

        // Any range on an empty file fails here, because start 0 is not below size 0.
        if (start >= size || end < start) return deniedResource(416, "Range Not Satisfiable")
        partial = true
      }

      val length = if (size == 0L) 0L else end - start + 1
      val preview = if (previewNetworkEnabled) " https:" else ""
      val csp = "default-src 'none'; script-src 'self' 'unsafe-inline' 'unsafe-eval' blob:$preview; style-src 'self' 'unsafe-inline'$preview; img-src 'self' data: blob:$preview; font-src 'self' data:$preview; media-src 'self' data: blob:$preview; connect-src 'self'$preview; worker-src blob:; frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'none'"
      val mime = when (file.extension.lowercase(Locale.ROOT)) {
        "html", "htm" -> "text/html"
        "js", "mjs" -> "application/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "svg" -> "image/svg+xml"
        "wasm" -> "application/wasm"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
      }
      val headers = mutableMapOf(
        "Content-Length" to length.toString(),
        "Content-Security-Policy" to csp,
        "Referrer-Policy" to "no-referrer",
        "Cache-Control" to "no-store",
        "Accept-Ranges" to "bytes",
        "X-Content-Type-Options" to "nosniff",
      )

      if (partial) headers["Content-Range"] = "bytes $start-$end/$size"

      val handle = RandomAccessFile(file, "r")

      try {
        handle.seek(start)
        val stream = object : InputStream() {
          // HEAD keeps every header, including Content-Length, but streams no bytes.
          private var remaining = if (request.method == "HEAD") 0L else length

          override fun read(): Int {
            if (remaining <= 0) return -1
            val value = handle.read()
            if (value >= 0) remaining -= 1
            return value
          }

          override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining <= 0) return -1
            // Each read is capped at remaining, so the stream stops exactly at end even when the
            // file continues past it.
            val read = handle.read(bytes, offset, minOf(remaining, length.toLong()).toInt())
            if (read > 0) remaining -= read
            return read
          }

          override fun close() = handle.close()
        }
        val isText = mime.startsWith("text/") || mime in listOf("application/javascript", "application/json", "image/svg+xml")
        val reasonPhrase = if (partial) "Partial Content" else "OK"
        WebResourceResponse(mime, if (isText) "UTF-8" else null, if (partial) 206 else 200, reasonPhrase, headers, stream)
      } catch (error: Exception) {
        // The handle is closed here only if building the response fails; otherwise closing the
        // stream closes it.
        handle.close()
        throw error
      }
    } catch (error: Exception) {
      deniedResource(404, "Not Found")
    }
  }

  private fun deniedResource(status: Int, reason: String) = WebResourceResponse(
    "text/plain",
    "UTF-8",
    status,
    reason,
    mapOf(
      "Cache-Control" to "no-store",
      "Content-Length" to "0",
    ),
    ByteArrayInputStream(ByteArray(0)),
  )
}
