// Stand-in for Android's keystore (the "AndroidKeyStore" JCA provider) under Robolectric, used by tests and the start command.
package com.welmelix.stubs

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * A JCA provider named "AndroidKeyStore" with KeyStore.AndroidKeyStore and KeyGenerator.AES.
 * Keys are plain JDK AES keys kept in memory for the life of the JVM, so the JDK's own
 * AES/GCM/NoPadding cipher works with them.
 */
object KeyStoreStub {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider; one from another class loader (an older sandbox) is replaced. */
    @Synchronized
    fun install() {
        val old = Security.getProvider(NAME)
        if (old is StubProvider) return
        if (old != null) Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    /** Secret-key entries only; there are no certificates. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * This gives the time of the call, not the time the key was stored, unlike the Android
         * keystore, which reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw java.security.KeyStoreException("not supported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw java.security.KeyStoreException("not supported")
        }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * This writes nothing and does not fail, while the Android keystore throws
         * UnsupportedOperationException on store.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Takes a KeyGenParameterSpec and stores the new key under its alias. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // Only the alias and key size are read from the spec; the Android keystore also
            // enforces the spec's purposes, block modes and paddings.
            val bits = if (s.keySize > 0) s.keySize else 256
            // These key bytes can be read through getEncoded, unlike Android keystore keys, whose
            // getEncoded gives null.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
