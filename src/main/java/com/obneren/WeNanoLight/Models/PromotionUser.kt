/*
 * Holds one account's sign-up, purchase and delivery state for a promotion, with no behaviour of
 * its own.
 */
package com.obneren.WeNanoLight.Models

class PromotionUser(var accountID: String, var promoID: String, var businessID: String, var nickName: String, var signedUp: Boolean,
                    var boughtIn: Boolean, var timeSignedUp: Double, var timeBought: Double, var boughtHash: String, var delivered: Boolean,
                    var confirmedDelivered: Boolean)
