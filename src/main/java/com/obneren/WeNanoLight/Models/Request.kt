/*
 * Holds one request between two Person values, with its reply, amount, status flags and times, and
 * has no behaviour of its own.
 */
package com.obneren.WeNanoLight.Models

class Request(var ID: String, var requester: Boolean, var from: Person, var to: Person, var description: String, var detail: String,
              var reply: String, var amount: Double, var read: Boolean, var payed: Boolean, var rejected: Boolean,
              var cancelled: Boolean, var timeSent: Double, var timeResponse: Double)
