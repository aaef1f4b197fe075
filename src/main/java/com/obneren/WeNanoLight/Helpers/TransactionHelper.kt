/*
 * Builds, signs and submits Nano state blocks (send, receive and open) through RPC calls on a
 * node, and keeps a proof-of-work value cached for the next block. Each operation chains
 * asynchronous callbacks: it fetches account and block info, fills a StateBlock, hashes and signs
 * its fields, obtains work, then posts a JSON block to the node's process call. Work is cached in
 * shared preferences by setWork after a successful block and reused by getWork once validated
 * against the new block's previous hash. Pending receives run strictly one at a time, and each
 * success is recorded as an activity in Firebase.
 */
package com.obneren.WeNanoLight.Helpers

import android.content.Context
import android.util.Log
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSignatures
import com.rotilho.jnano.commons.NanoUnit
import com.obneren.WeNanoLight.Consts
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import org.json.JSONObject
import java.math.BigDecimal

class TransactionHelper(val context: Context) {

    /**
     * Result handed to receive callers: received mirrors the node's process success, blockHash is
     * the hash of the new block on success, and error carries the node or local failure text.
     */
    data class ReceiveResponse(var received: Boolean, var blockHash: String?, var error:String?)

    /**
     * Single RPC client shared by every method here; all node lookups, work generation and block
     * submission go through it.
     */
    internal val nodeRequest = RPCApiHelper(context)


    /**
     * Builds a send block only after the account's frontier block is confirmed; every early
     * failure still calls completion, with an empty hash and a short error text.
     */
    fun send(sendAccount: String, receiveAccount: String, amountInNano: BigDecimal, privateKey: ByteArray, completion: (SendResponse) -> Unit) {

       nodeRequest.accountInfo(sendAccount)  { accountInfo ->
           if (accountInfo == null){
               completion(SendResponse(false, "", "No accountinfo"))
           } else {
               if (accountInfo.error != ""){
                   completion(SendResponse(false, "", accountInfo.error))
               }else {
                   nodeRequest.blockInfo(accountInfo.frontier) { info ->
                       if (info == null) {
                           completion(SendResponse(false, "", "No connection"))
                       } else {
                           if (info.confirmed == false) {
                               completion(SendResponse(false, "", "Not confirmed"))
                           } else {
                               // New balance is the current raw balance minus the amount converted
                               // to raw, e.g. 500 raw minus an amount worth 200 raw gives a block
                               // balance of 300.
                               val block = StateBlock()
                               block.subtype = "send"

                               val balance = BigDecimal(accountInfo.balance)
                               val amountNano = NanoAmount.of(amountInNano, NanoUnit.NANO).toRaw()
                               val amount = balance.subtract(amountNano)

                               Log.d("INSIDE", "${accountInfo.balance}, $balance, $amount, ${amount.toString()}, ${NanoAmount.ofRaw(amount)}")

                               block.previous = accountInfo.frontier
                               block.representative = accountInfo.representative
                               block.balance = NanoAmount.ofRaw(amount)
                               block.account = sendAccount
                               block.link = receiveAccount

                               // The signature covers account, previous, representative, balance
                               // and link; work is fetched afterwards because it is not part of
                               // the signed hash.
                               val hash = NanoBlocks.hashStateBlock(block.account, block.previous, block.representative, block.balance, block.link)
                               val sig = NanoSignatures.sign(privateKey, hash)

                               // Work must be valid for the previous hash, so the frontier is the
                               // input here.
                               getWork(block.previous) { getWork ->
                                   val json = JSONObject()
                                   json.put("type", "state")
                                   json.put("account", sendAccount)
                                   json.put("previous", block.previous)
                                   json.put("link", receiveAccount)
                                   // Balance goes into the JSON as the plain raw decimal string,
                                   // the same value hashed above.
                                   json.put("balance", amount.toString())
                                   json.put("representative", block.representative)
                                   json.put("signature", sig)
                                   json.put("work", getWork)

                                   // Completion is called before work pre-generation starts, so
                                   // callers do not wait on it; the new block hash becomes the
                                   // input for the next cached work.
                                   nodeRequest.process(block.subtype!!, json) { processResponse ->
                                       completion(SendResponse(processResponse.success, processResponse.hash, processResponse.error))

                                       if (processResponse.success) {
                                           // Workgenerate for next use
                                           setWork(processResponse.hash!!)
                                       }
                                   }
                               }
                           }
                       }
                   }
               }
           }
        }

    }


    /**
     * Starts the sequential receive chain at index 0 with no frontier yet.
     */
    fun receivePendingBlocks(pendingBlocks: ArrayList<PendingBlock>){
        receiveBlocks(pendingBlocks, 0, null)
    }

