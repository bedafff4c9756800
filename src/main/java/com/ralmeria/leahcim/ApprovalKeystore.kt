/*
 * Holds the approval signing key in the Android Keystore: an EC P-256 key under one alias that
 * signs SHA-256 digests only after a strong biometric for each use, and that Android destroys
 * when the enrolled biometrics change. The public half goes to the server as a PEM string; the
 * private half never leaves the keystore, and signatureForPrompt hands out a Signature for a
 * BiometricPrompt CryptoObject to unlock.
 */
package com.ralmeria.leahcim

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object ApprovalKeystore {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "leahcim_approval_key"

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** True when the key exists; false also when the keystore cannot be read. */
    fun exists(): Boolean = runCatching { keyStore().containsAlias(ALIAS) }.getOrDefault(false)

    /** Replaces any existing key with a new one and returns its public key as PEM. */
    fun recreate(): String {
        val ks = keyStore()
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            // Timeout 0: every signature needs its own biometric prompt.
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        generator.initialize(spec)
        return pem(generator.generateKeyPair().public)
    }

    /** The existing key's public PEM, or a new key's when there is none. */
    fun createIfMissing(): String =
        keyStore().getCertificate(ALIAS)?.publicKey?.let { pem(it) } ?: recreate()

    /** A Signature ready to be unlocked by BiometricPrompt; throws when the key is gone or invalidated. */
    fun signatureForPrompt(): Signature {
        val key = keyStore().getKey(ALIAS, null) as? PrivateKey
            ?: throw IllegalStateException("No approval key on this phone")
        return Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
    }

    private fun pem(key: PublicKey): String {
        val body = Base64.getEncoder().encodeToString(key.encoded).chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }
}
