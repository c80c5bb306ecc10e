/*
 * Drives CocheServicio through a media3 MediaBrowser under Robolectric, the way a car would. Each
 * test first calls conectar, which writes three notes into the app's Dicta folder (note 1 with a
 * recording, notes 2 and 3 with text), stores the key in AlmacenSeguro and binds the browser to
 * the service object built for the test. The browser's futures complete only while the main looper
 * is idled, which listo does. The first test checks browsing, paging, item lookup and the warning
 * rows; the second checks the play queue and how playback moves from recorded voice to spoken text
 * to the end.
 */
package es.peltetia.dicta

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.host.AndroidKeyStore
import java.io.File
import java.time.Duration

/** Jobs 16-17: the car browses the notes and plays them, through a MediaBrowser bound to CocheServicio. */
@RunWith(RobolectricTestRunner::class)
class CocheTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The service is created but not bound; conectar hands its binder to the browser, and soltar
     * destroys it.
     */
    private val servicio = Robolectric.buildService(CocheServicio::class.java).create()
    /**
     * Set only by conectar, so a test that skips conectar fails in soltar on the uninitialised
     * property.
     */
    private lateinit var coche: MediaBrowser

    /**
     * media3 posts its results to the main looper, which Robolectric keeps paused, so the future
     * completes only while the looper is idled here; a result that never comes keeps this loop
     * spinning.
     */
    private fun <T> ListenableFuture<T>.listo(): T {
        while (!isDone) shadowOf(Looper.getMainLooper()).idle()
        return get()
    }

    private fun conectar() {
        AndroidKeyStore.instalar()
        val datos = File(app.dataDir, "Dicta").apply { mkdirs() }
        File(datos, "llave").writeText("k1")
        // Only note 1 has conAudio true; its recording is 1.wav, and the other notes' text is in
        // <id>.txt.
        File(datos, "notas.json").writeText("""[{"id":"1","titulo":"Compra","fecha":"lunes","conAudio":true},
            {"id":"2","titulo":"Idea","fecha":"martes","conAudio":false},{"id":"3","titulo":"Fin","fecha":"hoy","conAudio":false}]""")
        File(datos, "1.wav").writeBytes(ByteArray(64) { 1 })
        File(datos, "2.txt").writeText("texto dos")
        File(datos, "3.txt").writeText("texto tres")
        // The test expects this entry to match the "llave" file; later the entry is changed or
        // deleted to bring up the warning rows.
        AlmacenSeguro.guardar(app, "coche.llave", "k1".toByteArray())
        val cn = ComponentName(app, CocheServicio::class.java)
        // From here, binding to cn returns this service's session binder, so the browser talks to
        // the object built above.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, servicio.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        coche = MediaBrowser.Builder(app, SessionToken(app, cn)).buildAsync().listo()
    }

    @After
    fun soltar() {
        coche.release()
        servicio.destroy()
    }

    /**
     * Titles of one page of the root's children, with `tamano` items per page.
     */
    private fun hijos(pagina: Int = 0, tamano: Int = 10) =
        coche.getChildren(CocheServicio.RAIZ, pagina, tamano, null).listo().value!!.map { it.mediaMetadata.title.toString() }

    @Test
    fun elCocheVeLasNotasOUnAviso() {
        conectar()
        assertEquals("Mis notas", coche.getLibraryRoot(null).listo().value!!.mediaMetadata.title)
        val lista = coche.getChildren(CocheServicio.RAIZ, 0, 10, null).listo().value!!
        // The subtitle is the note's date, then "tu voz" for a note with audio or "leída en voz
        // alta" for a text note.
        assertEquals(listOf("lunes · tu voz", "martes · leída en voz alta"), lista.take(2).map { it.mediaMetadata.subtitle.toString() })
        // Page 1 of size 2 starts at offset 2: page 0 gives [Compra, Idea], drop(1) leaves [Idea],
        // and page 1 adds [Fin].
        assertEquals(listOf("Idea", "Fin"), hijos(1, 2).let { hijos(0, 2).drop(1) + it })
        // Page 5 of size 2 starts at offset 10, past the three notes, and gives an empty list
        // rather than an error.
        assertEquals(emptyList<String>(), hijos(5, 2))
        assertEquals(0, coche.getChildren("nota:1", 0, 10, null).listo().value!!.size)
        assertEquals("Compra", coche.getItem("nota:1").listo().value!!.mediaMetadata.title)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, coche.getItem("nota:9").listo().resultCode)
        // Play with nothing queued resumes with the notes alone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // MediaInfo(1000, 0) gives each recording a duration of 1000 ms with no preparation delay.
        coche.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("nota:1", "nota:2", "nota:3"), List(coche.mediaItemCount) { coche.getMediaItemAt(it).mediaId })
        assertEquals(Player.STATE_READY to true, coche.playbackState to coche.isPlaying)

        AlmacenSeguro.guardar(app, "coche.llave", "otra".toByteArray())
        assertEquals(listOf("No se pueden abrir tus notas. Abre Grabador en el móvil."), hijos())
        AlmacenSeguro.borrar(app, "coche.llave")
        // With no key stored, the car shows the empty-list row, not the cannot-open row.
        assertEquals(listOf("Todavía no tienes notas."), hijos())
        AlmacenSeguro.guardar(app, "coche.bloqueo", "1234".toByteArray())
        // A stored lock entry brings up the locked row; it is then deleted.
        assertEquals(listOf("Grabador está bloqueado. Ábrelo en el móvil."), hijos())
        AlmacenSeguro.borrar(app, "coche.bloqueo")
    }

    @Test
    fun elCocheReproduceLasNotasUnaTrasOtra() {
        conectar()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Only notes are added, as the session knows them.
        coche.setMediaItems(listOf("nota:1", "aviso", "nota:2", "nota:x", "nota:3").map { MediaItem.Builder().setMediaId(it).build() })
        coche.prepare()
        coche.play()
        shadowOf(Looper.getMainLooper()).idle()
        // Of the five ids, "aviso" and the unknown "nota:x" are dropped, which leaves 3 items.
        assertEquals(3, coche.mediaItemCount)
        assertEquals("Compra" to Player.STATE_READY, coche.mediaMetadata.title to coche.playbackState)
        // Paused and resumed, the recorded voice plays to its end; then the next note is spoken.
        coche.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(coche.isPlaying)
        coche.play()
        // Two seconds runs past the 1000 ms recording, so note 2 comes next, and it has only text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The TTS engine speaks only after init succeeds, so init is completed here by hand.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("texto dos" to 1, shadowOf(tts).lastSpokenText to coche.currentMediaItemIndex)

        coche.pause()
        shadowOf(Looper.getMainLooper()).idle()
        // Skipping while paused, then playing, speaks note 3's text.
        coche.seekToNextMediaItem()
        coche.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("texto tres" to 2, shadowOf(tts).lastSpokenText to coche.currentMediaItemIndex)
        // The last note's end ends the list.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Player.STATE_ENDED, coche.playbackState)
        // From the ended state, going back one item and stopping leaves index 1 in the idle state.
        coche.seekToPreviousMediaItem()
        coche.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1 to Player.STATE_IDLE, coche.currentMediaItemIndex to coche.playbackState)
    }
}
