/*
 * Serves notes to media3 car controllers as a one-level browse tree: a browsable root whose
 * children are playable note items, or a single non-playable notice when CocheNativo.estado
 * reports no usable list. Every callback in Llamadas rebuilds the children through hijos, so
 * nothing is cached except the session built in onCreate and released in onDestroy. Note items
 * carry ids made of PREFIJO plus the note id. Playback resumption and add-items keep only those,
 * so notices never reach the player.
 */
package es.peltetia.dicta

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Android Auto (media3) browse tree: root folder "Mis notas" and one item per note. Browse gated
 * behind [CocheNativo.estado].
 */
class CocheServicio : MediaLibraryService() {

    /**
     * Created in onCreate and cleared in onDestroy; onGetSession hands this one instance to every
     * controller, so it returns null once the service is destroyed.
     */
    private var sesion: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        sesion = MediaLibrarySession.Builder(this, LectorCoche(this), Llamadas()).build()
    }

    override fun onGetSession(info: MediaSession.ControllerInfo): MediaLibrarySession? = sesion

    override fun onDestroy() {
        // The player is released before the session, then the field is nulled so no released
        // session is handed out again.
        sesion?.player?.release()
        sesion?.release()
        sesion = null
        super.onDestroy()
    }

    private fun carpeta(id: String, titulo: String) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(titulo)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .build()
        )
        .build()

    /**
     * Every notice shares the single id AVISO; hijos never returns more than one, so the id stays
     * unique in a listing.
     */
    private fun aviso(texto: String) = MediaItem.Builder()
        .setMediaId(AVISO)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(texto)
                .setIsBrowsable(false)
                .setIsPlayable(false)
                .build()
        )
        .build()

    /**
     * The subtitle joins the date with the audio kind, e.g. fecha plus " · tu voz" when conAudio
     * is true, otherwise the read-aloud suffix.
     */
    private fun deNota(n: NotaCoche) = MediaItem.Builder()
        .setMediaId(PREFIJO + n.id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(n.titulo)
                .setSubtitle(n.fecha + if (n.conAudio) " · tu voz" else " · leída en voz alta")
                .setArtist("Grabador")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build()
        )
        .build()

    /**
     * Recomputed on every call; the browse, get-item, resumption and add-items callbacks all see
     * the current state rather than a snapshot.
     */
    fun hijos(): List<MediaItem> = when (val e = CocheNativo.estado(this)) {
        CocheNativo.Estado.Bloqueado -> listOf(aviso("Grabador está bloqueado. Ábrelo en el móvil."))
        CocheNativo.Estado.SinNotas -> listOf(aviso("Todavía no tienes notas."))
        CocheNativo.Estado.NoSeAbre -> listOf(aviso("No se pueden abrir tus notas. Abre Grabador en el móvil."))
        is CocheNativo.Estado.Notas -> e.lista.map { deNota(it) }
    }

    private inner class Llamadas : MediaLibrarySession.Callback {

        override fun onGetLibraryRoot(
            s: MediaLibrarySession,
            c: MediaSession.ControllerInfo,
            p: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(carpeta(RAIZ, "Mis notas"), p))

        override fun onGetChildren(
            s: MediaLibrarySession,
            c: MediaSession.ControllerInfo,
            padre: String,
            pagina: Int,
            tamano: Int,
            p: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Only the root has children; any other parent id, including note ids and AVISO,
            // yields an empty list instead of an error.
            if (padre != RAIZ) {
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), p))
            }
            val todos = hijos()
            // Both bounds are clamped to the list size, e.g. 25 items with tamano 10: pagina 2
            // gives 20..25, pagina 3 gives 25..25, an empty page.
            val desde = (pagina * tamano).coerceAtMost(todos.size)
            val hasta = (desde + tamano).coerceAtMost(todos.size)
            return Futures.immediateFuture(
                LibraryResult.ofItemList(ImmutableList.copyOf(todos.subList(desde, hasta)), p),
            )
        }

        override fun onGetItem(
            s: MediaLibrarySession,
            c: MediaSession.ControllerInfo,
            id: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Looks up among the root's current children only, so the root id itself is not found
            // here and gets RESULT_ERROR_BAD_VALUE.
            val item = hijos().firstOrNull { it.mediaId == id }
            return Futures.immediateFuture(
                if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
            )
        }

        // Answer with the full list of notes at index 0, leaving out the unplayable aviso entries.
        override fun onPlaybackResumption(
            s: MediaSession,
            c: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val notas = hijos().filter { it.mediaId.startsWith(PREFIJO) }
            return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(notas, 0, 0L))
        }

        // Re-map each requested item to the canonical note item by mediaId so LectorCoche can
        // resolve it; unknown ids are dropped.
        override fun onAddMediaItems(
            s: MediaSession,
            c: MediaSession.ControllerInfo,
            items: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            // In a notice state no id carries PREFIJO, so every requested item is dropped and the
            // result is empty.
            val porId = hijos().filter { it.mediaId.startsWith(PREFIJO) }.associateBy { it.mediaId }
            val resueltos = items.mapNotNull { porId[it.mediaId] }
            return Futures.immediateFuture(resueltos.toMutableList())
        }
    }

    companion object {
        /**
         * RAIZ is the root's id; PREFIJO marks note ids apart from AVISO, and the filters above
         * rely on notices never starting with it.
         */
        const val RAIZ = "raiz"
        const val PREFIJO = "nota:"
        const val AVISO = "aviso"
    }
}
