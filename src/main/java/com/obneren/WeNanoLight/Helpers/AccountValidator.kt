/*
 * Static helpers for account strings: an account is valid only with a full regex match, a nano_ or
 * xrb_ prefix and the exact length for that prefix.
 */
package com.obneren.WeNanoLight.Helpers

class AccountValidator {

    companion object {
        private val ACCOUNT_LENGTH = 65
        @JvmStatic fun accountToEmail(account: String): String {
            return "$account@mail.example"
        }
        @JvmStatic fun isAccountValid(account: String): Boolean {
            // matches covers the whole string, so an uppercase letter, a 0, a 2 or a second
            // underscore rejects the account.
            val accountCharSet = "(nano_|xrb_)[a-z13456789]+".toRegex()
            val hasValidChars = accountCharSet.matches(account)
            var hasPrefix = false
            // Legacy "xrb_" addresses are one character shorter than "nano_" ones
            var expectedLength = ACCOUNT_LENGTH
            if (account.startsWith("nano_") || account.startsWith("xrb_")) {
                hasPrefix = true
                if (account.startsWith("xrb_")) {
                    expectedLength = 64
                }
            }
            var hasValidLength = false
            // Example: nano_ plus 60 characters is 65 long and passes; xrb_ plus 60 characters is
            // 64 long and passes.
            if (account.length == expectedLength) {
                hasValidLength = true
            }
            return hasValidChars && hasPrefix && hasValidLength
        }

        @JvmStatic fun checkAccountExist(account: String) : Boolean {
            return true
        }
    }


}
