/*
 * Reports success of a task that has no result value as true to completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener

internal class UpdateMarketItemSuccessListener(val completion: (Boolean) -> Unit)
    : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) = this.completion(true)
}
