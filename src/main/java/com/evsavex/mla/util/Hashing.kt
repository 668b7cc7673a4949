/*
 * Hashes text to a lower-case hex MD5 string, using a fresh digest on every call and keeping no
 * state.
 */
package com.evsavex.mla.util

import java.security.MessageDigest

object Hashing {

    /** The MD5 digest of the UTF-8 bytes of input, as 32 lower-case hex digits. */
    fun md5(input: String): String =
        MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
