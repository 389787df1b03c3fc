package com.example.util

import java.security.MessageDigest
import java.security.SecureRandom

/** Salted SHA-256 of the app PIN; only the salt and the hash are stored, never the PIN. */
object PasscodeHasher {

    fun generateSaltHex(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun hashPin(pin: String, saltHex: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest((saltHex + pin).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** A missing salt or hash never verifies. */
    fun verifyPin(pin: String, saltHex: String, expectedHash: String): Boolean {
        if (saltHex.isEmpty() || expectedHash.isEmpty()) return false
        return MessageDigest.isEqual(hashPin(pin, saltHex).toByteArray(), expectedHash.toByteArray())
    }
}
