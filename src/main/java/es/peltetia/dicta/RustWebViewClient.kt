package es.peltetia.dicta

import kotlin.text.Regex

// Regex simple para detectar la forma `bytes=N-` o `bytes=N-M` con un único rango.
private val SINGLE_RANGE_WITH_START = Regex("bytes=\\d+-\\d*")
