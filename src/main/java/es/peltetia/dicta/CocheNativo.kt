package es.peltetia.dicta

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Lectura dentro del coche. Se apoya en la biblioteca nativa cifrada y en la
 * llave guardada; si hay bloqueo no se lee nada. Solo muestra y reproduce.
 */
object CocheNativo {
    init { System.loadLibrary("dicta_lib") }

    sealed class Estado {
        /** no hay notas que leer */
        object SinNotas : Estado()

        /** la llave no abrió la biblioteca */
        object NoSeAbre : Estado()

        /** la app está bloqueada */
        object Bloqueado : Estado()

        data class Notas(val lista: List<NotaCoche>) : Estado()
    }

    private fun datos(contexto: Context): String = File(contexto.dataDir, "Dicta").absolutePath

    private fun llave(contexto: Context): ByteArray? = AlmacenSeguro.leer(contexto, nombreHistorial)

    /** contraseña del bloqueo. Si no se puede leer se trata como bloqueo total:
     *  devolvemos un marcador para que la biblioteca no abra nada */
    private fun bloqueo(contexto: Context): ByteArray? =
        try { AlmacenSeguro.leer(contexto, nombreBloqueo) } catch (e: Exception) { byteArrayOf(1) }

    /**
     * Any stored lock password counts as locked, and so does any failure to read it, including a
     * failure of nombres().
     */
    fun bloqueado(contexto: Context): Boolean = bloqueo(contexto) != null

    fun estado(contexto: Context): Estado {
        if (bloqueado(contexto)) return Estado.Bloqueado
        // A missing key reads as having no notes, not as an error.
        val llave = llave(contexto) ?: return Estado.SinNotas
        return try {
            val json = notas(datos(contexto), llave, bloqueo(contexto)) ?: return Estado.NoSeAbre
            val lista = JSONArray(json)
            val resultado = (0 until lista.length()).map { i ->
                val o = lista.getJSONObject(i)
                // Each object needs all four fields. A missing one throws JSONException, but the
                // key is still wiped.
                NotaCoche(o.getString("id"), o.getString("titulo"), o.getString("fecha"), o.getBoolean("conAudio"))
            }
            if (resultado.isEmpty()) Estado.SinNotas else Estado.Notas(resultado)
        } finally {
            // The key bytes are zeroed on every exit, including exceptions.
            llave.fill(0)
        }
    }

    fun texto(contexto: Context, id: String): String? {
        if (bloqueado(contexto)) return null
        val llave = llave(contexto) ?: return null
        return try { texto(datos(contexto), llave, bloqueo(contexto), id) } finally { llave.fill(0) }
    }

    fun audio(contexto: Context, id: String): ByteArray? {
        if (bloqueado(contexto)) return null
        val llave = llave(contexto) ?: return null
        return try { audio(datos(contexto), llave, bloqueo(contexto), id) } finally { llave.fill(0) }
    }

    /** nombres de las entradas en el almacén seguro, dados por la biblioteca nativa */
    private val nombreHistorial: String by lazy { nombres().lines()[0] }
    /**
     * nombres() must return at least two lines. Both names are computed once, on first use.
     */
    private val nombreBloqueo: String by lazy { nombres().lines()[1] }

    @JvmStatic private external fun nombres(): String
    @JvmStatic private external fun notas(datos: String, llave: ByteArray, bloqueo: ByteArray?): String?
    @JvmStatic private external fun texto(datos: String, llave: ByteArray, bloqueo: ByteArray?, id: String): String?
    @JvmStatic private external fun audio(datos: String, llave: ByteArray, bloqueo: ByteArray?, id: String): ByteArray?
}
