/*
 * The app's start under Robolectric, its host here (README): launches MainActivity with the
 * intent given as -Dintent="ACTION [URI]" (SEND puts the URI in EXTRA_STREAM, others in the
 * data), then prints what the screen holds and each call that reached the core.
 */
package es.peltetia.dicta

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import app.tauri.deep_link.DeepLinkPlugin
import app.tauri.plugin.Invoke
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val antes = Registro.marca()
        val intento = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("intent")?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+"), 2)?.let {
            intento.action = it[0].let { a -> if ('.' in a) a else "android.intent.action.$a" }
            val uri = it.getOrNull(1)?.let(Uri::parse)
            if (intento.action == Intent.ACTION_SEND) intento.putExtra(Intent.EXTRA_STREAM, uri) else intento.data = uri
        }
        val actividad = Robolectric.buildActivity(MainActivity::class.java, intento).setup().get()
        val web = actividad.webView
        val url = shadowOf(web).lastLoadedUrl
        val pagina = web.webViewClient.shouldInterceptRequest(web, peticion(url))
        val enlace = Invoke().also { DeepLinkPlugin.instance?.getCurrent(it) }.result?.optString("url")
        println("Pantalla: ${actividad.javaClass.simpleName} (intent ${intento.action ?: "-"} ${intento.data ?: ""})")
        println("  ${web.javaClass.simpleName} id=${web.id} cargando $url")
        val texto = pagina?.data?.bufferedReader()?.readText()?.replace(Regex("<[^>]*>"), " ")
        println("  página ${pagina?.statusCode} ${pagina?.mimeType}: ${texto?.replace(Regex("\\s+"), " ")?.trim()}")
        println("  enlace actual: ${enlace?.ifEmpty { null } ?: "ninguno"}")
        println("Llamadas al núcleo:")
        Registro.desde(antes).forEach { println("  $it") }
    }
}

/** The calls that reached the core, as the dicta_lib stand-in records them. */
object Registro {
    private val fichero = File(System.getenv("DICTA_REGISTRO"))

    fun marca() = if (fichero.exists()) fichero.readLines().size else 0

    fun desde(marca: Int) = if (fichero.exists()) fichero.readLines().drop(marca) else emptyList()
}

/** A GET of `url` from the main frame, as the web view asks it. */
fun peticion(url: String, cabeceras: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = cabeceras
}
