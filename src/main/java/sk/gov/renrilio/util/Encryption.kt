/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding under a key built from the UTF-8 bytes
 * of the secret, and decrypts the same format. encrypt draws a fresh 16-character IV, puts it in
 * front of the ciphertext and Base64-encodes the whole. decrypt reverses this by splitting off the
 * first 16 decoded bytes as the IV.
 */
package sk.gov.renrilio.util

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Encryption(var secretKey: String) {
    val IV_LENGTH = 16
    val algorithm = "AES/CBC/PKCS5Padding"
    /**
     * AES accepts only 16, 24 or 32 key bytes, so a secret of any other UTF-8 length makes cipher
     * init throw.
     */
    val key = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
    var randomStr: String = getRandomString(16)
    var ivInByte: ByteArray = randomStr.toByteArray()
    val iv = IvParameterSpec(ivInByte)

    fun decrypt(cipherText: String): String {
        val cipherTextData = Base64.getDecoder().decode(cipherText)
        // Input that decodes to fewer than 16 bytes makes copyOfRange throw before any
        // deciphering.
        val ivBytes = cipherTextData.copyOfRange(0, IV_LENGTH)
        val ciphertextBytes = cipherTextData.copyOfRange(IV_LENGTH, cipherTextData.size)
        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key,IvParameterSpec(ivBytes))
        val decryptedData = cipher.doFinal(ciphertextBytes)
        return String(decryptedData, Charsets.UTF_8)
    }



    fun encrypt(inputText: String): String {
        val cipher = Cipher.getInstance(algorithm)
        val ivBytes = getRandomString(IV_LENGTH).toByteArray()
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ivBytes))

        // A 5-byte input pads to one 16-byte block, so with the IV the result holds 32 bytes and
        // encodes to 44 Base64 characters.
        val encryptedData = cipher.doFinal(inputText.toByteArray(Charsets.UTF_8))
        // combine iv and encryptedData
        val result = ivBytes + encryptedData + "".toByteArray()
        return java.util.Base64.getEncoder().encodeToString(result)

    }

    fun getRandomString(length: Int): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val secureRandom = SecureRandom()
        return (1..length)
            .map { allowedChars[secureRandom.nextInt(allowedChars.size)] }
            .joinToString("")
    }
}
