/*
 * Stands in for the Android Keystore provider ("AndroidKeyStore"), which Robolectric lacks: a JCA
 * provider whose KeyStore keeps key pairs in memory and whose EC KeyPairGenerator takes the app's
 * KeyGenParameterSpec and makes an ordinary P-256 key pair under the spec's alias. The spec's
 * user-authentication rules are not enforced. Installed by tests only: AndroidKeyStoreStandIn.install().
 */
package com.ralmeria.leahcim

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "test stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        /** The keys made so far, by alias. */
        val keys = HashMap<String, KeyPair>()

        fun install() {
            Security.removeProvider("AndroidKeyStore")
            keys.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Always P-256: any key size or curve in the spec is ignored, though the real Keystore
         * honors them.
         */
        override fun generateKeyPair(): KeyPair =
            // Bouncy Castle, which Robolectric registers: the JDK's SunEC lacks its curves in the sandbox.
            KeyPairGenerator.getInstance("EC", "BC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        private fun no(): Nothing = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.public?.let { pub ->
            object : Certificate("X.509") {
                override fun getEncoded() = pub.encoded
                // Accepts any key without checking, whereas a real certificate's verify throws
                // when its signature does not match the key.
                override fun verify(key: PublicKey) {}
                override fun verify(key: PublicKey, sigProvider: String) {}
                override fun toString() = "stand-in certificate"
                override fun getPublicKey() = pub
            }
        }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        /**
         * Always null here; the real Keystore gives the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Imports throw here; the real Keystore accepts private keys with a chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
    }
}
