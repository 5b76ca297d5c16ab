/*
 * Computes 512-float embeddings for bitmaps and text on the device with two ONNX Runtime sessions,
 * so that images and words can be compared by direct vector math. installedModel finds a cached
 * model folder whose manifest matches the constants, and load lazily opens both sessions and the
 * vocabulary from it. embedImage resizes and normalizes pixels into a 1×3×224×224 tensor, while
 * embedText turns text into 52 WordPiece ids. Both run through runSession and normalized, so
 * results are unit vectors or null. The public methods synchronize on the instance and share the
 * session state that closeSessions resets, and shared hands out one process-wide instance.
 */
package com.priritix.agent

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt
import org.json.JSONObject

class PhotoModelRuntime(private val context: Context) : AutoCloseable {
    data class InstalledModel(val model: String, val revision: String, val directory: File)

    private val environment = OrtEnvironment.getEnvironment()
    /**
     * These three stay null or empty until load succeeds. load treats the runtime as ready only
     * when all three are set.
     */
    private var imageSession: OrtSession? = null
    private var textSession: OrtSession? = null
    private var vocabulary: Map<String, Long> = emptyMap()

    fun installedModel(): InstalledModel? {
        val root = File(context.cacheDir, "priritix-photo-models")
        // A missing or unreadable root yields null. Candidates sit two levels down, as
        // root/any/candidate.
        val directories = root.listFiles() ?: return null
        return directories.asSequence().flatMap { parent ->
            parent.listFiles()?.asSequence().orEmpty()
        }.mapNotNull { candidate ->
            val manifestFile = File(candidate, "manifest.json")
            if (!manifestFile.isFile) return@mapNotNull null
            // A malformed manifest or a non-object artifact entry throws here, and getOrNull turns
            // that into a skipped candidate.
            runCatching {
                val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
                val artifacts = manifest.optJSONArray("artifacts") ?: return@runCatching null
                val files = (0 until artifacts.length()).map {
                    File(candidate, artifacts.getJSONObject(it).optString("fileName"))
                }
                // A candidate is accepted only when model, revision and dimensions equal the
                // constants, at least one artifact is listed, every listed file exists, and the
                // two model files and vocab.txt are among them. The first accepted candidate wins,
                // in listFiles order.
                val trusted = manifest.optString("model") == MODEL &&
                    manifest.optString("revision") == REVISION &&
                    manifest.optInt("embeddingDimensions") == DIMENSIONS &&
                    files.isNotEmpty() &&
                    files.all { it.isFile } &&
                    files.any { it.name == "chinese-clip-vitb16.img.int4.onnx" } &&
                    files.any { it.name == "chinese-clip-vitb16.txt.int8.onnx" } &&
                    files.any { it.name == "vocab.txt" }
                if (trusted) InstalledModel(manifest.optString("model"), manifest.optString("revision"), candidate) else null
            }.getOrNull()
        }.firstOrNull()
    }

    @Synchronized
    fun load(): Boolean {
        // The fast path runs when sessions and vocabulary are already loaded.
        if (imageSession != null && textSession != null && vocabulary.isNotEmpty()) return true
        val installed = installedModel() ?: return false
        val imagePath = File(installed.directory, "chinese-clip-vitb16.img.int4.onnx")
        val textPath = File(installed.directory, "chinese-clip-vitb16.txt.int8.onnx")
        val vocabularyPath = File(installed.directory, "vocab.txt")
        if (!imagePath.isFile || !textPath.isFile || !vocabularyPath.isFile) return false

        return runCatching {
            // Each line's index becomes that token's id. If trimmed tokens repeat, toMap keeps the
            // later index.
            val loadedVocabulary = vocabularyPath.useLines { lines ->
                lines.mapIndexed { index, token -> token.trim() to index.toLong() }.toMap()
            }
            // tokenize looks up these four tokens with getValue, so their absence must fail the
            // load here rather than throw later.
            require(listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]").all(loadedVocabulary::containsKey))
            OrtSession.SessionOptions().use { options ->
                imageSession = environment.createSession(imagePath.absolutePath, options)
                textSession = environment.createSession(textPath.absolutePath, options)
            }
            // The input names must match the names that embedImage and embedText pass to
            // runSession.
            require(imageSession?.inputNames?.contains("image") == true)
            require(textSession?.inputNames?.contains("text") == true)
            vocabulary = loadedVocabulary
            true
        }.getOrElse {
            closeSessions()
            false
        }
    }

