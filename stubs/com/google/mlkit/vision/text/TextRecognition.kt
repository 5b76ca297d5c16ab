// Stand-in for ML Kit's on-device text recognition, which no registry here serves. It keeps the
// members the app calls and recognises nothing: every image gives an empty Text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class Text internal constructor(val text: String)

interface TextRecognizerOptionsInterface

interface TextRecognizer : Closeable {
  fun process(image: InputImage): Task<Text>
}

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
    private var closed = false

    override fun process(image: InputImage): Task<Text> =
      if (closed) Tasks.forException(IllegalStateException("closed")) else Tasks.forResult(Text(""))

    override fun close() {
      closed = true
    }
  }
}
