/*
 * Receives pending blocks reported by the RPC API. Blocks are first converted to pending blocks,
 * then received in the conversion's callback; an empty response does nothing.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Helpers.RPCApiHelper

class PendingResponseHandler(activity: DashboardActivity) : (RPCApiHelper.PendingResponse) -> Unit {
    private var activity: DashboardActivity

    init {
        this.activity = activity
    }

    override fun invoke(pendingResponse: RPCApiHelper.PendingResponse) {
        if (pendingResponse.blocks.size > 0) {
            activity.transactionHelper.blocksToPendingBlocks(pendingResponse.blocks, { pendingBlocks ->
                activity.transactionHelper.receivePendingBlocks(pendingBlocks)
            })
        }
    }
}
