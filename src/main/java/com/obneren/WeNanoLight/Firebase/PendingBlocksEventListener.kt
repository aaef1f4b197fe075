package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Helpers.PendingBlock
import kotlin.jvm.internal.Ref

/**
 * Return all pending blocks that are registered in Firestore
 */
class PendingBlocksEventListener(val helper: FirebaseHelper,
                                 val completion: ((ArrayList<PendingBlock>) -> Unit),
                                 val pendingBlocks: Ref.ObjectRef<ArrayList<PendingBlock>>) :
        EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // A null snapshot reports an empty list.
        if (snapshot != null) {
            if (!snapshot.isEmpty) {
                // A fresh list for each non-empty snapshot, shared with every callback through
                // outer.pendingBlocks.
                pendingBlocks.element = ArrayList()
                // counts the handled documents to find out when all are done
                val iterate = Ref.IntRef()
                iterate.element = 0
                // Every document in the snapshot triggers a lookup.
                for (document in snapshot.documents) {
                    run {
                        val blockHash = document["blockHash"]
                                // Missing fields become empty strings and are still sent to
                                // blockInfo.
                                as? String ?: ""
                        val receiveAccount = document["receiveAccount"]
                                as? String ?: ""
                        val amount = document["amount"]
                                as? String ?: ""
                        val senderAccount = document["senderAccount"]
                                as? String ?: ""

                        // All callbacks for this snapshot share the same counter and snapshot,
                        // which they use to detect the last one.
                        val callback = PendingBlockInfoCallback(this, blockHash, iterate, receiveAccount, amount, senderAccount, snapshot)
                        helper.nodeRequest.blockInfo(blockHash, callback)
                    }
                }
            } else {
                // The list is reset here, so an empty snapshot returns no blocks.
                pendingBlocks.element = ArrayList()
                completion(pendingBlocks.element)
            }
        } else {
            completion(ArrayList())
        }
    }
}
