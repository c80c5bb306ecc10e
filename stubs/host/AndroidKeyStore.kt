/*
 * Stand-in for the device's AndroidKeyStore, which the JVM lacks: a java.security.Provider under
 * that name with a KeyStore that keeps secret keys by alias (in memory, for this process) and an
 * AES KeyGenerator that takes a KeyGenParameterSpec. StrongBox is never there. Whatever plays the
 * device installs it with AndroidKeyStore.instalar().
 */
package stubs.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(claves.keys)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Creation dates are always null here, while the device's AndroidKeyStore records one for
         * each entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        /**
         * Only secret keys can be stored here; any other key fails the cast. The device's store
         * also takes private keys with their certificate chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            claves[alias] = key as SecretKey
        }
    }

    class Generador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var azar = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val dada = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec")
            if (dada.isStrongBoxBacked) throw StrongBoxUnavailableException("No StrongBox here")
            spec = dada
            random?.let { azar = it }
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val dada = checkNotNull(spec) { "not initialised" }
            val bytes = ByteArray((if (dada.keySize > 0) dada.keySize else 256) / 8).also(azar::nextBytes)
            // The key keeps its raw bytes, so getEncoded() returns them. Secret keys from the
            // device's AndroidKeyStore return null there.
            return SecretKeySpec(bytes, "AES").also { claves[dada.keystoreAlias] = it }
        }
    }

    companion object {
        private val claves = ConcurrentHashMap<String, SecretKey>()

        @JvmStatic
        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
