package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    @Volatile internal var destroyed = false
    internal lateinit var identity: JSONObject
    @Volatile private var retainedForDownloads = false
    internal val handler = Handler(Looper.getMainLooper())
    internal val cancelled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val downloads = ConcurrentHashMap<String, Call>()
    private val pageDownloads = LinkedHashMap<String, JSONObject>()

    // Fetches the URL hop by hand (no automatic redirects), then streams the body into a fresh
    // file under the session's exports directory while hashing it, and reports the result.
    private fun download(
        keepOpen: Boolean, tab: PririTixBrowserTab, url: String,
        origin: URI, userAgent: String?, action: Action, id: String,
    ) {
        var temporary: File? = null
        try {
            var current = URI(url)
            var cookieAllowed = sameOrigin(origin, current)
            val visited = mutableSetOf<String>()
            while (true) {
                // After the tab is destroyed, the work continues only for keepOpen downloads while
                // the tab is retained for them.
                if (tab.destroyed && !(keepOpen && tab.retainedForDownloads)) {
                    throw IllegalStateException("browser_public_url_required")
                }
                val currentUrl = current.toString()
                if (!allowedUrl(currentUrl)) {
                    throw IllegalStateException("browser_public_url_required")
                }
                val scheme = current.scheme.lowercase(Locale.ROOT)
                if ((scheme != "http" && scheme != "https") || id in tab.cancelled) {
                    throw IllegalStateException("browser_public_url_required")
                }
                // callTimeout 0 puts no limit on the whole transfer; only connecting and each read
                // are bounded.
                val client = OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(0, TimeUnit.SECONDS)
                    .build()
                val builder = Request.Builder()
                    .url(currentUrl)
                    .header("Accept-Encoding", "identity")
                    .get()
                if (keepOpen && userAgent != null && userAgent.length <= 1024 &&
                    '\r' !in userAgent && '\n' !in userAgent
                ) {
                    builder.header("User-Agent", userAgent)
                }
                if (cookieAllowed && sameOrigin(origin, current)) {
                    val cookieTarget = current
                    val cookieRead = FutureTask(
                        Callable { cookieHeaderFor(keepOpen, tab, origin, cookieTarget) }
                    )
                    tab.handler.post(cookieRead)
                    // The cookie lookup runs on the main looper, and this thread waits at most 5
                    // seconds; a timeout throws and is reported as an ordinary failure.
                    val header = cookieRead.get(5, TimeUnit.SECONDS)
                    // A CR or LF in the header would let it split into extra header lines, so such
                    // a value fails the download.
                    if (header.any { it == '\r' || it == '\n' }) check(false)
                    if (header.isNotEmpty()) builder.header("Cookie", header)
                }
                val request = builder.build()
                val requestIdentity = request.url.toString() + "\n" + (request.header("Cookie") ?: "")
                // The loop key is the URL plus the Cookie header sent, so a hop back to the same
                // URL only counts as a loop when it would carry the same cookies.
                check(visited.add(requestIdentity)) { "browser_redirect_loop" }
                val call = client.newCall(request)
                tab.downloads[id] = call
                // Cancellation may arrive before this call was registered, so it is checked again
                // once the call can be reached through downloads.
                if (id in tab.cancelled) call.cancel()
                val redirected = call.execute().use {
                    val status = it.code
                    if (status in 300..399) {
                        val location = it.header("Location") ?: throw IllegalStateException("browser_redirect_invalid")
                        val next = current.resolve(location)
                        // An https hop may not redirect to http; http to https is allowed.
                        check(!current.scheme.equals("https", true) || !next.scheme.equals("http", true)) {
                            "browser_redirect_downgrade"
                        }
                        // Once any hop leaves the origin, cookies stay off for the rest of the
                        // chain, even if a later redirect returns to the origin.
                        if (!sameOrigin(origin, next)) cookieAllowed = false
                        current = next
                        return@use true
                    }
                    check(status in 200..299) { "browser_http_error" }
                    val encoding = it.header("Content-Encoding")
                    // Only identity encoding is accepted, so the bytes counted and hashed match
                    // Content-Length and the file on disk.
                    check(encoding == null || encoding.equals("identity", true)) { "Check failed." }
                    val responseBody = it.body ?: throw IllegalStateException("browser_download_invalid")
                    val root = File(
                        File(tab.noBackupFilesDir, "browser-process/" + tab.identity.getString("session")),
                        "exports"
                    )
                    root.mkdirs()
                    val canonical = root.canonicalFile
                    val declared = responseBody.contentLength()
                    // This is an early check against the declared length only; each chunk below
                    // checks free space again.
                    check(canonical.usableSpace > 0L && (declared < 0L || declared <= canonical.usableSpace)) {
                        "browser_download_storage_unavailable"
                    }
                    val created = File(canonical, "${UUID.randomUUID()}.download")
                    // The UUID name is expected to be new; createNewFile refuses an existing file.
                    check(created.createNewFile()) { "Check failed." }
                    temporary = created
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(65_536)
                    val declaredByteCount = Ref.LongRef()
                    val input = responseBody.byteStream()
                    var lastProgress = 0L
                    input.use { source ->
                        FileOutputStream(created).use { target ->
                            while (true) {
                                if (tab.destroyed && !(keepOpen && tab.retainedForDownloads)) {
                                    throw IllegalStateException("browser_action_cancelled")
                                }
                                check(id !in tab.cancelled) { "browser_action_cancelled" }
                                val read = source.read(buffer)
                                if (read < 0) {
                                    // Flushes the file to storage before the receipt reports it.
                                    target.fd.sync()
                                    break
                                }
                                check((created.parentFile?.usableSpace ?: 0L) >= read) {
                                    "browser_download_storage_unavailable"
                                }
                                declaredByteCount.element += read
                                // The limit is 2^53 - 1, the largest count a double holds exactly,
                                // so the JSON byte count stays exact.
                                check(declaredByteCount.element <= 9_007_199_254_740_991L) { "browser_http_length_invalid" }
                                check(declared < 0L || declaredByteCount.element <= declared) { "browser_http_length_invalid" }
                                target.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                // Progress is posted at most once per 128 KiB (131072 bytes). It
                                // is applied on the main looper, which is the only place
                                // pageDownloads is touched here.
                                if (keepOpen && declaredByteCount.element - lastProgress >= 131_072L) {
                                    lastProgress = declaredByteCount.element
                                    val progressBytes = declaredByteCount.element
                                    tab.handler.post {
                                        tab.pageDownloads[id]?.takeIf {
                                            it.optString("state") == "downloading"
                                        }?.let { state ->
                                            state.put("received_bytes", progressBytes)
                                            if (declared >= 0L) state.put("total_bytes", declared)
                                            tab.publishPageDownload(state)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty body is rejected. With a declared length, the byte count must match
                    // it exactly: 1000 declared and 999 received fails.
                    check(declaredByteCount.element > 0L && (declared < 0L || declared == declaredByteCount.element)) {
                        "browser_http_length_invalid"
                    }
                    check(id !in tab.cancelled) { "browser_action_cancelled" }
                    val receipt = JSONObject()
                        .put("uri", created.toURI().toString())
                        .put("bytes", declaredByteCount.element)
                        .put("sha256", digest.digest().joinToString("", transform = ::receiptByte))
                    receipt.put("mime_type", responseBody.contentType()?.let { type -> "${type.type}/${type.subtype}" } ?: "application/octet-stream")
                    tab.handler.post {
                        publishDownloadReceipt(keepOpen, tab, id, receipt, action, declaredByteCount)
                    }
                    false
                }
                // Each hop registers its own call, so the entry is removed before the next hop.
                tab.downloads.remove(id)
                if (!redirected) return
            }
        } catch (failure: Exception) {
            tab.handler.post { publishDownloadFailure(keepOpen, tab, id, action, failure) }
            temporary?.delete()
            tab.downloads.remove(id)
        } catch (failure: Throwable) {
            temporary?.delete()
            tab.downloads.remove(id)
            throw failure
        }
    }

}
