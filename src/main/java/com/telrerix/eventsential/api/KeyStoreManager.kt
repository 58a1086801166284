package com.telrerix.eventsential.api

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import androidx.core.util.Pair
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.security.auth.x500.X500Principal

/**
 * Single shared instance, created through the companion object's instance field.
 */
class KeyStoreManager private constructor() {
    fun encryptString(context: Context, cleartext: String?): String? {
        try {
            // Blank input returns null, the same result as a failure.
            if (cleartext.isNullOrBlank()) {
                return null
            }
            // Only encryption may create the key pair, and decryption never does.
            val keys = getKeyPair(context, true)

            if (keys == null) {
                Timber.e("Unable to retrieve keys")
                return null
            }

            // RSA with PKCS#1 v1.5 padding encrypts a single block. An n-byte modulus accepts at
            // most n-11 bytes of input, e.g. 245 bytes with a 2048-bit key.
            val inCipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            // Encrypts with the public key (second). decryptString uses the private key (first).
            inCipher.init(Cipher.ENCRYPT_MODE, keys.second)

            val os = ByteArrayOutputStream()
            val cipherOut = CipherOutputStream(os, inCipher)
            val encBytes = cleartext.toByteArray(Charset.forName("UTF-8"))
            cipherOut.write(encBytes)
            cipherOut.flush()
            cipherOut.close()

            val encryptedBytes = os.toByteArray()
            // DEFAULT flags insert line breaks, and decryptString decodes with the same flags.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Timber.e(e, "Failed to encrypt string")
            return null
        }

    }

    /**
     * Takes a base64-encoded encrypted string, and uses the previously generated private key to decrypt it.
     *
     * @param context     The Application Context
     * @param cipherText  The base64-encoded string to decrypt
     *
     * @return The decrypted string, or null if there is a failure/exception
     */
    fun decryptString(context: Context, cipherText: String?): String? {
        try {
            if (cipherText.isNullOrBlank()) {
                return null
            }

            val keys = getKeyPair(context, false) // avoid automatic key generation in case keys were cleared

            if (keys == null) {
                Timber.e("Unable to retrieve private key")
                return null
            }

            val outCipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            outCipher.init(Cipher.DECRYPT_MODE, keys.first)

            val encryptedBytes = Base64.decode(cipherText, Base64.DEFAULT)
            val `is` = ByteArrayInputStream(encryptedBytes)
            val cipherInput = CipherInputStream(`is`, outCipher)
            // Bytes are read one at a time, then copied into an array for UTF-8 decoding.
            val buffer = ArrayList<Byte>()
            var nextByte: Int
            nextByte = cipherInput.read()
            while (nextByte != -1) {
                buffer.add(nextByte.toByte())
                nextByte = cipherInput.read()
            }
            cipherInput.close()

            val bytes = ByteArray(buffer.size)
            for (i in bytes.indices) {
                bytes[i] = buffer[i]
            }

            return String(bytes, 0, bytes.size, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            Timber.e(e, "Failed to decrypt string")
            return null
        }

    }

    /**
     * Helper method for retrieving the Private and Public keys from the AndroidKeyStore.
     *
     * @param context  The Application Context
     * @param create   Whether to (re)create a new key pair if the keys do not already exist. Therefore, for routines that
     * are "getting" (vs. "generating"), this should always be false.
     *
     * @return  A Pair of the private and public keys, or null if there is a failure loading the keys
     */
    private fun getKeyPair(context: Context, create: Boolean): Pair<PrivateKey, PublicKey>? {
        try {
            val ks = KeyStore.getInstance(PROVIDER)
            ks.load(null)

            // If the alias is missing and create is false, getKey returns null, the cast to
            // PrivateKey throws, and the catch returns null.
            if (!ks.containsAlias(ALIAS) && create) {
                // Generate the keys
                generateKeyPair(context)
                // Called with create = false, so at most one generation is attempted. If
                // generation failed, this returns null.
                return getKeyPair(context, false)
            }

            val privateKey = ks.getKey(ALIAS, null) as PrivateKey
            // The public key comes from the certificate stored with the alias.
            val publicKey = ks.getCertificate(ALIAS)?.publicKey

            if (publicKey != null) {
                return Pair(privateKey, publicKey)
            } else {
                Timber.e("Failed to load key pair.")
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to load key pair")
        }

        return null
    }

    /**
     * Generates the key pair for use with encryption, and saves them to the AndroidKeyStore.
     *
     * @param context  The Application Context
     */
    private fun generateKeyPair(context: Context) {
        try {
            // Create the public/private keys and save them in the AndroidKeyStore
            val spec = KeyPairGeneratorSpec.Builder(context)
                    .setAlias(ALIAS)
                    .setSubject(X500Principal("CN=user, O=Results Direct, C=US"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(Date(2017, 1, 1))
                    .setEndDate(Date(2099, 12, 31))
                    .build()

            val gen = KeyPairGenerator.getInstance("RSA", PROVIDER)
            gen.initialize(spec)
            // The key pair is stored in AndroidKeyStore under ALIAS. Failures are only logged, so
            // getKeyPair then finds no alias.
            gen.generateKeyPair()
        } catch (e: Exception) {
            Timber.e(e, "Failed to generate key pair")
        }

    }

    companion object {
        private const val ALIAS = "EventsentialKeyAlias"
        private const val CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        private const val PROVIDER = "AndroidKeyStore"

        val instance = KeyStoreManager()
    }
}
