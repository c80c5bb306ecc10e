/*
 * Launches MainActivity with VIEW intents, so that it loads DeepLinkPlugin with the app's shipped
 * filters. The plugin's current link is read through getCurrent, and the links it emits are
 * collected from a channel registered with setEventHandler. The launch link only becomes current,
 * because the handler is registered afterwards; later intents are both emitted and made current.
 * The last test swaps the plugin's private config by reflection to check the scheme, host and path
 * rules one at a time.
 */
package es.peltetia.dicta

import android.content.Intent
import android.net.Uri
import app.tauri.deep_link.DeepLinkPlugin
import app.tauri.deep_link.LinkFilter
import app.tauri.deep_link.PluginConfig
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 5: deep links through the Tauri plugin, loaded by MainActivity with the shipped settings. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun ver(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)

    /**
     * The resolved object may lack "url"; opt then returns null, which is cast to a null String.
     */
    private fun actual(): String? = Invoke().also { DeepLinkPlugin.instance!!.getCurrent(it) }.result!!.opt("url") as String?

    private val recibidos = mutableListOf<String>()

    private fun escuchar() {
        // The handler argument refers to channel 7, the same id as the Channel given to Invoke,
        // whose callback appends each emitted url.
        val args = JSObject().apply { put("handler", "__CHANNEL__:7") }
        val invoke = Invoke(args, Channel(7) { recibidos += it.getString("url") })
        DeepLinkPlugin.instance!!.setEventHandler(invoke)
        assertTrue(invoke.resolved)
    }

    @Test
    fun losEnlacesQuePasanLosFiltrosLlegan() {
        val controlador = Robolectric.buildActivity(MainActivity::class.java, ver("dicta://nota/7")).setup()
        assertEquals("dicta://nota/7", actual())
        escuchar()
        controlador.newIntent(ver("https://dicta.peltetia.es/nota/8"))
        controlador.newIntent(ver("https://dicta.peltetia.es/otra/9"))
        controlador.newIntent(ver("https://dicta.peltetia.es/compartir/abc"))
        // The /otra/ path on the same host is not emitted, so the shipped filters admit /nota/ and
        // /compartir/ there but not /otra/.
        assertEquals(listOf("https://dicta.peltetia.es/nota/8", "https://dicta.peltetia.es/compartir/abc"), recibidos)
        assertEquals("https://dicta.peltetia.es/compartir/abc", actual())
    }

    @Test
    fun unLanzamientoSinEnlaceNoDaUrl() {
        Robolectric.buildActivity(MainActivity::class.java, ver("https://otro.example/nota/1")).setup()
        // A launch link from a host outside the filters leaves no current url.
        assertEquals(null, actual())
    }

    @Test
    fun reglasDeLosFiltros() {
        val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        val plugin = DeepLinkPlugin.instance!!
        // The config is replaced after load, so the new filters apply only to the intents that
        // follow.
        DeepLinkPlugin::class.java.getDeclaredField("config").apply { isAccessible = true }.set(
            plugin,
            PluginConfig(listOf(
                LinkFilter(scheme = listOf("HTTPS"), host = "a.example", path = listOf("/exacta")),
                LinkFilter(scheme = listOf("app"), pathSuffix = listOf(".txt"), pathPattern = listOf("/x\\")),
                LinkFilter(scheme = listOf("https"), host = "b.example", pathPattern = listOf("/n/.*/fin")),
            )),
        )
        escuchar()
        // "HTTPS" and "A.example" still match, so the scheme and host are compared without regard
        // to case.
        val pasan = listOf(
            "https://A.example/exacta", "app://algo/nota.txt", "https://b.example/n/1/fin",
        )
        // These fail on scheme, host, an exact path with extra segments, a pattern mismatch, or a
        // missing scheme.
        val no = listOf(
            "http://a.example/exacta", "https://c.example/exacta", "https://a.example/exacta/mas",
            "app://algo/x", "https://b.example/n/1/otra", "/exacta", "a.example/exacta",
        )
        (no + pasan).forEach { controlador.newIntent(ver(it)) }
        // A SEND carrying a URI that would pass is not emitted: only VIEW intents count, and
        // recibidos holds just the passing links, in order.
        controlador.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("app://algo/nota.txt")))
        assertEquals(pasan, recibidos)
    }
}
