// STAND-IN for ML Kit's ChineseTextRecognizerOptions: it names tesseract's simplified-Chinese data.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val language = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