    /**
     * Recursive step: i is the next index and frontier is the hash of the block created by the
     * previous step, null if that step failed. Example: with two blocks where the first yields H1
     * and the second fails, the chain ends with frontier null and no work is pre-generated.
     */
    private fun receiveBlocks(pendingBlocks: ArrayList<PendingBlock>, i: Int, frontier: String?){
        if (i == pendingBlocks.size) {
            // All blocks handled: workgenerate for next use
            if (frontier != null) {
                setWork(frontier)
            }
            return
        }

        // Blocks are received one after another; each callback starts the next one.
        val block = pendingBlocks[i]

        receive(block.blockHash) { receiveResponse ->
            if (receiveResponse.received) {
                // Record the receive as an activity, then drop the pending block
                FirebaseHelper().getTransaction(block.blockHash) {
                    if (it != null) {
                        val activity = FirebaseHelper().createReceiveActivityFromTransaction(it)
                        FirebaseHelper().addActivityToDB(activity)
                        receiveBlocks(pendingBlocks, i + 1, receiveResponse.blockHash)
                    } else {
                        // When Firebase has no record of the send, a transaction is rebuilt from
                        // the node's block info; if that also yields null, no activity is written
                        // but the chain still moves on.
                        val transactionHelper = TransactionHelper(WeNanoApp.instance)
                        transactionHelper.createTransactionFromBlockHash(block.blockHash) { newTransaction ->
                            if (newTransaction != null) {
                                val activity =
                                    FirebaseHelper().createReceiveActivityFromTransaction(
                                        newTransaction
                                    )
                                FirebaseHelper().addActivityToDB(activity)
                            }

                            receiveBlocks(pendingBlocks, i + 1, receiveResponse.blockHash)
                        }
                    }
                }

                // The pending entry is deleted right after the lookup is started, without waiting
                // for the activity to be stored.
                FirebaseHelper().deletePendingBlock(block)
            } else {
                // Only a block the node no longer lists as pending is removed; other failures
                // leave the entry so a later run can retry it.
                if (receiveResponse.error == "Not Pending") {
                    FirebaseHelper().deletePendingBlock(block)
                }
                receiveBlocks(pendingBlocks, i + 1, receiveResponse.blockHash)
            }
        }
    }


    /**
     * Receives one pending block for the logged-in user with the key derived from the stored seed
     * at index 0; the new balance is the account balance plus the pending amount, or just the
     * amount when opening.
     */
    fun receive(pendingBlockHash: String, completion: (TransactionHelper.ReceiveResponse) -> Unit) {
        val user = UserManager.getUser() ?: return

        val seed = WeNanoApp.sPrefs.getSeed() ?: return
        val privateKey = NanoKeys.createPrivateKey(seed, 0)

        // If the block is not pending, completion gets a "Not Pending" error.
        nodeRequest.isPending(pendingBlockHash) { isPending ->
            if (isPending) {
                nodeRequest.blockInfo(pendingBlockHash) { blockInfo ->

                    if (blockInfo == null){
                        completion(ReceiveResponse(false, null, "No Blockinfo"))
                        return@blockInfo
                    }

                    if (blockInfo.confirmed == false) {
                        completion(ReceiveResponse(false, null, "Not confirmed"))
                        return@blockInfo
                    }

                    val amount = blockInfo.amount

                    nodeRequest.accountInfo(user.accountID) { accountInfo ->
                        if (accountInfo == null){
                            completion(ReceiveResponse(false, null, "No accountinfo"))
                            return@accountInfo
                        }

                        val block = StateBlock()
                        block.subtype = "receive"
                        block.account = user.accountID
                        block.link = pendingBlockHash
                        if (accountInfo.error != ""){
                            // An unknown account means this is its first block, so an open block
                            // is built with a zero previous, the default representative and the
                            // pending amount as its whole balance.
                            if (accountInfo.error == "Account not found") {
                                block.subtype = "open"

                                block.balance = NanoAmount.ofRaw(amount)
                                block.previous = Consts.ZERO_AMT
                                block.representative = Consts.defaultRepresentative
                            }
                        }else {
                            val balance = BigDecimal(accountInfo.balance)
                            // Example: a balance of 300 raw receiving 200 raw gives a block
                            // balance of 500 raw.
                            val newBalance = balance.add(BigDecimal(amount))

                            block.subtype = "receive"
                            block.balance = NanoAmount.ofRaw(newBalance)
                            block.previous = accountInfo.frontier
                            block.representative = accountInfo.representative

                        }

                        val hash = NanoBlocks.hashStateBlock(block.account,
                                block.previous,
                                block.representative,
                                block.balance,
                                block.link)
                        val signature = NanoSignatures.sign(privateKey, hash)

                        // Work input defaults to the previous hash; for an open block it is
                        // replaced below.
                        var work = block.previous

                        // An open block has no previous block, so work is computed on the public key
                        if (block.subtype?.equals("open") == true) {
                            val publicKey = NanoKeys.createPublicKey(privateKey)
                            work = NanoHelper.toHex(publicKey)
                        }

                        getWork(work) { getWork ->
                            val json = JSONObject()
                            json.put("type", "state")
                            json.put("account", user.accountID)
                            json.put("previous", block.previous)
                            json.put("link", pendingBlockHash)
                            json.put("balance", block.balance.toString())
                            json.put("representative", block.representative)
                            json.put("signature", signature)
                            json.put("work", getWork)

                            // The subtype is passed separately from the JSON, so it must be set to
                            // open or receive by this point.
                            nodeRequest.process(block.subtype!!, json) { processResponse ->
                                completion(ReceiveResponse(processResponse.success, processResponse.hash, processResponse.error))
                            }
                        }
                    }
                }
            } else {
                completion(ReceiveResponse(false, null, "Not Pending"))
            }
        }

    }

