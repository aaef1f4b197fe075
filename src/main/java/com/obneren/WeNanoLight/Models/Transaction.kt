/*
 * Mutable record of one transfer between a sender and a receiver, with amount, note, time and
 * flags for confirmation, in-app use and user notification.
 */
package com.obneren.WeNanoLight.Models

data class Transaction(var userAccount: String, var blockhash: String, var confirmed: Boolean, var inApp: Boolean, var sender: String,
                        var receiver: String, var senderNickName: String, var receiverNickName: String, var amount: Double, var note: String, var time: Double,
                        var requestID: String, var subType: String , var category: String, var notifyUser: Boolean)
