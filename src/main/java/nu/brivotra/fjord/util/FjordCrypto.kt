/*
 * Turns a seed of any length into a 32-byte AES key and opens bodies that the sender sealed;
 * nothing here encrypts.
 */
package nu.brivotra.fjord.util

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with the key taken as SHA-256 of the shared seed. A body is the 12-byte nonce, then
 * the ciphertext with its 16-byte tag. A wrong key or a damaged body throws.
 */
object FjordCrypto {
    private const val NONCE_SIZE = 12
    private const val TAG_BITS = 128

    fun deriveKeys(seed: ByteArray): SecretKey =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES")

    fun decrypt(body: ByteArray, keys: SecretKey): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keys, GCMParameterSpec(TAG_BITS, body, 0, NONCE_SIZE))
        // Bytes 0 to 11 are the nonce and the rest is ciphertext plus tag, so a 30-byte body
        // yields 2 bytes of plaintext.
        return cipher.doFinal(body, NONCE_SIZE, body.size - NONCE_SIZE)
    }
}
