package com.obneren.WeNanoLight.Helpers

class AccountValidator {

    companion object {
        private val ACCOUNT_LENGTH = 65
        @JvmStatic fun accountToEmail(account: String): String {
            return "$account@mail.example"
        }
        @JvmStatic fun isAccountValid(account: String): Boolean {
            val accountCharSet = "[a-z13456789]".toRegex()
            val hasValidChars = accountCharSet.containsMatchIn(account)
            var hasPrefix = false
            // Legacy "xrb_" addresses are one character shorter than "nano_" ones
            var expectedLength = ACCOUNT_LENGTH
            if (account.contains("nano_".toRegex()) || account.contains("xrb_".toRegex())) {
                hasPrefix = true
                if (account.contains("xrb_".toRegex())) {
                    expectedLength = 64
                }
            }
            var hasValidLength = false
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
