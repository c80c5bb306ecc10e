/*
 * Stand-in for ML Kit's text recognition: its engine is an Android-only native library and its
 * Chinese module is not served. Recognition hands on to Debian's tesseract (`tsv` output) with
 * the options' languages; tesseract cannot tell a block's language, so it is "und".
 */
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File

/** Options of a recognizer: the tesseract languages it reads. */
interface TextRecognizerOptionsInterface {
    val languages: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(options.languages)
}

class TextRecognizer(private val languages: String) : AutoCloseable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(Text(leer(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}

    private fun leer(image: InputImage): List<Text.TextBlock> {
        val bitmap = image.bitmap
        val pixeles = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixeles, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // A plain PPM: tesseract reads it as it is.
        val imagen = File.createTempFile("ocr", ".ppm")
        try {
            imagen.outputStream().buffered().use { salida ->
                salida.write("P6\n${bitmap.width} ${bitmap.height}\n255\n".toByteArray())
                for (p in pixeles) {
                    salida.write(p shr 16 and 0xff); salida.write(p shr 8 and 0xff); salida.write(p and 0xff)
                }
            }
            val proceso = ProcessBuilder("tesseract", imagen.path, "stdout", "-l", languages, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val filas = proceso.inputStream.bufferedReader().readLines()
            check(proceso.waitFor() == 0) { "tesseract failed" }
            return bloques(filas.drop(1).map { it.split('\t') }.filter { it.size >= 12 })
        } finally {
            imagen.delete()
        }
    }

    /* Rows: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private fun bloques(filas: List<List<String>>): List<Text.TextBlock> =
        filas.filter { it[0] == "4" }
            .map { l ->
                val palabras = filas.filter { it[0] == "5" && it.subList(1, 5) == l.subList(1, 5) && it[11].isNotBlank() }
                val (x, y, ancho, alto) = l.subList(6, 10).map(String::toInt)
                l[2] to Text.Line(palabras.joinToString(" ") { it[11] }, Rect(x, y, x + ancho, y + alto))
            }
            .filter { it.second.text.isNotEmpty() }
            .groupBy({ it.first }, { it.second })
            .values.map { Text.TextBlock(it, "und") }
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>, val recognizedLanguage: String)

    class Line(val text: String, val boundingBox: Rect?)
}
