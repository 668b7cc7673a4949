/*
 * Uses AES in CBC mode with PKCS5 padding under a key built from the UTF-8 bytes of the secret,
 * and reads three payload layouts. decrypt treats the whole Base64 payload as ciphertext under one
 * IV held in the class. decrypt2 expects the 16 IV bytes in front of the ciphertext, which is the
 * layout encrypt writes. decrypt3 expects the same prefix, but the remainder is itself Base64 text
 * that is decoded again before deciphering.
 */
package sk.gov.renrilio.util

import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Encryption2(var secretKey: String) {
    val IV_LENGTH = 16
    val algorithm = "AES/CBC/PKCS5Padding"
    val key = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
    // fixed IV, used by decrypt
    var randomStr: String = "a1y9MQv3Qa8lOWhp"
    var ivInByte: ByteArray = randomStr.toByteArray()
    /**
     * The 16 ASCII characters give exactly the 16 bytes a CBC IV needs, and decrypt reuses this
     * spec on every call.
     */
    val iv = IvParameterSpec(ivInByte)

    fun decrypt(cipherText: String): String {

        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key,iv)
        // No IV travels with this payload, so it must have been encrypted under this same IV.
        val decryptedData = cipher.doFinal(Base64.getDecoder().decode(cipherText))
        return String(decryptedData, Charsets.UTF_8)

    }

        fun decrypt2(cipherText: String): String {

        val cipherTextData = Base64.getDecoder().decode(cipherText)

        val ivBytes = cipherTextData.copyOfRange(0, IV_LENGTH)
        val ciphertextBytes = cipherTextData.copyOfRange(IV_LENGTH, cipherTextData.size)

        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key,IvParameterSpec(ivBytes))
        val decryptedData = cipher.doFinal(ciphertextBytes)
        return String(decryptedData, Charsets.UTF_8)
    }


    fun decrypt3(cipherText: String): String {

        val cipherTextData = Base64.getDecoder().decode(
            cipherText.toByteArray(
                StandardCharsets.UTF_8))
        val ivBytes = cipherTextData.copyOfRange(0, IV_LENGTH)
        val ciphertextBytes = cipherTextData.copyOfRange(IV_LENGTH, cipherTextData.size)
        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key,IvParameterSpec(ivBytes))
        // the part after the IV is Base64-encoded once more
        Log.v("tag", "cypher text: ${Base64.getDecoder().decode(ciphertextBytes)}")
        // The second decode turns the Base64 characters after the prefix into raw cipher bytes;
        // text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        val decryptedData = cipher.doFinal(Base64.getDecoder().decode(ciphertextBytes))
        return String(decryptedData, Charsets.UTF_8)

    }



    fun encrypt(inputText: String): String {
        val cipher = Cipher.getInstance(algorithm)
        val ivBytes = getRandomString(IV_LENGTH).toByteArray()
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ivBytes))
        val encryptedData = cipher.doFinal(inputText.toByteArray(Charsets.UTF_8))
        encryptedData.decodeToString()
        // combine iv and encryptedData
        val result = ivBytes + encryptedData
        "".plus(result.decodeToString())
        return java.util.Base64.getEncoder().encodeToString(result)

    }

    /**
     * Draws each of the length characters uniformly from the 62 ASCII letters and digits, using a
     * new SecureRandom on each call. Each ASCII character is one byte, so a 16-character result
     * serves as a 16-byte IV.
     */
    fun getRandomString(length: Int): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val secureRandom = SecureRandom()
        return (1..length)
            .map { allowedChars[secureRandom.nextInt(allowedChars.size)] }
            .joinToString("")
    }
}
