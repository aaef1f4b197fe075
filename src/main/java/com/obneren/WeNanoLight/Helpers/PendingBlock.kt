package com.obneren.WeNanoLight.Helpers

/**
 * A send waiting to be received by receiveAccount; amount is raw. A data class, so the same block
 * is not collected twice.
 */
data class PendingBlock(
    val blockHash: String,
    val receiveAccount: String,
    val amount: String,
    val senderAccount: String,
    val subtype: String
)