    @Synchronized
    fun embedImage(source: Bitmap): FloatArray? {
        if (!load()) return null
        var pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        // Premultiply the color channels by alpha before resampling.
        if (source.hasAlpha()) {
            for (index in pixels.indices) {
                val color = pixels[index]
                val alpha = color ushr 24
                val red = (((color ushr 16) and 0xFF) * alpha + 127) / 255
                val green = (((color ushr 8) and 0xFF) * alpha + 127) / 255
                val blue = ((color and 0xFF) * alpha + 127) / 255
                pixels[index] = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
            }
        }
        // Each call resamples one axis: width goes to 224 first, then height. The aspect ratio is
        // not preserved.
        pixels = resampleRGB(pixels, source.width, source.height, 224, source.height)
        pixels = resampleRGB(pixels, 224, source.height, 224, 224)
        val values = FloatArray(3 * 224 * 224)
        // Channel 0 is red, at shift 16, then green and blue.
        val mean = floatArrayOf(0.48145467f, 0.4578275f, 0.40821072f)
        val standardDeviation = floatArrayOf(0.26862955f, 0.2613026f, 0.2757771f)
        // Undo the premultiplication and write normalized planar CHW values.
        for (y in 0 until 224) {
            for (x in 0 until 224) {
                val color = pixels[y * 224 + x]
                val alpha = color ushr 24
                for (channel in 0 until 3) {
                    // This undoes premultiplication. Premultiplied 100 at alpha 128 gives
                    // 100*255/128 = 199. minOf caps overshoot from the cubic filter, and alpha 0
                    // gives 0.
                    val byte = if (alpha > 0) minOf(255, (((color ushr (16 - channel * 8)) and 0xFF) * 255) / alpha) else 0
                    values[channel * 224 * 224 + y * 224 + x] = ((byte / 255f) - mean[channel]) / standardDeviation[channel]
                }
            }
        }
        // The tensor has shape batch 1, 3 channels, 224 rows and 224 columns, in planar order.
        // runSession closes it.
        val tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), longArrayOf(1, 3, 224, 224))
        return normalized(imageSession.runSession("image", tensor))
    }

    // Resamples along a single axis (whichever dimension changes) with a bicubic filter.
    private fun resampleRGB(
        source: IntArray,
        sourceWidth: Int,
        sourceHeight: Int,
        destinationWidth: Int,
        destinationHeight: Int,
    ): IntArray {
        // The width is chosen whenever it differs, so a call changing both sizes would resample
        // only the width.
        val horizontal = destinationWidth != sourceWidth
        val inputSize = if (horizontal) sourceWidth else sourceHeight
        val outputSize = if (horizontal) destinationWidth else destinationHeight
        if (inputSize == outputSize) return source
        // When downscaling, scale is above 1, and filterScale widens the kernel so that every
        // source pixel contributes. Upscaling keeps the kernel at its base width.
        val scale = inputSize.toDouble() / outputSize
        val filterScale = maxOf(1.0, scale)
        val support = 2.0 * filterScale
        val output = IntArray(destinationWidth * destinationHeight)
        val outerCount = if (horizontal) sourceHeight else sourceWidth
        for (outputIndex in 0 until outputSize) {
            // The window is [first, last) in source pixels. Take 448 to 224: scale is 2 and
            // support is 4. Output 0 has center 1.0, first is max(0, -2) = 0, and last is 5,
            // giving five taps.
            val center = (outputIndex + 0.5) * scale
            val first = maxOf(0, (center - support + 0.5).toInt())
            val last = minOf(inputSize, (center + support + 0.5).toInt())
            val weights = DoubleArray(last - first) { offset ->
                val distance = abs((first + offset - center + 0.5) / filterScale)
                when {
                    distance < 1.0 -> (1.5 * distance - 2.5) * distance * distance + 1.0
                    distance < 2.0 -> ((-0.5 * distance + 2.5) * distance - 4.0) * distance + 2.0
                    else -> 0.0
                }
            }
            // Dividing by the total keeps the weights summing to 1, including windows clipped at
            // the image edges.
            val totalWeight = weights.sum()
            for (outer in 0 until outerCount) {
                var rgba = 0
                for (channel in 0 until 4) {
                    val shift = if (channel == 3) 24 else 16 - channel * 8
                    var value = 0.0
                    for (offset in weights.indices) {
                        // The image is stored row-major with stride sourceWidth. outer is the row
                        // for horizontal passes and the column for vertical ones.
                        val sourceIndex = if (horizontal) outer * sourceWidth + first + offset else (first + offset) * sourceWidth + outer
                        value += ((source[sourceIndex] ushr shift) and 0xFF) * weights[offset] / totalWeight
                    }
                    // The value is rounded half up and clamped, because the kernel's negative
                    // lobes can push a sum outside 0..255.
                    rgba = rgba or (floor(value + 0.5).toInt().coerceIn(0, 255) shl shift)
                }
                val destinationIndex = if (horizontal) outer * destinationWidth + outputIndex else outputIndex * destinationWidth + outer
                output[destinationIndex] = rgba
            }
        }
        return output
    }

    @Synchronized
    fun embedText(text: String): FloatArray? {
        if (!load()) return null
        val tokens = tokenize(text) ?: return null
        val tensor = OnnxTensor.createTensor(environment, LongBuffer.wrap(tokens), longArrayOf(1, 52))
        return normalized(textSession.runSession("text", tensor))
    }

    private fun tokenize(text: String): LongArray? {
        // After NFD, accents become separate non-spacing marks, which the loop below drops, so "é"
        // becomes "e".
        val prepared = text
            .replace('\u201C', '"')
            .replace('\u201D', '"')
            .lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        val words = mutableListOf<String>()
        val current = StringBuilder()
        fun flushWord() {
            if (current.isNotEmpty()) {
                words += current.toString()
                current.clear()
            }
        }
        prepared.codePoints().forEach { codePoint ->
            val category = Character.getType(codePoint)
            when {
                // Tab, line feed and carriage return end the current word.
                codePoint == 9 || codePoint == 10 || codePoint == 13 -> flushWord()
                // These code points are dropped without splitting the word around them.
                codePoint == 0 || codePoint == 0xFFFD || category == Character.CONTROL.toInt() || category == Character.FORMAT.toInt() ||
                    category == Character.NON_SPACING_MARK.toInt() || category == Character.ENCLOSING_MARK.toInt() -> Unit
                Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) -> flushWord()
                // Each CJK ideograph and each punctuation mark becomes a word of its own.
                isCjk(codePoint) || isPunctuation(codePoint, category) -> {
                    flushWord()
                    words += String(Character.toChars(codePoint))
                }
                else -> current.appendCodePoint(codePoint)
            }
        }
        flushWord()

        // Greedy longest-match WordPiece split of each word.
        val wordPieces = mutableListOf<Long>()
        for (word in words) {
            val characters = word.codePoints().toArray()
            // A word longer than 200 code points becomes a single [UNK].
            if (characters.size > 200) {
                wordPieces += vocabulary.getValue("[UNK]")
                continue
            }
            val parts = mutableListOf<Long>()
            var start = 0
            var failed = false
            // This is a greedy longest match. It tries the whole remainder, then shrinks it by one
            // code point, and pieces after the first carry "##". For example, "playing" can split
            // into "play" and "##ing".
            while (start < characters.size) {
                var end = characters.size
                var match: Long? = null
                while (start < end) {
                    var candidate = String(characters, start, end - start)
                    if (start > 0) candidate = "##$candidate"
                    match = vocabulary[candidate]
                    if (match != null) break
                    end -= 1
                }
                // If any remainder matches nothing, the whole word becomes one [UNK] and its
                // earlier parts are discarded.
                if (match == null) {
                    failed = true
                    break
                }
                parts += match
                start = end
            }
            if (failed) wordPieces += vocabulary.getValue("[UNK]") else wordPieces += parts
            // A single word can carry the count past 50, and take(50) trims the excess.
            if (wordPieces.size >= 50) break
        }

        // The layout is [CLS], up to 50 pieces, then [SEP], padded with [PAD] to 52. With 3
        // pieces, [SEP] lands at index 4 and padding fills 5 through 51.
        return LongArray(52) { vocabulary.getValue("[PAD]") }.apply {
            this[0] = vocabulary.getValue("[CLS]")
            wordPieces.take(50).forEachIndexed { index, token -> this[index + 1] = token }
            this[wordPieces.take(50).size + 1] = vocabulary.getValue("[SEP]")
        }
    }

    private fun normalized(vector: FloatArray?) : FloatArray? {
        // A missing vector or one of the wrong length yields null.
        if (vector == null || vector.size != DIMENSIONS) return null
        val magnitude = sqrt(vector.sumOf { value -> value.toDouble() * value }).toFloat()
        // A zero or non-finite magnitude yields null, so division never happens by zero. The
        // unit-length result makes a dot product equal cosine similarity.
        if (!magnitude.isFinite() || magnitude <= 0f) return null
        return FloatArray(vector.size) { index -> vector[index] / magnitude }
    }

    /**
     * use closes the tensor on every path, including a null session. The first output is read as a
     * batch, and its first row is taken. Any run or cast error gives null.
     */
    private fun OrtSession?.runSession(inputName: String, tensor: OnnxTensor) = tensor.use {
        val session = this ?: return@use null
        runCatching {
            session.run(mapOf(inputName to it)).use { output ->
                @Suppress("UNCHECKED_CAST")
                (output[0].value as Array<FloatArray>).firstOrNull()
            }
        }.getOrNull()
    }

    /**
     * Nulling the fields and emptying the vocabulary makes load see an unloaded state and reopen
     * from disk.
     */
    private fun closeSessions() {
        imageSession?.close()
        imageSession = null
        textSession?.close()
        textSession = null
        vocabulary = emptyMap()
    }

    @Synchronized
    fun removeInstalled(): Boolean {
        closeSessions()
        val root = File(context.cacheDir, "priritix-photo-models")
        return !root.exists() || root.deleteRecursively()
    }

    override fun close() {
        closeSessions()
    }

    /**
     * These are the CJK ideograph blocks, including the extension and compatibility ranges.
     */
    private fun isCjk(codePoint: Int) = codePoint in 0x4E00..0x9FFF ||
        codePoint in 0x3400..0x4DBF ||
        codePoint in 0x20000..0x2A6DF ||
        codePoint in 0x2A700..0x2B73F ||
        codePoint in 0x2B740..0x2B81F ||
        codePoint in 0x2B820..0x2CEAF ||
        codePoint in 0xF900..0xFAFF ||
        codePoint in 0x2F800..0x2FA1F

    /**
     * Every printable ASCII character that is not a letter or digit counts as punctuation, along
     * with the Unicode punctuation categories.
     */
    private fun isPunctuation(codePoint: Int, category: Int) = codePoint in 33..47 ||
        codePoint in 58..64 ||
        codePoint in 91..96 ||
        codePoint in 123..126 ||
        category == Character.DASH_PUNCTUATION.toInt() ||
        category == Character.START_PUNCTUATION.toInt() ||
        category == Character.END_PUNCTUATION.toInt() ||
        category == Character.CONNECTOR_PUNCTUATION.toInt() ||
        category == Character.OTHER_PUNCTUATION.toInt() ||
        category == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
        category == Character.FINAL_QUOTE_PUNCTUATION.toInt()

    companion object {
        // A manifest must match these values, and DIMENSIONS is also the only vector length that
        // normalized accepts.
        const val MODEL = "chinese-clip-vit-b-16"
        const val REVISION = "vitb16-v1"
        const val DIMENSIONS = 512
        // This holds the single shared instance. shared builds it from the application context, so
        // it holds no shorter-lived context, and synchronization keeps concurrent first calls from
        // creating two.
        private var sharedRuntime: PhotoModelRuntime? = null

        @Synchronized
        fun shared(context: Context): PhotoModelRuntime =
            sharedRuntime ?: PhotoModelRuntime(context.applicationContext).also { sharedRuntime = it }
    }
}
