package com.obneren.WeNanoLight.Helpers

import com.rotilho.jnano.commons.NanoAmount

/**
 * Every field except subtype defaults to an empty or zero value.
 */
data class StateBlock(
    var account: String = "",
    var previous: String = "",
    var representative: String = "",
    var balance : NanoAmount = NanoAmount.ofRaw("0"),
    var link: String = "",
    var subtype: String
)
