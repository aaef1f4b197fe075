/*
 * Cancels the timer Runnable currently held in the shared Ref by removing its pending posts from
 * the handler. Other posts stay queued.
 */
package com.obneren.WeNanoLight

import android.os.Handler
import kotlin.jvm.internal.Ref

class PayoutTimerCanceller (private val handler: Handler, private val myTimer: Ref.ObjectRef<Runnable>): Function0<Unit> {
    override fun invoke() {
        handler.removeCallbacks(myTimer.element)
    }

}
