/*
 * Exercises the device-facing helpers under Robolectric: the recording notification service and
 * its pause button, Huella's biometric confirmation with its four result codes, Sistema's share,
 * calendar, link and device-id calls, Ficheros over a content provider defined in the test, and
 * AlmacenSeguro's encrypted files. Calls that wait on the screen are run through enFondo, so the
 * main looper keeps turning while a background thread blocks. Registro.marca is taken before an
 * action, so only the core calls that the action caused are compared.
 */
package es.peltetia.dicta

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CalendarContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.host.AndroidKeyStore
import java.io.File
import java.lang.ref.WeakReference

/** Jobs 7-11: recording notification, biometrics, system integrations, files, secure store. */
@RunWith(RobolectricTestRunner::class)
class DispositivoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun laNotificacionDeGrabacionMuestraTextoYBotonQuePausa() {
        // poner starts the service with the text and button label; Robolectric keeps that intent
        // as nextStartedService.
        GrabacionServicio.poner(app, "Grabando 00:12", "Pausar")
        // Building the service with that intent and running its start command puts up the
        // foreground notification.
        val servicio = Robolectric.buildService(GrabacionServicio::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notificacion = shadowOf(servicio).lastForegroundNotification
        assertEquals("Grabando 00:12", shadowOf(notificacion).contentText)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notificacion.contentIntent).savedIntent.component!!.className)
        val boton = notificacion.actions.single()
        assertEquals("Pausar", boton.title)
        // The button starts the service with the pause action: the core toggles the pause.
        val marca = Registro.marca()
        // The button's pending intent is fed straight into onStartCommand: exactly one core call
        // results, and the text is left unchanged.
        servicio.onStartCommand(shadowOf(boton.actionIntent).savedIntent, 0, 2)
        assertEquals(listOf("alternarPausa"), Registro.desde(marca))
        assertEquals("Grabando 00:12", shadowOf(shadowOf(servicio).lastForegroundNotification).contentText)
        // Without its extras the service falls back to its own words.
        servicio.onStartCommand(Intent(app, GrabacionServicio::class.java), 0, 3)
        assertEquals("Grabando", shadowOf(shadowOf(servicio).lastForegroundNotification).contentText)
        // quitar stops the service, and Robolectric records the stop against GrabacionServicio.
        GrabacionServicio.quitar(app)
        assertEquals(GrabacionServicio::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Huella.confirmar blocks its background thread until the prompt is answered. The callback
     * runs on every looper pass, so hecho makes it answer only once, after a prompt has appeared.
     */
    private fun confirmar(dispositivo: () -> Unit): Int {
        var hecho = false
        return enFondo({ if (!hecho && ShadowBiometricPrompt.getCurrentPrompt() != null) { hecho = true; dispositivo() } }) {
            Huella.confirmar(app, "Abrir las notas")
        }
    }

    @Test
    fun laHuellaConfirmaEnLaActividadYDaLosCuatroCodigos() {
        // A live activity is needed for the prompt; the end of this test shows FALLO once
        // MainActivity.actual is cleared.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val biometria = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        biometria.setCanAuthenticate(false)
        assertFalse(Huella.disponible(app))
        // When the device cannot authenticate, confirmar returns SIN_BLOQUEO without showing a
        // prompt.
        assertEquals(Huella.SIN_BLOQUEO, enFondo { Huella.confirmar(app, "Abrir") })
        biometria.setCanAuthenticate(true)
        biometria.setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        assertTrue(Huella.disponible(app))
        assertEquals(Huella.CONFIRMADO, confirmar { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        // Error 10 maps to CANCELADO and error 7 to FALLO.
        assertEquals(Huella.CANCELADO, confirmar { ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "no") })
        assertEquals(Huella.FALLO, confirmar { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "bloqueo") })
        // On the main thread it cannot wait; with no activity there is nowhere to ask.
        assertEquals(Huella.FALLO, Huella.confirmar(app, "Abrir"))
        MainActivity.actual = WeakReference(null)
        assertEquals(Huella.FALLO, enFondo { Huella.confirmar(app, "Abrir") })
    }

    @Test
    fun elSistemaComparteAbreEnlacesYProponeEventos() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sharing opens a chooser that wraps a SEND intent carrying the subject and the text.
        assertTrue(enFondo { Sistema.compartirTexto(app, "Nota", "Hola") })
        val selector = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        val enviar = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Nota" to "Hola", enviar.getStringExtra(Intent.EXTRA_SUBJECT) to enviar.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(enFondo { Sistema.calendario(app, "Cita", 1_000L, false) })
        val evento = shadowOf(actividad).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, evento.data)
        // A timed event ends one hour after its start: 1_000 + 3_600_000 = 3_601_000 ms.
        assertEquals(3_601_000L, evento.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // An all-day event lasts a day: 1_000 + 86_400_000 = 86_401_000; this call succeeds on the
        // main thread.
        assertTrue(Sistema.calendario(app, "Día", 1_000L, true))
        assertEquals(86_401_000L, shadowOf(actividad).nextStartedActivity.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))

        // Only https, and only when something opens it.
        shadowOf(app).checkActivities(true)
        assertFalse(Sistema.abrirEnlace(app, "http://example.com"))
        assertFalse(Sistema.abrirEnlace(app, "https://example.com"))
        // Registers a browsable https handler, so the same link now opens.
        val navegador = android.content.ComponentName("org.navegador", "org.navegador.Ver")
        shadowOf(app.packageManager).addActivityIfNotPresent(navegador)
        shadowOf(app.packageManager).addIntentFilterForActivity(navegador, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        assertTrue(enFondo { Sistema.abrirEnlace(app, "https://example.com") })
        assertEquals(Uri.parse("https://example.com"), shadowOf(actividad).nextStartedActivity.data)

        // idAparato returns the ANDROID_ID setting unchanged.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", Sistema.idAparato(app))
    }

    /** The device's documents provider: files of a folder, with optional names and types. */
    class Documentos : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(carpeta, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            nombres[uri.lastPathSegment]?.let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(it)) } }
        override fun getType(uri: Uri) = tipos[uri.lastPathSegment]
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        companion object {
            val carpeta: File = kotlin.io.path.createTempDirectory("docs").toFile()
            val nombres = mutableMapOf<String, String>()
            val tipos = mutableMapOf<String, String>()
        }
    }

    @Test
    fun losFicherosSeLeenCopianEscribenYNombran() {
        Robolectric.setupContentProvider(Documentos::class.java, "docs")
        File(Documentos.carpeta, "a").writeText("0123456789")
        val a = "content://docs/a"
        assertEquals("0123456789", String(Ficheros.leer(app, a)))
        // A file URI to the same file reads the same bytes.
        assertEquals("0123456789", String(Ficheros.leer(app, Uri.fromFile(File(Documentos.carpeta, "a")).toString())))
        // The limit is inclusive: 10 bytes pass with a limit of 10, and with a limit of 9 the
        // result is null.
        assertEquals(10, Ficheros.leerHasta(app, a, 10)!!.size)
        assertNull(Ficheros.leerHasta(app, a, 9))
        val copia = File(Ficheros.copiarALaCache(app, a, 10)!!)
        assertEquals("0123456789", copia.readText())
        copia.delete()
        assertNull(Ficheros.copiarALaCache(app, a, 9))
        // The over-limit copy leaves nothing behind in cache/elegidos.
        assertEquals(0, File(app.cacheDir, "elegidos").list()!!.size)
        // Writing replaces the whole file: the ten digits become "corto".
        Ficheros.escribir(app, a, "corto".toByteArray())
        assertEquals("corto", File(Documentos.carpeta, "a").readText())
        // Reading refuses http URIs and bare paths, and writing refuses file URIs too, though
        // reading accepts them.
        for (mal in listOf("http://x/a", "/tmp/a")) {
            assertThrows(IllegalArgumentException::class.java) { Ficheros.leer(app, mal) }
        }
        assertThrows(IllegalArgumentException::class.java) { Ficheros.escribir(app, "file:///tmp/a", byteArrayOf()) }

        // A provider display name is used as given. Otherwise the segment gets an extension taken
        // from its type and appended even after a trailing dot ("n..ogg"), and with neither name
        // nor type the bare segment is returned. The mp3 mapping is added to the MimeTypeMap
        // singleton for this test.
        Documentos.nombres["b"] = "Mi nota.m4a"
        Documentos.tipos += mapOf("c" to "audio/opus", "d" to "application/ogg", "e" to "audio/mpeg", "n." to "audio/ogg")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
        assertEquals(
            listOf("Mi nota.m4a", "c.opus", "d.ogg", "e.mp3", "n..ogg", "sin"),
            listOf("b", "c", "d", "e", "n.", "sin").map { Ficheros.nombre(app, "content://docs/$it") },
        )
    }

    @Test
    fun elAlmacenSeguroGuardaCifradoYRechazaLoAlterado() {
        AndroidKeyStore.instalar()
        AlmacenSeguro.guardar(app, "uno", "secreto 1".toByteArray())
        // A name containing a slash is stored and read back like any other.
        AlmacenSeguro.guardar(app, "dos/otro", "secreto 2".toByteArray())
        assertEquals("secreto 1", String(AlmacenSeguro.leer(app, "uno")!!))
        assertEquals("secreto 2", String(AlmacenSeguro.leer(app, "dos/otro")!!))
        assertNull(AlmacenSeguro.leer(app, "nunca"))
        val carpeta = File(app.filesDir, "llavero")
        val ficheros = carpeta.listFiles()!!
        // Latin-1 maps each byte to one char, so this checks the raw bytes for the plaintext.
        assertFalse(ficheros.any { f -> f.readBytes().toString(Charsets.ISO_8859_1).contains("secreto") })

        AlmacenSeguro.guardar(app, "tres", "x".toByteArray())
        // Each entry has its own file, so the new one is the file missing from the earlier
        // listing.
        val tres = carpeta.listFiles()!!.single { it !in ficheros }
        val bueno = tres.readBytes()
        // Another name's entry, a changed byte, a wrong version: refused.
        ficheros.first().copyTo(tres, overwrite = true)
        assertThrows(javax.crypto.AEADBadTagException::class.java) { AlmacenSeguro.leer(app, "tres") }
        tres.writeBytes(bueno.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(javax.crypto.AEADBadTagException::class.java) { AlmacenSeguro.leer(app, "tres") }
        tres.writeBytes(bueno.copyOf().also { it[0] = 2 })
        assertThrows(IllegalArgumentException::class.java) { AlmacenSeguro.leer(app, "tres") }
        // The original bytes read back again after each refused change.
        tres.writeBytes(bueno)
        assertArrayEquals("x".toByteArray(), AlmacenSeguro.leer(app, "tres"))

        // borrar returns true when it removes an entry and false when there is none.
        assertTrue(AlmacenSeguro.borrar(app, "tres"))
        assertNull(AlmacenSeguro.leer(app, "tres"))
        assertFalse(AlmacenSeguro.borrar(app, "tres"))
    }
}
