package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Helpers.BlockInfo
import com.obneren.WeNanoLight.Helpers.PendingBlock
import kotlin.jvm.internal.Ref

/**
 * Receives info about a pending block. The completion is called after all pending blocks from an
 * EventListener have been iterated through. So blockInfo will be called multiple times.
 */
class PendingBlockInfoCallback(val outer: PendingBlocksEventListener,
                               val blockHash: String, val iterate: Ref.IntRef,
                               val receiveAccount: String, val amount: String,
                               val senderAccount: String, val documents: QuerySnapshot)
    : (BlockInfo?) -> Unit {
    override fun invoke(info: BlockInfo?) {
        if (info != null && info.error == "") {
            // The counter is bumped only inside this async result, so a block counts as handled
            // once its pending status is known.
            outer.helper.nodeRequest.isPending(blockHash) { isPending ->
                iterate.element++
                val pendingBlock = PendingBlock(blockHash, receiveAccount, amount,
                        senderAccount, info.subtype)
                // Pending blocks are kept at most once each; non-pending ones are removed from the
                // database and left out of the result.
                if (isPending) {
                    if (!outer.pendingBlocks.element.contains(pendingBlock)) {
                        outer.pendingBlocks.element.add(pendingBlock)
                    }
                    if (iterate.element == documents.documents.size) {
                        outer.completion(outer.pendingBlocks.element)
                    }
                } else {
                    // clean up DB
                    outer.helper.deletePendingBlock(pendingBlock)
                    if (iterate.element == documents.documents.size) {
                        // don't add this block, but still return the collected blocks
                        outer.completion(outer.pendingBlocks.element)
                    }
                }
            }
        } else {
            // Failed lookups (null info or a non-empty error) are still counted, so the total can
            // reach the document count without them.
            iterate.element++
            if (iterate.element == documents.documents.size) {
                outer.completion(outer.pendingBlocks.element)
            }
        }
    }
}
