/*
 * Turns a photo or the first page of a PDF into recognized text with ML Kit and returns it as a
 * JSON string. leer decodes the bytes into a bitmap, using primeraPagina for PDFs, and runs either
 * the Latin or the Chinese recognizer. It lists each line with its box scaled to the image size,
 * plus the most frequent two-letter language among the blocks. The recognizer and bitmap are
 * released in finally whether recognition succeeds or fails.
 */
package es.peltetia.dicta

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONArray
import org.json.JSONObject
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/* OCR con ML Kit: el texto de una foto o de la primera página de un PDF. */
object Ocr {

    /* Cada línea trae dónde está en la imagen (caja normalizada 0-1);
       el idioma es el más frecuente entre los bloques reconocidos. */
    @JvmStatic
    fun leer(datos: ByteArray, pdf: Boolean, chino: Boolean): String {
        // Undecodable photo bytes throw IllegalArgumentException, and the PDF path fails below API
        // 30.
        val imagen = if (pdf) primeraPagina(datos)
            else BitmapFactory.decodeByteArray(datos, 0, datos.size)
                ?: throw IllegalArgumentException("No es una foto que se pueda abrir.")
        val opciones = if (chino) ChineseTextRecognizerOptions.Builder().build()
            else TextRecognizerOptions.DEFAULT_OPTIONS
        val lector = TextRecognition.getClient(opciones)
        try {
            // Blocks the calling thread for up to 60 seconds; if it times out, Tasks.await throws,
            // and the finally block still frees the recognizer and bitmap.
            val texto = Tasks.await(
                lector.process(InputImage.fromBitmap(imagen, 0)), 60, TimeUnit.SECONDS
            )
            // Dividing by the image size turns pixels into fractions, e.g. a box with left 150 in
            // a 600-wide image gives x 0.25.
            val anchura = imagen.width.toDouble()
            val altura = imagen.height.toDouble()
            val lineas = JSONArray()
            val idiomas = mutableMapOf<String, Int>()
            for (bloque in texto.textBlocks) {
                // Blank and "und" languages are skipped, and the rest are cut to two letters, so
                // "zh-Hans" counts as "zh".
                bloque.recognizedLanguage
                    .takeUnless { it.isBlank() || it == "und" }
                    ?.take(2)?.let { idiomas.merge(it, 1, Int::plus) }
                for (linea in bloque.lines) {
                    // Lines without a bounding box are left out of the output.
                    val caja = linea.boundingBox ?: continue
                    lineas.put(JSONObject()
                        .put("texto", linea.text)
                        .put("x", caja.left / anchura)
                        .put("y", caja.top / altura)
                        .put("ancho", caja.width() / anchura)
                        .put("alto", caja.height() / altura))
                }
            }
            // idioma is JSON null when no block had a usable language; on a tie, the language seen
            // first wins.
            return JSONObject()
                .put("lineas", lineas)
                .put("idioma", idiomas.maxByOrNull { it.value }?.key ?: JSONObject.NULL)
                .toString()
        } finally {
            lector.close()
            // The bitmap is recycled here, so nothing may keep using it after leer returns.
            imagen.recycle()
        }
    }

    private fun primeraPagina(pdf: ByteArray): Bitmap {
        /* memfd_create exige API 30, y PdfRenderer necesita un descriptor
           de fichero de verdad. */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            error("En este Android los PDF no se leen: usa una foto.")
        val mem = Os.memfd_create("grabador-pdf", 0)
        // The duplicate is owned by the ParcelFileDescriptor, which lets the raw memfd be closed
        // straight away.
        val pfd = ParcelFileDescriptor.dup(mem)
        Os.close(mem)
        return pfd.use { pfd ->
            FileOutputStream(pfd.fileDescriptor).write(pdf)
            // Rewinds after writing so PdfRenderer reads the file from byte 0.
            Os.lseek(pfd.fileDescriptor, 0, OsConstants.SEEK_SET)
            // Page sizes are in points, so scaling by 200/72 makes a 612-point-wide page about
            // 1700 pixels wide.
            PdfRenderer(pfd).use { renderer ->
                renderer.openPage(0).use { pagina ->
                    val escala = 200.0 / 72.0  // unos 200 ppp
                    /* Fondo blanco: sin esto el render sale sobre
                       transparente. */
                    val mapa = Bitmap.createBitmap(
                        (pagina.width * escala).toInt(),
                        (pagina.height * escala).toInt(),
                        Bitmap.Config.ARGB_8888
                    ).apply { eraseColor(android.graphics.Color.WHITE) }
                    pagina.render(mapa, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // The bitmap outlives the page and renderer; leer recycles it later.
                    mapa
                }
            }
        }
    }
}
