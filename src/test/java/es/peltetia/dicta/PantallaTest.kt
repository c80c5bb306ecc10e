/*
 * Robolectric tests that start MainActivity and check, through Robolectric shadows, what it hands
 * on: the web view it shows and that view's id across recreation, page messages and app requests
 * that reach the core, files shared by intents, and permission requests answered while another
 * thread waits. Calls into the core are checked through Registro, a log of strings read from a
 * point on. Taking Registro.marca() before a step keeps earlier entries out of the comparison. The
 * permission tests run the asking call through aparte, which returns a Future, and pump the main
 * looper until the activity holds a pending request.
 */
package es.peltetia.dicta

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 1-4 and 6: main screen, page messages, page requests, shared files, permission answers. */
@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity with the given intent and runs setup(), which takes it through create,
     * start and resume. The default intent carries no extras, so the activity has to pick a web
     * view id itself.
     */
    private fun lanzar(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun laPantallaMuestraLaPaginaYConservaElIdAlRecrearse() {
        val controlador = lanzar()
        val actividad = controlador.get()
        // The web view is the first child of the activity's content view.
        val web = actividad.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(web is RustWebView && web.webViewClient is RustWebViewClient)
        assertSame(actividad, MainActivity.actual.get())
        assertEquals("http://tauri.localhost/", shadowOf(actividad.webView).lastLoadedUrl)
        val id = actividad.webView.id
        // recreate() destroys the activity and builds a new one, and the new activity's web view
        // must have the same id as the old one.
        assertEquals(id, controlador.recreate().get().webView.id)
        // Both hooks reached the core once for the whole process, in order.
        val hooks = Registro.desde(0).filter { it.startsWith("onFirstActivityCreate") }
        // The log is read from its start, not from a mark, because the hooks run on the first
        // launch; the recreation above must add no further entry.
        assertEquals(listOf("onFirstActivityCreate", "onFirstActivityCreateWry"), hooks)
        // An id handed in by the launching intent is kept.
        val conId = Intent(app, MainActivity::class.java).putExtra("__wryActivityId", 4242)
        assertEquals(4242, lanzar(conId).get().webView.id)
    }

    @Test
    fun losMensajesDeLaPaginaLleganAlNucleoConLaUrlActual() {
        val web = lanzar().get().webView
        // The object that the activity registered on the web view under the name "ipc".
        val ipc = shadowOf(web).getJavascriptInterface("ipc") as Ipc
        val marca = Registro.marca()
        // Each message must carry the URL of the latest onPageStarted. The null message below
        // leaves no entry, since the expected log holds only two.
        web.webViewClient.onPageStarted(web, "http://tauri.localhost/notas", null)
        ipc.postMessage("hola")
        ipc.postMessage(null)
        web.webViewClient.onPageStarted(web, "http://tauri.localhost/ajustes", null)
        ipc.postMessage("{\"a\":1}")
        assertEquals(
            listOf("ipc ${web.id} http://tauri.localhost/notas hola", "ipc ${web.id} http://tauri.localhost/ajustes {\"a\":1}"),
            Registro.desde(marca),
        )
    }

    @Test
    fun lasPeticionesDeLaAppLasAtiendeElNucleoConRangos() {
        // The file goes into the folder named by DICTA_WEB, and the requests below read it as the
        // app's /prueba.txt.
        File(System.getenv("DICTA_WEB"), "prueba.txt").writeText("0123456789")
        val web = lanzar().get().webView
        val cliente = web.webViewClient
        fun pedir(ruta: String, rango: String? = null) =
            cliente.shouldInterceptRequest(web, peticion(ruta, rango?.let { mapOf("Range" to it) } ?: emptyMap()))

        // The web view skips the range's start itself, then reads the range.
        val parcial = pedir("http://tauri.localhost/prueba.txt", "bytes=4-")!!
        // Worked case: the file is 10 bytes and "bytes=4-" runs to the end, so the last byte is 9
        // and the header is "bytes 4-9/10". The stream still starts at byte 0, so skipping 4
        // leaves the six bytes "456789".
        assertEquals(206, parcial.statusCode)
        assertEquals("bytes 4-9/10", parcial.responseHeaders["Content-Range"])
        assertEquals(4L, parcial.data.skip(4))
        assertEquals("456789", String(parcial.data.readBytes()))

        // Two ranges are not one: the core sends the whole file, as it is.
        val entero = pedir("http://tauri.localhost/prueba.txt", "bytes=0-1,4-5")!!
        assertEquals(200, entero.statusCode)
        assertEquals("0123456789", String(entero.data.readBytes()))
        assertEquals("text/html", pedir("http://tauri.localhost/")!!.mimeType)
        // A missing file still gives a response, with status 404, rather than null.
        assertEquals(404, pedir("http://tauri.localhost/no-hay.txt")!!.statusCode)
        // Other origins are not the app's.
        assertNull(pedir("https://otro.example/prueba.txt"))
        // This host only begins with tauri.localhost, so it must not count as the app's own
        // origin.
        assertNull(pedir("http://tauri.localhost.otro.example/prueba.txt"))
    }

    @Test
    fun losFicherosCompartidosLleganAlNucleo() {
        val marca = Registro.marca()
        val compartir = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://docs/nota.m4a"))
        // The activity is recreated after the launch, and only one "entregar" for nota.m4a may
        // follow, so recreation must not deliver the shared file a second time.
        val controlador = lanzar(compartir).recreate()
        controlador.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/otra.ogg")))
        // Of the three later intents, only the VIEW with a content URI is delivered. The https URI
        // and the SEND without a stream give nothing.
        controlador.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")))
        controlador.newIntent(Intent(Intent.ACTION_SEND))
        assertEquals(
            listOf("entregar content://docs/nota.m4a", "entregar content://docs/otra.ogg"),
            Registro.desde(marca).filter { it.startsWith("entregar") },
        )
    }

    /**
     * Polls until the activity records a request. Idling the main looper runs whatever the waiting
     * thread posted, and the sleep gives that thread time to post. There is no time limit, so a
     * request that never comes hangs the test.
     */
    private fun esperarPeticion(actividad: MainActivity): org.robolectric.shadows.ShadowActivity.PermissionsRequest {
        while (shadowOf(actividad).lastRequestedPermission == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return shadowOf(actividad).lastRequestedPermission
    }

    @Test
    fun losPermisosSePidenALaActividadYVuelveLaRespuesta() {
        val actividad = lanzar().get()
        val audio = Manifest.permission.RECORD_AUDIO
        // asegurar runs off the main thread and blocks there until an answer arrives, so the test
        // answers it from this thread.
        val respuesta = aparte { Permisos.asegurar(app, audio) }
        val pedido = esperarPeticion(actividad)
        assertEquals(listOf(audio), pedido.requestedPermissions.toList())
        // An answer to another request releases nothing.
        actividad.onRequestPermissionsResult(pedido.requestCode + 1, arrayOf(audio), intArrayOf(0))
        // The pause gives a wrongly released wait time to finish before isDone is checked.
        Thread.sleep(50)
        assertFalse(respuesta.isDone)
        // The shadow's grant state is set as well as the answer, so both say granted.
        shadowOf(app).grantPermissions(audio)
        actividad.onRequestPermissionsResult(pedido.requestCode, arrayOf(audio), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(respuesta.get())
        // Granted now: no dialog. On the main thread nothing is asked.
        assertTrue(Permisos.asegurar(app, audio))
        // Location was never granted, and on the main thread no request is made, so this gives
        // false.
        assertFalse(Permisos.asegurar(app, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun laUbicacionSoloCuentaSiSeConcedeLaFina() {
        val actividad = lanzar().get()
        val ubicacion = aparte { Permisos.asegurarUbicacion(app) }
        val pedido = esperarPeticion(actividad)
        // Both location permissions are asked together. The answer denies the first and grants the
        // second, and the shadow grants coarse location alone, so the result must be false.
        assertEquals(2, pedido.requestedPermissions.size)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertFalse(ubicacion.get())
    }
}
