/*
 * Stand-in for the device's PdfRenderer, which Robolectric lacks: a shadow of PdfRenderer and its
 * Page that hands on to Apache PDFBox. It reads the document from the descriptor it is given,
 * gives page sizes in points and renders a page over the whole bitmap. Registered for every
 * Robolectric run in robolectric.properties.
 */
package stubs.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.nio.ByteBuffer

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    private lateinit var documento: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Positional reads: the descriptor's offset may be anywhere.
        val canal = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteBuffer.allocate(canal.size().toInt())
        while (bytes.hasRemaining() && canal.read(bytes, bytes.position().toLong()) > 0) continue
        documento = Loader.loadPDF(bytes.array())
    }

    @Implementation
    fun getPageCount(): Int = documento.numberOfPages

    /**
     * Any number of pages may be open at once here. The platform's PdfRenderer throws when a page
     * is opened before the last one is closed.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until documento.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = documento.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var documento: PDDocument
        private var indice = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            documento = Shadow.extract<ShadowPdfRenderer>(renderer).documento
            indice = index
        }

        @Implementation
        fun getIndex(): Int = indice

        @Implementation
        fun getWidth(): Int = documento.getPage(indice).cropBox.width.toInt()

        @Implementation
        fun getHeight(): Int = documento.getPage(indice).cropBox.height.toInt()

        // The clip, transform and mode are ignored, and the page is always stretched over the
        // whole bitmap. The platform applies a given clip and transform.
        @Implementation
        fun render(destino: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val (w, h) = destino.width to destino.height
            val pagina = PDFRenderer(documento).renderImage(indice, w / getWidth().toFloat(), ImageType.RGB)
            val imagen = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            imagen.createGraphics().apply { drawImage(pagina, 0, 0, w, h, null); dispose() }
            destino.setPixels(imagen.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
        }

        @Implementation
        fun close() {}
    }
}
