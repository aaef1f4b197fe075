// Stand-in for the device's Android key store (a device part): a JCA provider named "AndroidKeyStore"
// with a KeyStore and an AES KeyGenerator that honours KeyGenParameterSpec's alias; keys live in memory.
// It lets the real androidx.security-crypto (MasterKey, EncryptedSharedPreferences) run under Robolectric.
package device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStore {
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Installs the provider once for this JVM. */
    @JvmStatic
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This gives the time of the call, not the time the key was stored, which is what a device
         * returns.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random: SecureRandom? = null

        /**
         * The device generator throws on both of these inits without a KeyGenParameterSpec; here
         * they work, but they store the key under no alias.
         */
        override fun engineInit(random: SecureRandom?) { this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            // An unset size stays 256 here, where the device defaults AES to 128, and the spec's
            // purposes and block modes are not enforced.
            if (spec.keySize > 0) size = spec.keySize
            this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; this.random = random }
        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            random?.let { generator.init(size, it) } ?: generator.init(size)
            // The key's bytes stay readable, whereas a device key store key gives null from
            // getEncoded.
            val key = generator.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }
}
