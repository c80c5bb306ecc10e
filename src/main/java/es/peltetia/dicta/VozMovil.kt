package es.peltetia.dicta

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voz del móvil (TTS nativo de Android).
 *
 * Las llamadas son síncronas y bloqueantes: bloquean hasta que termina de locutar
 * (vía onDone del propio TTS Android) o la llamada se considera caducada.
 */
object VozMovil {
    private var tts: TextToSpeech? = null
    private val turno = AtomicInteger(0)
    @Volatile private var hecho: CountDownLatch? = null
    @Volatile private var resultado: Int = 0
    @Volatile private var pausada: Boolean = false
    @Volatile private var ultima: Triple<String, String?, Float>? = null  // texto, voz, velocidad

    private fun motor(contexto: Context): TextToSpeech? {
        synchronized(this) {
            tts?.let { return it }
            val latch = CountDownLatch(1)
            var ok = false
            val nuevo = TextToSpeech(contexto.applicationContext) { status ->
                ok = status == TextToSpeech.SUCCESS
                latch.countDown()
            }
            // On timeout or failed init the engine is shut down and tts stays null, so the next
            // call tries again.
            if (!latch.await(10, TimeUnit.SECONDS) || !ok) {
                nuevo.shutdown()
                return null
            }
            nuevo.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) {
                    // Solo cuenta el turno vigente, y no mientras está en pausa.
                    if (id == turno.get().toString() && !pausada) {
                        resultado = 1
                        hecho?.countDown()
                    }
                }
                @Deprecated("Android lo pide aún")
                override fun onError(id: String?) {
                    // Only the current turn's error releases the waiter; an older utterance's does not.
                    if (id == turno.get().toString()) {
                        resultado = -1
                        hecho?.countDown()
                    }
                }
                override fun onStop(id: String?, interrumpida: Boolean) {
                    // Una parada durante la pausa no suelta al turno que espera.
                    if (id == turno.get().toString() && !pausada) {
                        resultado = 0
                        hecho?.countDown()
                    }
                }
            })
            tts = nuevo
            return nuevo
        }
    }

    /** Voces instaladas, JSON `[{"name":..,"lang":..}, ...]`. */
    @JvmStatic
    fun voces(contexto: Context): String {
        val motor = motor(contexto) ?: return "[]"
        val todas = JSONArray()
        motor.voices.orEmpty()
            .filter { !it.isNetworkConnectionRequired && !it.features.contains("notInstalled") }
            .sortedBy { it.name }
            .forEach { todas.put(JSONObject().put("name", it.name).put("lang", it.locale.toLanguageTag().lowercase())) }
        return todas.toString()
    }

    private fun hablar(motor: TextToSpeech, texto: String, voz: String?, idioma: String?, velocidad: Float): Boolean {
        // A named voice takes priority over idioma. An unknown name falls back to idioma.
        val vozElegida = voz?.let { nombre -> motor.voices.orEmpty().firstOrNull { it.name == nombre } }
        if (vozElegida != null) {
            motor.voice = vozElegida
        } else if (idioma != null) {
            val estado = motor.setLanguage(Locale.forLanguageTag(idioma))
            if (estado < 0) return false  // idioma no disponible
        }
        // For example, 6.0 becomes 4.0 and 0.1 becomes 0.25.
        motor.setSpeechRate(velocidad.coerceIn(0.25f, 4.0f))
        motor.speak(texto, TextToSpeech.QUEUE_FLUSH, Bundle(), turno.get().toString())
        return true
    }

    @JvmStatic
    fun decir(contexto: Context, texto: String, voz: String?, idioma: String?, velocidad: Float): Int {
        val t = motor(contexto) ?: return -1
        // The turn is bumped before speaking, so the utterance id equals the current turn and
        // callbacks from older utterances are ignored.
        turno.incrementAndGet()
        val nuevoLatch = CountDownLatch(1)
        // Releases a caller still blocked on the previous turn before its latch is replaced. That
        // caller then returns whatever resultado holds at that moment.
        hecho?.countDown()  // soltar a un turno anterior que siguiera esperando
        hecho = nuevoLatch
        resultado = 0
        pausada = false
        ultima = Triple(texto, voz, velocidad)
        if (!hablar(t, texto, voz, idioma, velocidad)) return -2
        // Returns 1 when finished, 0 when stopped, and -1 on error or after 10 minutes.
        return if (nuevoLatch.await(10, TimeUnit.MINUTES)) resultado else -1
    }

    @JvmStatic
    fun parar() {
        pausada = false  // una parada explícita mata también cualquier pausa pendiente
        tts?.stop()
        resultado = 0
        hecho?.countDown()
    }

    @JvmStatic
    fun pausar(contexto: Context, si: Boolean) {
        val t = tts ?: return
        if (si) {
            pausada = true
            // onStop is ignored while paused, so decir keeps waiting. Resuming re-speaks under the
            // same turn id, and its onDone releases it.
            t.stop()  // con la pausa activa, onStop no suelta al turno vigente
        } else if (pausada) {
            pausada = false
            // Reanudar = volver a locutar la última petición desde el principio.
            ultima?.let { (texto, voz, velocidad) -> hablar(t, texto, voz, null, velocidad) }
        }
    }
}
