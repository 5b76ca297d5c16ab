/*
 * Drives the app's photo module the way JS does: each call sends a "PririTixAutomation.<name>
 * args" line to Host and checks the HostPromise's value or error code. Before every test,
 * host.media lines put two images and a video into MediaStore. host.jobs runs whatever work is
 * scheduled, and output keeps each line the host prints. The search test shows the order the app
 * needs: install the model, let a query schedule indexing, run the jobs, then query again for
 * complete results. The @After hook resets a static shared runtime so that one test's loaded model
 * is not carried into the next.
 */
package com.priritix.agent

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.priritix.agent.host.Host
import com.priritix.agent.host.HostPromise
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Photo search's jobs, called as JS calls them, on two images and a video put into MediaStore. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoSearchTest {
  private val app = RuntimeEnvironment.getApplication()
  private val output = mutableListOf<String>()
  /**
   * Collects every printed host line; the search test reads only the newest one to see that a job
   * finished.
   */
  private val host = Host(app) { output += it }
  private val model = File(app.cacheDir, "priritix-photo-models/chinese-clip-vit-b-16/vitb16-v1")

  /**
   * If execute gives null, the test fails here rather than later.
   */
  private fun call(line: String): HostPromise = host.execute("PririTixAutomation.$line")!!

  /**
   * Turns a JS array of maps into a list; a null entry fails the test.
   */
  private fun maps(value: Any?) = (value as ReadableArray).let { array -> (0 until array.size()).map { array.getMap(it)!! } }

  /**
   * Ids arrive as doubles, like JS numbers. MediaStore numbers the media in the order media()
   * inserts them: red.png 1, photo.png 2, clip.mp4 3.
   */
  private fun ids(value: Any?) = maps(value).map { it.getDouble("id") }

  private fun install() {
    model.mkdirs()
    // The path is relative to the working directory. copyTo without overwrite throws when the file
    // already exists, so a test can call install only once.
    File("examples/photo-model").listFiles()!!.forEach { it.copyTo(File(model, it.name)) }
  }

  /** The shared runtime is a static, which outlives each test's application under Robolectric. */
  @After
  fun forgetSharedRuntime() {
    // Closes the runtime and then nulls the field, so the next test opens its own runtime against
    // its own application.
    val shared = PhotoModelRuntime::class.java.getDeclaredField("sharedRuntime").apply { isAccessible = true }
    (shared.get(null) as PhotoModelRuntime?)?.close()
    shared.set(null, null)
  }

  @Before
  fun media() {
    // Both images share one datetaken, and the video's datetaken is earlier; the list order tested
    // below follows from these values.
    host.execute("host.media \"examples/red.png\" \"DCIM/Camera\" {\"datetaken\": 1700000000000}")
    host.execute("host.media \"examples/photo.png\" \"Pictures\" {\"datetaken\": 1700000000000}")
    host.execute("host.media \"examples/clip.mp4\" \"DCIM/Camera\" {\"datetaken\": 1600000000000}")
  }

  @Test
  fun listsVisibleMediaNewestTakenFirstThenLargerId() {
    // The images tie on datetaken, so the larger id comes first (2, then 1). The older video is
    // last, giving [2, 1, 3].
    assertEquals(listOf(2.0, 1.0, 3.0), ids(call("photoList \"all\" null").value))
    assertEquals(listOf(2.0, 1.0), ids(call("photoList \"photo\" null").value))
    val video = (call("photoList \"video\" null").value as ReadableArray).getMap(0)
    assertEquals(10_000.0, video.getDouble("durationMs"), 0.0)
    assertTrue(video.getBoolean("video"))
    assertEquals(
      listOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"),
      (call("photoReadPermissions \"photo\"").value as ReadableArray).toArrayList(),
    )
  }

  @Test
  fun selectionOutsideApi31And32RecordsNothing() {
    val image = "content://com.android.providers.media.documents/document/image%3A1"
    // Under this test's API level, neither a media document URI nor a file URI is recorded.
    assertEquals(0, call("photoUpdateSelection [\"$image\", \"file:///etc/hostname\"] false").value)
    assertEquals(0, (call("photoSelectedDocuments").value as ReadableArray).size())
    assertEquals(0, call("photoUpdateSelection [] true").value)
  }

  @Test
  fun searchRanksWhatTheIndexJobEmbedded() {
    // Before install, search fails with this code instead of scheduling anything.
    assertEquals("photo_model_missing", call("photoSearch \"红色\" 5").code)
    install()
    // Nothing is indexed yet: the query schedules the job.
    val first = call("photoSearch \"红色\" 5").value as ReadableMap
    assertFalse(first.getBoolean("complete"))
    assertEquals(0, first.getArray("results")!!.size())
    host.execute("host.jobs")
    assertTrue(output.last().matches(Regex("job \\d+ finished")))
    val red = call("photoSearch \"红色\" 5").value as ReadableMap
    assertTrue(red.getBoolean("complete"))
    val scores = maps(red.getArray("results")).map { it.getDouble("score") }
    // For the red query, red.png ranks first, the video second and photo.png last, with scores
    // descending.
    assertEquals(listOf(1.0, 3.0, 2.0), ids(red.getArray("results")))
    assertEquals(scores.sortedDescending(), scores)
    assertTrue(scores[0] > 0.95)
    // A video is matched by its best frame: green for its first 5 s.
    val green = (call("photoSearch \"绿\" 1").value as ReadableMap).getArray("results")!!.getMap(0)
    // The video matches at time 0, the start of its green frames.
    assertEquals(listOf(3.0, 0.0), listOf(green.getDouble("id"), green.getDouble("time")))
    assertEquals("photo_query_failed", call("photoSearch \"xyz\" 5").code)
    // A new image is not indexed until the job runs again.
    host.execute("host.media \"examples/red.png\" \"Pictures\"")
    assertFalse((call("photoSearch \"red\" 5").value as ReadableMap).getBoolean("complete"))
    host.execute("host.jobs")
    // Both red copies come out on top. The ids are sorted before comparing, so their order between
    // themselves does not matter.
    assertEquals(listOf(4.0, 1.0), ids((call("photoSearch \"red\" 2").value as ReadableMap).getArray("results")).sortedDescending())
  }

  @Test
  fun modelStateFollowsInstallAndRemoval() {
    assertEquals(mapOf("installed" to false), (call("photoModelState").value as ReadableMap).toHashMap())
    install()
    val state = (call("photoModelState").value as ReadableMap).toHashMap()
    // Lowercase hex SHA-256 of manifest.json, two digits per byte, which photoModelState must
    // report as hash.
    val hash = MessageDigest.getInstance("SHA-256").digest(File(model, "manifest.json").readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(mapOf("installed" to true, "model" to "chinese-clip-vit-b-16", "revision" to "vitb16-v1", "hash" to hash), state)
    assertEquals(true, call("photoRemoveModel").value)
    assertFalse(model.exists())
    assertEquals(false, (call("photoModelState").value as ReadableMap).getBoolean("installed"))
  }

  @Test
  fun facesAreDetectedOnImagesOnly() {
    // The image yields an empty list because the face detector here finds nothing. The video id is
    // refused with photo_not_found.
    assertEquals(0, (call("photoFaces 2").value as ReadableArray).size())
    assertEquals("photo_not_found", call("photoFaces 3").code)
  }
}
