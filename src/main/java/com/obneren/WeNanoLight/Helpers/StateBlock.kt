package com.obneren.WeNanoLight.Helpers

import com.rotilho.jnano.commons.NanoAmount

/**
 * Every field defaults to an empty or zero value; subtype to null until the caller sets it.
 */
data class StateBlock(
    var account: String = "",
    var previous: String = "",
    var representative: String = "",
    var balance : NanoAmount = NanoAmount.ofRaw("0"),
    var link: String = "",
    var subtype: String? = null
)
