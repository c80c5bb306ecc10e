package es.peltetia.dicta

import android.media.MediaFormat
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** Jobs 12-13: sound to 16 kHz through the device's decoders, and the phone's voice. */
@RunWith(RobolectricTestRunner::class)
class SonidoTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A PCM track of `hz` and `muestras` (frames of channels) at `fuente`, decoded as it is. */
    private fun pista(fuente: DataSource, hz: Int, muestras: List<ShortArray>) {
        val pcm = ByteBuffer.allocate(muestras.size * muestras[0].size * 2).order(ByteOrder.nativeOrder())
        muestras.forEach { it.forEach(pcm::putShort) }
        ShadowMediaExtractor.addTrack(fuente, MediaFormat.createAudioFormat("audio/raw", hz, muestras[0].size), pcm.array())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(65536, 65536) { i, o -> o.put(i) })
    }

    private fun muestras(b: ByteBuffer) = ShortArray(b.remaining() / 2) { b.getShort(it * 2) }.toList()

    @Test
    fun elSonidoLlegaEnMono16kPorTrozos() {
        // 48 kHz stereo: one frame in three, channels averaged.
        pista(DataSource.toDataSource("/musica.pcm"), 48000, List(9) { shortArrayOf((it * 100).toShort(), 1000) })
        val trozos = Audio.aTexto16k(app, "/musica.pcm", 100)
        assertEquals(listOf<Short>(600, 750, 900), muestras(trozos.single()))
        assertEquals(ByteOrder.LITTLE_ENDIAN, trozos[0].order())
        // 1 s at 8 kHz: each frame twice, in order.
        pista(DataSource.toDataSource("/llamada.pcm"), 8000, List(8000) { shortArrayOf(it.toShort()) })
        val llamada = muestras(Audio.aTexto16k(app, "/llamada.pcm", 20000).single())
        assertEquals(16000 to true, llamada.size to llamada.withIndex().all { it.value == (it.index / 2).toShort() })

        // From a content URI: 1 MiB chunks, the last one partial; past `tope` it is too long.
        val uri = Uri.parse("content://docs/largo.pcm")
        pista(DataSource.toDataSource(app, uri), 16000, List(524288 + 10) { shortArrayOf(7) })
        val largos = Audio.aTexto16k(app, uri.toString(), 600000)
        assertEquals(listOf(1 shl 20, 20), largos.map { it.remaining() })
        assertEquals(7.toShort(), largos[1].getShort(18))
        assertThrows(Audio.DemasiadoLargo::class.java) { Audio.aTexto16k(app, uri.toString(), 524288) }

        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video"), MediaFormat.createVideoFormat("video/avc", 8, 8), ByteArray(8))
        assertThrows(IllegalArgumentException::class.java) { Audio.aTexto16k(app, "/video", 100) }
    }

    private fun arrancar(estado: Int) = {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }
            ?.takeIf { !it.isShutdown }?.onInitListener?.onInit(estado)
        Unit
    }

    /** `decir` on the core's thread while `mientras` plays the user; the main looper stays still until then. */
    private fun decirY(texto: String, mientras: () -> Unit): java.util.concurrent.Future<Int> {
        val futuro = aparte { VozMovil.decir(app, texto, null, null, 1f) }
        while (ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } != texto) Thread.sleep(5)
        mientras()
        return futuro
    }

    @Test
    fun laVozDelMovilHablaParaPausaYDiceSusVoces() {
        assertEquals(-1, enFondo(arrancar(TextToSpeech.ERROR)) { VozMovil.decir(app, "hola", null, null, 1f) })
        ShadowTextToSpeech.addVoice(Voice("es-ES-b", Locale("es", "ES"), 400, 200, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-US-a", Locale.US, 400, 200, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("red", Locale.US, 400, 200, true, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("falta", Locale.US, 400, 200, false, setOf("notInstalled")))
        assertEquals("""[{"name":"en-US-a","lang":"en-us"},{"name":"es-ES-b","lang":"es-es"}]""", enFondo(arrancar(TextToSpeech.SUCCESS)) { VozMovil.voces(app) })

        assertEquals(1, enFondo { VozMovil.decir(app, "uno", "es-ES-b", null, 9f) })
        assertEquals(Voice("es-ES-b", Locale("es", "ES"), 400, 200, false, emptySet()), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice)
        assertEquals(-2, enFondo { VozMovil.decir(app, "hallo", null, "de", 1f) })
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN)
        assertEquals(1, enFondo { VozMovil.decir(app, "hallo", null, "de", 1f) })
        // The shadow's stop() leaves the queued onDone, so the looper stays still here.
        assertEquals(0, decirY("dos") { VozMovil.parar() }.get())

        // Paused, the wait goes on; resumed, the text is spoken again and its end releases it.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val tres = decirY("tres") {
            VozMovil.pausar(app, true)
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            VozMovil.pausar(app, false)
        }
        assertEquals(1, enFondo { tres.get() })
        assertEquals(listOf("tres", "tres"), tts.spokenTextList.takeLast(2))
    }
}
