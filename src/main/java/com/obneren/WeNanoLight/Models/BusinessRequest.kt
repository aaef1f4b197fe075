/*
 * Holds one payment request from a Business to a Person, with its amount in two currencies, a
 * reply and mutable status flags.
 */
package com.obneren.WeNanoLight.Models

import com.obneren.WeNanoLight.Business

class BusinessRequest(
    var ID: String,
    var from: Business,
    var to: Person,
    var description: String,
    var detail: String,
    var reply: String,
    var amount: Double,
    var amountLocalCur: Double,
    var localCur: String,
    var read: Boolean,
    var payed: Boolean,
    var rejected: Boolean,
    var cancelled: Boolean,
    var timeSent: Double,
    var timeResponse: Double
)
