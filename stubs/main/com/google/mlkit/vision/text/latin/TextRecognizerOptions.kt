/* Stand-in for ML Kit's Latin-script options (see TextRecognition.kt): English and Spanish. */
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val languages = "eng+spa"

    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
