/*
 * Drives the page side of a browser tab through the shared host and checks what the page receives
 * and what JS commands report. Each test opens the tab with open(), and calls show() first when it
 * needs the screen. It then feeds page events through host.execute and reads results back two
 * ways. One is the JSON that commandBrowser returns. The other is the text lines gathered in
 * output, which pageGets narrows to the answers the page got. Downloads are checked by their
 * states and SHA-256 digests. Uploads are checked by the copied file and by refusal codes.
 */
package com.priritix.agent

import com.priritix.agent.host.Host
import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** What the page does in the browser tab: its dialogs, its downloads, its file input. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowserPageTest : BrowserHostTest() {
  /**
   * Calls commandBrowser with fixed "h", "l" and 0 before the operation. JSONObject.quote makes
   * the params JSON one quoted string argument, so its inner quotes survive the command line.
   */
  private fun command(operation: String, params: String) =
    call("PririTixBrowser.commandBrowser \"h\" \"l\" 0 \"$operation\" ${JSONObject.quote(params)}")

  /**
   * Lowercase hex, two digits per byte, so a SHA-256 digest is always 64 characters and can be
   * compared with the sha256 fields the commands return.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Keeps output order, so tests can assert the sequence of answers and not just that they appear.
   */
  private fun pageGets() = output.filter { "page gets" in it }

  /** The tab's page downloads, as JS reads them. */
  private fun downloads() = JSONObject(command("download_state", "{}").value as String).getJSONArray("downloads").let { list ->
    (0 until list.length()).map { list.getJSONObject(it) }
  }

  @Test
  fun pageDialogsShowAndThePageGetsEachAnswer() {
    open()
    show()
    // A confirm is open here, so interaction_state reports it as the current dialog. Tapping
    // Cancel then answers it with false.
    host.execute("host.confirm \"Leave this page?\"")
    assertEquals("confirm", JSONObject(command("interaction_state", "{}").value as String).getJSONObject("dialog").getString("type"))
    host.execute("host.tap \"Cancel\"")
    host.execute("host.prompt \"Name?\" \"Shopping\"")
    val dialog = JSONObject(command("interaction_state", "{}").value as String).getJSONObject("dialog")
    // dialog_respond must carry the dialog's own id and generation, read just before from
    // interaction_state; accepting with text answers the prompt with that text.
    command("dialog_respond", JSONObject().put("id", dialog.getString("id")).put("generation", dialog.getInt("generation")).put("response", "accept").put("text", "Weekly").toString())
    // The cancelled confirm gives false and the accepted prompt gives the quoted text, in that
    // order.
    assertEquals(listOf("page gets false", "page gets \"Weekly\""), pageGets())
  }

  @Test
  fun pageDownloadIsFetchedClaimedOrCancelled() {
    val site = File(app.cacheDir, "site").apply { mkdirs() }
    val report = File(site, "r.txt").apply { writeText("report") }
    // 64 shl 20 is 67,108,864 zero bytes. This large file is started and cancelled before the
    // small one runs.
    File(site, "large.bin").writeBytes(ByteArray(64 shl 20))
    host.execute("host.serve 8092 \"${site.path}\"")
    open()
    host.execute("host.download \"http://files.priritix.test:8092/large.bin\"")
    // single() also checks that this download is the only one the tab lists so far.
    val large = downloads().single().getString("id")
    assertEquals(large, JSONObject(command("download_cancel", """{"id":"$large"}""").value as String).getString("id"))
    host.execute("host.download \"http://files.priritix.test:8092/r.txt\"")
    // Polls up to 400 times, idling the host and sleeping 5 ms each pass (at least 2 s), until a
    // completed download event shows up in output.
    repeat(400) { if (output.none { "PririTixBrowserDownload" in it && "\"completed\"" in it }) { Host.idle(); Thread.sleep(5) } }
    val states = downloads().associateBy { it.getString("suggested_name") }
    assertEquals("cancelled", states.getValue("large.bin").getString("state"))
    // Claiming the finished download returns a file URI and the digest; both the digest and the
    // copied bytes must match the served file.
    val claimed = JSONObject(command("download_claim", """{"id":"${states.getValue("r.txt").getString("id")}"}""").value as String)
    val copy = File(URI(claimed.getString("uri")))
    assertEquals(sha256(report.readBytes()), claimed.getString("sha256"))
    assertEquals(sha256(report.readBytes()), sha256(copy.readBytes()))
  }

  @Test
  fun fileInPriritixFilesIsImportedAsADownloadAndWrongOnesAreRefused() {
    open()
    // The file lives under filesDir/priritix-files, and the register calls below point their uri
    // at its folder.
    val file = File(app.filesDir, "priritix-files/summary.txt").apply { parentFile!!.mkdirs(); writeText("summary") }
    val sha = sha256(file.readBytes())
    var count = 0
    // Each call gets a fresh id (p1, g2, p3, …) from count, because a request id is spent once.
    // prepare returns the id that register must then use.
    val prepare = { bytes: Int, digest: String ->
      value(call(request("p${++count}", "browser_command", """{"operation":"download_prepare","params":{"bytes":$bytes,"sha256":"$digest","request_id":"r1"}}"""))).getString("id")
    }
    val register = { id: String, bytes: Int, digest: String, name: String ->
      call(request("g${++count}", "browser_command", """{"operation":"download_register","params":{"tab_id":"main","id":"$id","bytes":$bytes,"sha256":"$digest","name":"$name","mime_type":"text/plain","uri":"${File(file.parentFile, name).toURI()}"}}"""))
    }
    // "summary" is 7 bytes, so declaring 8 bytes does not match the file and registration fails
    // with file_unavailable. The next line keeps 7 bytes but declares a digest that is not the
    // file's.
    assertEquals("browser_download_file_unavailable", register(prepare(8, sha), 8, sha, "summary.txt").code)
    assertEquals("browser_download_file_unavailable", register(prepare(7, "0".repeat(64)), 7, "0".repeat(64), "summary.txt").code)
    val id = prepare(7, sha)
    // A name that climbs out of the folder is refused as invalid, even with the right size and
    // digest.
    assertEquals("browser_download_registration_invalid", register(id, 7, sha, "../summary.txt").code)
    assertEquals(id, value(register(id, 7, sha, "summary.txt")).getString("id"))
    // Once registered, the download can be claimed under its sandbox name and is listed as
    // completed.
    assertEquals("summary.txt", JSONObject(command("download_claim", """{"id":"$id"}""").value as String).getString("sandbox_name"))
    assertEquals("completed", downloads().single { it.getString("id") == id }.getString("state"))
  }

  @Test
  fun uploadThroughThePagesFileInputAnswersWithTheCopiedFile() {
    open()
    show()
    val picked = File(app.cacheDir, "quote.txt").apply { writeText("quote") }
    // The upload stays pending until the chooser, the pick and the page's reply below have all
    // happened.
    val upload = host.start(request("u1", "upload", """{"ref":"e2"}"""))!!
    host.execute("host.chooser \"text/plain\"")
    host.execute("host.pick \"${picked.path}\"")
    // The reply's name and size ("quote" is 5 bytes) match the picked file, so the upload
    // succeeds.
    host.execute("host.page ${reply("u1", """{"selected":true,"submitted":false,"name":"quote.txt","bytes":5}""")}")
    upload.await()
    assertEquals("quote.txt", value(upload).getString("name"))
    assertEquals(sha256(picked.readBytes()), value(upload).getString("sha256"))
    assertTrue(pageGets().single().startsWith("page gets content://com.priritix.agent.FileSystemFileProvider/"))
    // A PDF keeps its type in its copy's name; a reply that names another file is refused.
    val receipt = File(app.cacheDir, "receipt.pdf").apply { writeBytes(File("examples/invoice.pdf").readBytes()) }
    val refused = host.start(request("u2", "upload", """{"ref":"e2"}"""))!!
    host.execute("host.chooser \"application/pdf\"")
    host.execute("host.pick \"${receipt.path}\"")
    // The copy is named payload.pdf, keeping the extension, and the original name travels as the
    // displayName query parameter.
    assertTrue(pageGets().last().endsWith("/payload.pdf?displayName=receipt.pdf"))
    // The reply names invoice.pdf while the picked file was receipt.pdf, so the upload ends with
    // receipt_mismatch.
    host.execute("host.page ${reply("u2", """{"selected":true,"submitted":false,"name":"invoice.pdf","bytes":${receipt.length()}}""")}")
    refused.await()
    assertEquals("browser_upload_receipt_mismatch", refused.code)
  }

  @Test
  fun theChooserAnswersThePageOnceAndAPickerWithNothingCancelsTheUpload() {
    open()
    show()
    val upload = host.start(request("u1", "upload", """{"ref":"e2"}"""))!!
    host.execute("host.chooser \"text/plain\"")
    // A second file input while the chooser is open is refused; the first one's answer comes once.
    host.execute("host.chooser \"text/plain\"")
    // A null pick cancels the upload. The refused second chooser's line comes first, then the one
    // answer of the first.
    host.execute("host.pick null")
    upload.await()
    assertEquals("file_selection", value(upload).getString("cancellation_scope"))
    assertEquals(listOf("chooser not shown: page gets no file", "page gets no file"), pageGets())
  }
}
