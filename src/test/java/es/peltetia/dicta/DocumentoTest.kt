/*
 * Builds its inputs in memory, PDFs with PDFBox and a PNG with AWT, and checks the JSON from
 * PdfVisor.paginas and Ocr.leer. PdfVisor gives the page count and base64 JPEGs of the first pages
 * scaled to a width. Ocr gives text lines with their boxes as fractions of the image, and for a
 * PDF the test expects only the first page's text. Ocr is run through enFondo, on a thread of its
 * own, and its failures reach the test wrapped by Future.get.
 */
package es.peltetia.dicta

import android.graphics.BitmapFactory
import android.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException
import javax.imageio.ImageIO

/** Jobs 14-15: text from a photo or a PDF, and PDF pages. */
@RunWith(RobolectricTestRunner::class)
class DocumentoTest {
    /** A PDF of letter pages, each with its lines of text. */
    private fun pdf(vararg paginas: List<String>): ByteArray = PDDocument().use { doc ->
        for (lineas in paginas) {
            // A letter page is 612 by 792 points.
            val pagina = PDPage(PDRectangle.LETTER).also(doc::addPage)
            PDPageContentStream(doc, pagina).use { c ->
                c.beginText()
                c.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 28f)
                // Text starts 72 points from the left and 700 from the bottom, and each line moves
                // 48 points down.
                c.newLineAtOffset(72f, 700f)
                lineas.forEach { c.showText(it); c.newLineAtOffset(0f, -48f) }
                c.endText()
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun lasPaginasDelPdfSalenEnJpegProporcionales() {
        val doc = pdf(listOf("Uno"), listOf("Dos"), listOf("Tres"))
        // Width 300, and at most 2 of the 3 pages.
        val json = JSONObject(PdfVisor.paginas(doc, 300, 2))
        assertEquals(3, json.getInt("total"))
        val paginas = json.getJSONArray("paginas")
        assertEquals(2, paginas.length())
        val jpeg = Base64.decode(paginas.getString(1), Base64.DEFAULT)
        // FF D8 opens every JPEG stream.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val mapa = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The height keeps the page's proportion: 300 × 792 / 612 ≈ 388.2, which gives 388.
        assertEquals(300 to 388, mapa.width to mapa.height)
        // Rendered: white page with dark text somewhere.
        assertTrue((0 until mapa.height step 2).any { y -> (0 until mapa.width).any { x -> mapa.getPixel(x, y) and 0xFF < 100 } })
        // Asking for 0 pages gives an empty list, but the total still counts 3.
        val nada = JSONObject(PdfVisor.paginas(doc, 300, 0))
        assertEquals(0 to 3, nada.getJSONArray("paginas").length() to nada.getInt("total"))
    }

    private fun lineas(json: String) = JSONObject(json).getJSONArray("lineas").let { l -> List(l.length()) { l.getJSONObject(it) } }

    @Test
    fun elTextoDeUnaFotoODeUnPdfSaleConSusCajas() {
        val foto = BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB)
        foto.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, 900, 300)
            color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            // Baselines at y = 100 and y = 220 on a 300-pixel-high image, with 48-point glyphs.
            drawString("Hola mundo", 60, 100); drawString("Segunda linea", 60, 220); dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(foto, "png", it) }.toByteArray()
        val resultado = enFondo { Ocr.leer(png, false, false) }
        val deFoto = lineas(resultado)
        assertEquals(listOf("Hola mundo", "Segunda linea"), deFoto.map { it.getString("texto") })
        val (x, y) = deFoto[1].getDouble("x") to deFoto[1].getDouble("y")
        // Fractions of the image: x ≈ 60/900 ≈ 0.067, and the second line lies between about
        // 172/300 ≈ 0.57 and 220/300 ≈ 0.73.
        assertTrue("$x $y", x in 0.04..0.1 && y in 0.55..0.7 && deFoto[1].getDouble("ancho") in 0.3..0.8)
        assertTrue(JSONObject(resultado).isNull("idioma"))

        // The second argument marks the bytes as a PDF; only the first page's line comes back.
        val dePdf = lineas(enFondo { Ocr.leer(pdf(listOf("Primera pagina"), listOf("Otra")), true, false) })
        assertEquals(listOf("Primera pagina"), dePdf.map { it.getString("texto") })

        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The failure is wrapped in an ExecutionException by Future.get in enFondo; Ocr's message
        // is in its cause.
        val error = assertThrows(ExecutionException::class.java) { enFondo { Ocr.leer(ByteArray(10), false, false) } }
        assertEquals("No es una foto que se pueda abrir.", error.cause!!.message)
    }
}
