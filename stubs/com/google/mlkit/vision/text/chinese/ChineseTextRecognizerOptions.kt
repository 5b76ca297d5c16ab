// Stand-in for ML Kit's Chinese text recognition options (see ../TextRecognition.kt).
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
  class Builder {
    fun build() = ChineseTextRecognizerOptions()
  }
}
