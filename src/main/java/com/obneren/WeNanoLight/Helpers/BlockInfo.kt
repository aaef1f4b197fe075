package com.obneren.WeNanoLight.Helpers

/**
 * A node's block_info reply: amount is raw, timestamp in seconds. A failed lookup has
 * only its error set; a found block has an empty error.
 */
data class BlockInfo(
    var error: String,
    var confirmed: Boolean = false,
    var amount: String = "0",
    var blockAccount: String = "",
    var subtype: String = "",
    var linkAsAccount: String = "",
    var timestamp: Long = 0
)