    /**
     * Resolves block hashes into PendingBlock entries, skipping any that return null or an error.
     * Entries are added in the order callbacks arrive, not input order; with three hashes where
     * one lookup returns null, completion receives two entries once the third callback lands.
     */
    fun blocksToPendingBlocks(blocks: ArrayList<String>,  completion: (ArrayList<PendingBlock>) -> Unit){
        val blocksResponse = arrayListOf<PendingBlock>()

        // The counter goes up and is checked in each callback. With an empty list the
        // loop never runs, so completion is never called.
        var blockIterate = 0
        for (block in blocks) {
            nodeRequest.blockInfo(block){ blockResponse ->
                blockIterate += 1

                // Continue even if connection slow
                if (blockResponse != null) {
                    if (blockResponse.error == "") {
                        blocksResponse.add(PendingBlock(block, "", blockResponse.amount, blockResponse.blockAccount, blockResponse.subtype))
                    }
                }

                // Callback if last callback arrived
                if (blockIterate == blocks.size) {
                    completion(blocksResponse)
                }
            }
        }
    }

    /**
     * Rebuilds a Transaction only for send blocks; any other subtype, a node error or a missing
     * response gives null.
     */
    fun createTransactionFromBlockHash(blockHash: String, completion: (Transaction?) -> Unit){
        val user = UserManager.getUser() ?: return

        nodeRequest.blockInfo(blockHash) {blockInfo ->
            if (blockInfo != null) {
                if (blockInfo.error == "") {
                    if (blockInfo.subtype == "send") {
                        val sendAccount = blockInfo.blockAccount
                        val confirmed = blockInfo.confirmed
                        val receiveAccount = blockInfo.linkAsAccount
                        // Raw amount is converted to whole Nano as a Double for display storage.
                        val amount = NanoAmount.of(blockInfo.amount, NanoUnit.RAW).toNano().toDouble()
                        val timestamp = blockInfo.timestamp.toDouble()

                        var sAccName = ""
                        var rAccName = ""

                        // Only the side matching the current user gets the nickname; if the user
                        // is neither sender nor receiver, both names stay empty.
                        if (user.accountID == sendAccount){
                            sAccName = user.nickName
                        }else if(user.accountID == receiveAccount) {
                            rAccName = user.nickName
                        }

                        val transaction = Transaction(sendAccount, blockHash, confirmed, false, sendAccount, receiveAccount, sAccName, rAccName, amount, "", timestamp, "", "send", "transaction", true)

                        completion(transaction)
                    } else {
                        completion(null)
                    }
                } else {
                    completion(null)
                }
            } else {
                completion(null)
            }
        }
    }

    /**
     * Generates work for the given hash and caches it; a null response leaves the old cached value
     * in place.
     */
    fun setWork(blockHash: String){
        nodeRequest.generateWork(blockHash){ workResponse ->
            if (workResponse != null){
                WeNanoApp.sPrefs.setWork(workResponse)
            }
        }
    }

    /**
     * Returns cached work when the node says it is valid for this hash, otherwise asks the node to
     * generate new work; a failed generation yields an empty string rather than no callback.
     */
    fun getWork(blockHash: String, completion: (String) -> Unit){
        val work = WeNanoApp.sPrefs.getWork().toString()
        if (work != "") {
            nodeRequest.validateWork(blockHash, work) { valid ->
                if (!valid){
                    nodeRequest.generateWork(blockHash){ generated ->
                        completion(generated ?: "")
                    }
                } else {
                    completion(work)
                }
            }
        } else {
            nodeRequest.generateWork(blockHash){ generated ->
                completion(generated ?: "")
            }
        }
    }

}
