package com.obneren.WeNanoLight

/**
 * App-wide constants.
 */
object Consts {
    // Block explorer; "block/<hash>" and "account/<account>/history" are appended.
    const val explorer = "https://nanocrawler.cc/explorer/"
    // Representative set on the open block of a new account.
    const val defaultRepresentative = "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k"
    // The previous field of an open block: 32 zero bytes in hex.
    const val ZERO_AMT = "0000000000000000000000000000000000000000000000000000000000000000"

    const val nickNameLimit = 15
    const val nickNameMin = 4

    // Staging builds fund new accounts from this account; left empty, never a real key.
    const val betaAccount = ""
    const val betaPrivateKey = ""

    // Paths on the phone verification service.
    const val TWILIO_SHOULD_VERIFY = "/v1/twilio/shouldVerify"
    const val TWILIO_VERIFY = "/v1/twilio/verify"
    const val TWILIO_CHECK = "/v1/twilio/check"

    // How often the verification service asks for phone verification before a payout.
    const val NEVER = "never"
    const val ONCE = "once"
    const val RANDOM = "random"
    const val ALWAYS = "always"
}
