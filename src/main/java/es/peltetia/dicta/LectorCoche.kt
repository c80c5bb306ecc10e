/*
 * Presents a list of notes as a media3 player that the session drives. The handle overrides update
 * the index, the play flag and the playback state, and getState publishes them. empezar plays the
 * current note either from WAV bytes in memory through MediaPlayer or, when there are none, as
 * text through TextToSpeech. When a note finishes, alAcabar moves to the next one or ends the list
 * and refreshes the state. All of this runs on the main looper given to SimpleBasePlayer, and the
 * speech-done callback posts back to it.
 */
package es.peltetia.dicta

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.util.Locale

/**
 * Reproductor que expone las notas a los mandos del coche y a los controles
 * multimedia del sistema. Suena el audio de cada nota si lo hay; si no, su
 * texto con el sintetizador del teléfono. No toca el micrófono ni graba nada.
 */
class LectorCoche(private val contexto: Context) :
    SimpleBasePlayer(Looper.getMainLooper()) {

    private var lista: List<MediaItem> = emptyList()
    /**
     * This index is not range-checked when set from a start index, so getState clamps it.
     */
    private var actual = 0
    private var sonando = false
    private var estado = Player.STATE_IDLE

    /**
     * Set while a WAV is loaded, whether playing or paused; parar releases it and clears it.
     */
    private var voz: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only after the engine's init callback reports SUCCESS.
     */
    private var ttsListo = false

    override fun getState(): State {
        val comandos = Player.Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_STOP,
            Player.COMMAND_PREPARE,
            Player.COMMAND_SET_MEDIA_ITEM,
            Player.COMMAND_CHANGE_MEDIA_ITEMS,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
            Player.COMMAND_GET_TIMELINE,
            Player.COMMAND_GET_METADATA,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_RELEASE,
        ).build()
        // The index prefix keeps the uids distinct even when mediaIds repeat, so two items "n"
        // become "0-n" and "1-n".
        val items = lista.mapIndexed { i, m ->
            MediaItemData.Builder("$i-${m.mediaId}").setMediaItem(m).build()
        }
        return State.Builder()
            .setAvailableCommands(comandos)
            .setPlaylist(items)
            // El índice se ajusta a la lista; con la lista vacía, 0.
            .setCurrentMediaItemIndex(
                if (lista.isEmpty()) 0 else actual.coerceIn(0, lista.size - 1),
            )
            .setPlayWhenReady(sonando, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(if (lista.isEmpty()) Player.STATE_IDLE else estado)
            .build()
    }

    override fun handleSetMediaItems(
        items: MutableList<MediaItem>,
        inicio: Int,
        pos: Long,
    ): ListenableFuture<*> {
        // Stops the old note so that it does not keep sounding after the list is replaced.
        parar()
        lista = items.toList()
        // C.INDEX_UNSET means that no start index was given, so playback starts at the first note.
        actual = if (inicio == C.INDEX_UNSET) 0 else inicio
        // Ready at once: the session prepares only an idle player, and a car never calls prepare.
        estado = Player.STATE_READY
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        if (lista.isNotEmpty()) estado = Player.STATE_READY
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(sonar: Boolean): ListenableFuture<*> {
        sonando = sonar
        if (sonar) empezar() else pausar()
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(
        indice: Int,
        pos: Long,
        comando: Int,
    ): ListenableFuture<*> {
        // A seek always drops the current audio; the index changes only if it is valid, and
        // playback restarts only if it was on.
        parar()
        if (indice in lista.indices) actual = indice
        estado = Player.STATE_READY
        if (sonando) empezar()
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        parar()
        sonando = false
        estado = Player.STATE_IDLE
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        parar()
        // The speech engine is shut down only here, because parar and pausar only stop the current
        // utterance.
        tts?.shutdown()
        tts = null
        return Futures.immediateVoidFuture()
    }

    // MARK: reproducción

    private fun idDe(m: MediaItem): String = m.mediaId.removePrefix(CocheServicio.PREFIJO)

    private fun empezar() {
        val item = lista.getOrNull(actual) ?: return
        // After pausar, voz still holds the paused player, so it is resumed instead of being
        // reloaded.
        val seguir = voz
        // Reanudar la voz que estaba en pausa.
        if (seguir != null && !seguir.isPlaying) {
            seguir.start()
            return
        }
        val wav = CocheNativo.audio(contexto, idDe(item))
        // When a note has neither audio nor text, an empty string is spoken.
        if (wav != null) sonarVoz(wav) else leer(CocheNativo.texto(contexto, idDe(item)) ?: "")
    }

    private fun sonarVoz(wav: ByteArray) {
        val reproductor = MediaPlayer()
        // Desde memoria, sin escribir el WAV en disco.
        reproductor.setDataSource(
            object : MediaDataSource() {
                // Copies up to n bytes from offset pos and returns -1 at the end. For example,
                // with size 100, pos 90 and n 32 it copies and returns 10.
                override fun readAt(pos: Long, buf: ByteArray, desde: Int, n: Int): Int {
                    if (pos >= wav.size) return -1
                    val hasta = minOf(n, wav.size - pos.toInt())
                    System.arraycopy(wav, pos.toInt(), buf, desde, hasta)
                    return hasta
                }

                override fun getSize(): Long = wav.size.toLong()

                override fun close() {
                    // Zeroes the WAV bytes when the data source is closed.
                    wav.fill(0)
                }
            },
        )
        reproductor.setOnCompletionListener { alAcabar() }
        // prepare is synchronous, so the WAV is ready before start.
        reproductor.prepare()
        reproductor.start()
        voz = reproductor
    }

    // Plan B: el sintetizador del propio teléfono, si la nota no tiene audio.
    private fun leer(texto: String) {
        fun decir() {
            tts?.language = Locale.getDefault()
            tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "nota-$actual")
        }
        // Once the engine has initialized, it is reused. Otherwise a new engine is created, and
        // one still initializing or failed is shut down first.
        if (ttsListo) return decir()
        tts?.shutdown()
        tts = TextToSpeech(contexto) { estado ->
            ttsListo = estado == TextToSpeech.SUCCESS
            // If initialization failed, ttsListo stays false and the text is not spoken.
            tts?.setOnUtteranceProgressListener(
                object : UtteranceProgressListener() {
                    override fun onStart(id: String) {}
                    override fun onDone(id: String) {
                        // onDone is delivered off the main thread, so the advance is posted to the
                        // main looper where the player state lives.
                        Handler(Looper.getMainLooper()).post { alAcabar() }
                    }

                    @Deprecated("Android lo pide aún")
                    override fun onError(id: String) {}
                },
            )
            if (ttsListo) decir()
        }
    }

    /**
     * For example, in a list of three with actual at 1, it moves to 2 and keeps playing if the
     * play flag is on; at 2, the list ends and the play flag is cleared.
     */
    private fun alAcabar() {
        parar()
        if (actual + 1 < lista.size) {
            actual += 1
            if (sonando) empezar()
        } else {
            sonando = false
            estado = Player.STATE_ENDED
        }
        // Needed because this runs from a playback callback rather than a handle call, so the
        // session would not see the change otherwise.
        invalidateState()
    }

    private fun pausar() {
        voz?.pause()
        tts?.stop()
    }

    /**
     * Unlike pausar, this releases the MediaPlayer, so the next empezar loads the note again from
     * the start.
     */
    private fun parar() {
        voz?.release()
        voz = null
        tts?.stop()
    }
}
