package es.peltetia.dicta

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

/* Rasteriza las páginas de un PDF en el móvil y las devuelve en JPEG
   codificado en Base64. */
object PdfVisor {

    /* Como mucho `maximo` páginas; el total del documento va aparte. */
    @JvmStatic
    fun paginas(pdf: ByteArray, ancho: Int, maximo: Int): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            throw IllegalStateException("En este Android los PDF no se pueden ver.")
        val mem = Os.memfd_create("grabador-pdf-ver", 0)
        val pfd = ParcelFileDescriptor.dup(mem)
        Os.close(mem)
        return pfd.use { pfd ->
            FileOutputStream(pfd.fileDescriptor).write(pdf)
            Os.lseek(pfd.fileDescriptor, 0, OsConstants.SEEK_SET)
            PdfRenderer(pfd).use { r ->
                val salida = JSONArray()
                // A zero or negative maximo yields no pages; total still reports the whole
                // document.
                val total = minOf(r.pageCount, maximo)
                for (i in 0 until total) salida.put(pagina(r, i, ancho))
                JSONObject()
                    .put("paginas", salida)
                    .put("total", r.pageCount)
                    .toString()
            }
        }
    }

    /**
     * Needs ancho of at least 1. Long avoids overflow; width is floored at 1. A 612x792 page at
     * ancho 800 gives alto 1035, capped at 4×ancho.
     */
    private fun pagina(r: PdfRenderer, i: Int, ancho: Int): String =
        r.openPage(i).use { p ->
            //  Alto proporcional al ancho pedido.
            val alto = (p.height.toLong() * ancho / maxOf(p.width, 1))
                .toInt().coerceIn(1, ancho * 4)
            val mapa = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
            // The bitmap is recycled even if render or compress throws.
            try {
                /* Fondo blanco: sin esto el render sale sobre transparente
                   y el documento se ve negro. */
                mapa.eraseColor(android.graphics.Color.WHITE)
                p.render(mapa, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val bytes = ByteArrayOutputStream()
                mapa.compress(Bitmap.CompressFormat.JPEG, 85, bytes)
                // NO_WRAP keeps the string free of line breaks inside the JSON.
                Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            } finally { mapa.recycle() }
        }
}
