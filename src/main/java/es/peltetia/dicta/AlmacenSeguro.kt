/*
 * Stores named secrets encrypted with an AES-256-GCM key held in AndroidKeyStore, one file per
 * name under `filesDir/llavero`. Each file name is the SHA-256 hex of the secret's name. Each file
 * holds a version byte, the 12-byte IV, then the ciphertext with its tag. The name is passed as
 * AAD, so a file moved under another name fails to decrypt. Writes go through a temporary file,
 * fsync, rename and a directory fsync. `llave` creates the key on first use and prefers StrongBox
 * where the platform offers it.
 */
package es.peltetia.dicta

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Guarda un secreto cifrado por Android Keystore. El dispositivo genera la
 * llave y nunca sale del Android Keystore; la app solo almacena archivos cifrados.
 */
object AlmacenSeguro {
    /**
     * Every stored file depends on the key under this alias; a different alias means a new key,
     * and existing files can no longer be decrypted.
     */
    private const val ALIAS = "grabador-llavero-v1"

    private const val VERSION: Byte = 1
    /**
     * `IV` is a length in bytes, while `ETIQUETA_BITS` is the GCM tag length in bits: 128 bits is
     * 16 bytes, appended to the ciphertext.
     */
    private const val IV = 12
    private const val ETIQUETA_BITS = 128

    @JvmStatic
    fun guardar(contexto: Context, nombre: String, secreto: ByteArray) {
        val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, because the key requires randomized encryption; the cipher picks one,
        // and `cifrador.iv` reads it back afterwards.
        cifrador.init(Cipher.ENCRYPT_MODE, llave())
        // `leer` must feed the same name as AAD, or tag verification fails.
        cifrador.updateAAD(nombre.toByteArray(Charsets.UTF_8))
        val cifrado = cifrador.doFinal(secreto)
        escribirSeguro(
            fichero(contexto, nombre),
            byteArrayOf(VERSION) + cifrador.iv + cifrado,
        )
    }

    @JvmStatic
    fun escribirSeguro(destino: File, datos: ByteArray) {
        // The temporary file sits next to the target so that the rename stays within one
        // directory.
        val temporal = File(destino.parentFile, destino.name + ".nuevo")
        FileOutputStream(temporal).use { salida ->
            salida.write(datos)
            salida.flush()
            // The data is synced before the rename so that the renamed file never points at
            // unflushed contents.
            salida.fd.sync()
        }
        // If the rename fails, the temporary file is removed and the call throws.
        if (!temporal.renameTo(destino)) {
            temporal.delete()
            throw IllegalStateException("No se ha podido guardar en el llavero")
        }
        // Syncing the directory makes the rename itself durable; errors here are ignored by
        // `sincronizarCarpeta`.
        destino.parentFile?.sincronizarCarpeta()
    }

    private fun File.sincronizarCarpeta() {
        try {
            val carpeta = Os.open(path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(carpeta)
            } finally {
                Os.close(carpeta)
            }
        } catch (_: ErrnoException) {
            // No debe impedir completar una escritura ya validada por el sistema.
        }
    }

    @JvmStatic
    fun leer(contexto: Context, nombre: String): ByteArray? {
        val archivo = fichero(contexto, nombre)
        // An absent entry returns null, while a corrupt one throws instead.
        if (!archivo.exists()) return null
        val datos = archivo.readBytes()
        // At least 14 bytes are needed: the version, the IV and one more byte. For a 34-byte file,
        // bytes 1 to 12 are the IV and the last 21 are the ciphertext plus tag. Tampered data or a
        // wrong name makes `doFinal` throw.
        require(datos.size > 1 + IV && datos[0] == VERSION) {
            "Entrada del llavero no válida"
        }
        val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
        cifrador.init(
            Cipher.DECRYPT_MODE,
            llave(),
            GCMParameterSpec(ETIQUETA_BITS, datos, 1, IV),
        )
        cifrador.updateAAD(nombre.toByteArray(Charsets.UTF_8))
        return cifrador.doFinal(datos, 1 + IV, datos.size - 1 - IV)
    }

    @JvmStatic
    fun borrar(contexto: Context, nombre: String): Boolean {
        val archivo = fichero(contexto, nombre)
        // Returns false both when the entry is absent and when deletion fails.
        return archivo.exists() && archivo.delete()
    }

    private fun fichero(contexto: Context, nombre: String): File {
        val carpeta = File(contexto.filesDir, "llavero")
        if (!carpeta.exists() && !carpeta.mkdirs()) {
            throw IllegalStateException("Sin carpeta para el llavero")
        }
        // The 32-byte digest becomes 64 hex characters, so any name maps to a fixed-length file
        // name.
        val identificador = MessageDigest.getInstance("SHA-256")
            .digest(nombre.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(carpeta, identificador)
    }

    /**
     * Synchronized so that concurrent first calls in this process don't both generate a key under
     * the same alias.
     */
    @Synchronized
    private fun llave(): SecretKey {
        val almacen = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (almacen.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // Below API 28 there is no StrongBox option, so the key is created in the regular
        // keystore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return crear(false)
        return try {
            crear(true)
        } catch (_: StrongBoxUnavailableException) {
            crear(false)
        }
    }

    private fun crear(fuerte: Boolean): SecretKey {
        val generador = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
        if (fuerte) builder.setIsStrongBoxBacked(true)
        generador.init(builder.build())
        return generador.generateKey()
    }
}
