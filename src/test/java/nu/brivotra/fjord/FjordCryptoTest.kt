/*
 * Checks FjordCrypto.decrypt against a local encryptor built the same way as the sender, with the
 * right key, a wrong key and a tampered tag.
 */
package nu.brivotra.fjord

import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import nu.brivotra.fjord.util.FjordCrypto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FjordCryptoTest {

    /** What the sender does: AES-256-GCM under SHA-256 of the seed; nonce, then ciphertext and tag. */
    private fun encrypt(seed: ByteArray, text: String): ByteArray {
        // A fixed nonce makes every body from this helper start with the same 12 bytes.
        val nonce = ByteArray(12) { it.toByte() }
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(text.toByteArray())
    }

    @Test
    fun decryptsWithTheSharedSeedAndRejectsAWrongKeyOrDamagedBody() {
        val seed = byteArrayOf(0x0a, 0xff.toByte())
        val body = encrypt(seed, "Olá")

        // The non-ASCII text checks that both sides turn text into bytes the same way.
        assertEquals("Olá", String(FjordCrypto.decrypt(body, FjordCrypto.deriveKeys(seed))))
        assertThrows(AEADBadTagException::class.java) { FjordCrypto.decrypt(body, FjordCrypto.deriveKeys(byteArrayOf(1))) }
        // Changes the last tag byte in place, so the correct-key check above must run before it.
        body[body.size - 1] = (body.last() + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { FjordCrypto.decrypt(body, FjordCrypto.deriveKeys(seed)) }
    }
}
