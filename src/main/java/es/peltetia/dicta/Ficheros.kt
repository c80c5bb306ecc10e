package es.peltetia.dicta

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Lectura/escritura a través del ContentResolver (URIs de Storage Access Framework). */
object Ficheros {

    private const val TOPE = 1024L * 1024 * 1024 // 1 GiB

    /**
     * Como [leer], pero devuelve null si el fichero supera [tope] bytes.
     *
     * A Demasiado from leerCon becomes null here. IOException and a failed scheme check still
     * reach the caller.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun leerHasta(contexto: Context, uri: String, tope: Long): ByteArray? = try {
        leerCon(contexto, uri, tope)
    } catch (demasiado: Demasiado) {
        null
    }

    /**
     * Copia el content-URI a un temp en la caché, en streaming y acotado a [tope] bytes. Devuelve la
     * ruta del temp, o null si excede [tope].
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copiarALaCache(contexto: Context, uri: String, tope: Long): String? {
        val u = Uri.parse(uri)
        require(u.scheme == "content") { "Dirección no admitida" }
        val dir = File(contexto.cacheDir, "elegidos").apply { mkdirs() }
        // createTempFile gives each call its own name in the shared directory, so separate copies
        // do not overwrite each other.
        val temp = File.createTempFile("elegido", ".tmp", dir)
        try {
            val entrada = contexto.contentResolver.openInputStream(u) ?: throw IllegalArgumentException("No se puede abrir")
            entrada.use { entrada ->
                FileOutputStream(temp).use { salida ->
                    val buf = ByteArray(256 * 1024)
                    var total = 0L
                    while (true) {
                        val n = entrada.read(buf)
                        if (n < 0) break
                        total += n
                        // The total is checked before writing, so no more than tope bytes ever
                        // reach the temp file. Returning from inside use still closes both
                        // streams.
                        if (total > tope) { temp.delete(); return null }
                        salida.write(buf, 0, n)
                    }
                }
            }
            return temp.absolutePath
        } catch (e: Exception) {
            temp.delete()
            throw e
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun leer(contexto: Context, uri: String): ByteArray = leerCon(contexto, uri, TOPE)

    /** Lee un content-URI/file-URI a bytes con tope defensivo (evita OOM por fichero enorme). */
    @Throws(IOException::class)
    private fun leerCon(contexto: Context, uri: String, tope: Long): ByteArray {
        val u = Uri.parse(uri)
        // Unlike copiarALaCache and escribir, this also accepts file URIs.
        require(u.scheme == "content" || u.scheme == "file") { "Dirección no admitida" }
        val entrada = contexto.contentResolver.openInputStream(u) ?: throw IllegalArgumentException("No se puede abrir")
        entrada.use { entrada ->
            val salida = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = entrada.read(buf)
                if (n < 0) break
                total += n
                // The check comes before the write, so the buffer never holds more than tope
                // bytes. A total of exactly tope is still allowed.
                if (total > tope) throw Demasiado()
                salida.write(buf, 0, n)
            }
            return salida.toByteArray()
        }
    }

    private class Demasiado : RuntimeException()

    @JvmStatic
    @Throws(IOException::class)
    fun escribir(contexto: Context, uri: String, datos: ByteArray) {
        val u = Uri.parse(uri)
        require(u.scheme == "content") { "Dirección no admitida" }
        /**
         * Mode "wt" truncates the target, so a shorter payload leaves none of the old contents
         * behind.
         */
        val salida = contexto.contentResolver.openOutputStream(u, "wt") ?: throw IllegalArgumentException("No se puede escribir")
        salida.use { it.write(datos) }
    }

    /**
     * Nombre de fichero para un content-URI: el real (proveedor) si existe; si no, el último trozo de
     * la ruta; y si le falta extensión, se le añade la deducida del MIME type cuando la hay.
     */
    @JvmStatic
    fun nombre(contexto: Context, uri: String): String {
        val u = Uri.parse(uri)
        // A provider that throws or returns no row falls back to the last path segment instead of
        // failing.
        val desdeProveedor = try {
            contexto.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        var nombre = desdeProveedor?.takeIf { it.isNotBlank() } ?: u.lastPathSegment ?: "fichero"
        // There must be something after the last dot. "nota.m4a" counts as having an extension,
        // while "nota." and "nota" do not.
        val tieneExtension = nombre.substringAfterLast('.', "").isNotEmpty() && nombre.contains('.')
        if (!tieneExtension) {
            val mime = try { contexto.contentResolver.getType(u) } catch (e: Exception) { null }
            // `audio/ogg` y `application/ogg` se fuerzan a `.ogg` en lugar de lo que dé el mapa de
            // MIME de la plataforma.
            val ext = when (mime) {
                // With no MIME type, or one the platform map does not know, the name is returned
                // unchanged.
                null -> null
                "audio/opus" -> "opus"
                "audio/ogg", "application/ogg" -> "ogg"
                else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            }
            if (ext != null) nombre += ".$ext"
        }
        return nombre
    }
}
