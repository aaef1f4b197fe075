/*
 * Ignores whether the request succeeded and always re-runs the verification check.
 */
package com.obneren.WeNanoLight

class VerifyRequestConfirmCallback(private val activity: SpothubActivity): (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        activity.checkVerification()
    }
}
