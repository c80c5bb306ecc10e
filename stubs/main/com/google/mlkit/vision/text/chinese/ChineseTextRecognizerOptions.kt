/* Stand-in for ML Kit's Chinese options (see TextRecognition.kt): simplified Chinese. */
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val languages = "chi_sim"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
