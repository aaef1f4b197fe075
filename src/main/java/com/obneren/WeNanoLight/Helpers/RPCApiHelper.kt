/*
 * Sends Nano node RPC actions as JSON POST requests and hands each reply to a completion callback
 * as a result type. Every public method builds a body with an "action" field and passes it to
 * post, which queues it on the shared queue. The reply is then turned into one of three outcomes:
 * a connection failure, the node's "error" text, or the parsed fields. Results arrive only after
 * the call has returned, so callers must do their follow-up work inside the completion.
 */
package com.obneren.WeNanoLight.Helpers

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.rotilho.jnano.commons.NanoAmount
import org.json.JSONObject

// Nano node RPC client. The node's URL is the system property "nano.node.url", read at each call.
class RPCApiHelper(val context: Context) {

    /**
     * On success, hash is the new block's hash and error is empty; on failure, hash is empty and
     * error holds the node's text or "No connection".
     */
    data class ProcessResponse(var success: Boolean, var hash: String, var error: String)

    /**
     * Hashes of receivable blocks; a failed request also gives an empty list, so it cannot be told
     * apart from an account with nothing pending.
     */
    data class PendingResponse(var blocks: ArrayList<String>)

    companion object {
        // One queue for every helper, started on first use; node answers are never cached.
        private val queue: RequestQueue by lazy { RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() } }
    }

    /**
     * Falls back to a node on the same host at the default RPC port when the property is unset.
     */
    private fun nodeUrl() = System.getProperty("nano.node.url") ?: "http://127.0.0.1:7076"

    // A failed connection gives null; a node error comes back as a JSON object with "error".
    private fun post(body: JSONObject, completion: (JSONObject?) -> Unit) {
        val req = JsonObjectRequest(Request.Method.POST, nodeUrl(), body,
            Response.Listener { response -> completion(response) },
            Response.ErrorListener { completion(null) })
        // Sent once: a resent process would come back as "Old block".
        req.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(req)
    }

    /**
     * A connection failure gives null, but a node error still gives a zero-filled AccountInfo with
     * the node's message, so callers must check both.
     */
    fun accountInfo(account: String, completion: (AccountInfo?) -> Unit) {
        val body = JSONObject().put("action", "account_info").put("account", account)
            .put("representative", "true").put("pending", "true")
        post(body) { json ->
            if (json == null) completion(null)
            else if (json.has("error")) completion(AccountInfo("", "", "0", 0.0, "0", json.getString("error")))
            else {
                // The balance stays a raw string, and the Nano value is derived from it; for
                // example, 10^30 raw becomes 1.0.
                val balance = json.optString("balance", "0")
                completion(AccountInfo(json.optString("frontier"), json.optString("representative"), balance,
                    NanoAmount.ofRaw(balance).toNano().toDouble(), json.optString("pending", "0"), ""))
            }
        }
    }

    fun blockInfo(hash: String, completion: (BlockInfo?) -> Unit) {
        // With json_block set, "contents" comes back as an object, so link_as_account can be read
        // from it directly.
        post(JSONObject().put("action", "block_info").put("hash", hash).put("json_block", "true")) { json ->
            if (json == null) completion(null)
            else if (json.has("error")) completion(BlockInfo(json.getString("error")))
            else {
                val contents = json.optJSONObject("contents") ?: JSONObject()
                // local_timestamp is parsed with toLong, so a non-numeric value throws inside the
                // callback.
                completion(BlockInfo("", json.optString("confirmed") == "true", json.optString("amount", "0"),
                    json.optString("block_account"), json.optString("subtype"),
                    contents.optString("link_as_account"), json.optString("local_timestamp", "0").toLong()))
            }
        }
    }

    fun process(subtype: String, block: JSONObject, completion: (ProcessResponse) -> Unit) {
        // The subtype lets the node check that the block is the send, receive, open or change it
        // claims to be.
        val body = JSONObject().put("action", "process").put("json_block", "true")
            .put("subtype", subtype).put("block", block)
        post(body) { json ->
            if (json == null) completion(ProcessResponse(false, "", "No connection"))
            else if (json.has("error")) completion(ProcessResponse(false, "", json.getString("error")))
            else completion(ProcessResponse(true, json.getString("hash"), ""))
        }
    }

    fun generateWork(hash: String, completion: (String?) -> Unit) {
        // Null covers both a lost connection and a node error, so callers cannot tell them apart.
        post(JSONObject().put("action", "work_generate").put("hash", hash)) { json ->
            completion(if (json == null || json.has("error")) null else json.optString("work", null))
        }
    }

    fun validateWork(hash: String, work: String, completion: (Boolean) -> Unit) {
        // Either "valid_all" or "valid" set to "1" counts, so replies in either of the two forms
        // are accepted.
        post(JSONObject().put("action", "work_validate").put("hash", hash).put("work", work)) { json ->
            completion(json != null && (json.optString("valid_all") == "1" || json.optString("valid") == "1"))
        }
    }

    fun isPending(hash: String, completion: (Boolean) -> Unit) {
        post(JSONObject().put("action", "pending_exists").put("hash", hash)) { json ->
            completion(json != null && json.optString("exists") == "1")
        }
    }

    // With a threshold the node answers "blocks" as {hash: amount}; without one, as [hash].
    fun getPending(account: String, thresholdRaw: String, completion: (PendingResponse) -> Unit) {
        val body = JSONObject().put("action", "pending").put("account", account).put("threshold", thresholdRaw)
        post(body) { json ->
            val blocks = ArrayList<String>()
            // Only one of these two lines finds "blocks", depending on its shape, so no hash is
            // added twice.
            json?.optJSONObject("blocks")?.keys()?.forEach { blocks.add(it) }
            json?.optJSONArray("blocks")?.let { for (i in 0 until it.length()) blocks.add(it.getString(i)) }
            completion(PendingResponse(blocks))
        }
    }
}
