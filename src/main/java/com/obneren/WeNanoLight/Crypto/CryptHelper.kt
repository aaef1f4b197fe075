package com.obneren.WeNanoLight.Crypto

import java.security.MessageDigest

/**
 * Derives the Firebase Auth password of an account from its seed, so the same seed always signs
 * in to the same account and the seed itself never leaves the device.
 */
class CryptHelper {

    // SHA-256 of the seed, as 64 lower-case hex characters.
    fun generatePassword(seed: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(seed).joinToString("") { "%02x".format(it) }
    }
}
