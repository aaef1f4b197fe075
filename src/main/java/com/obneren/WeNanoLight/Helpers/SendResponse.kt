/*
 * Holds whether a send succeeded, its hash and an error text.
 */
package com.obneren.WeNanoLight.Helpers

data class SendResponse(var sent: Boolean, var hash: String, var error: String)
