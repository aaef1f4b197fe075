/*
 * Holds one account's profile and settings in mutable properties: identifiers, nickname, tip
 * amounts, pocket-account choice, authentication preferences, and the verification and suspension
 * flags.
 */
package com.obneren.WeNanoLight.Models

data class User(
    var userID: String,
    var deviceID: String,
    var nickName: String,
    var email: String,
    var accountID: String,
    var mainAccountIndex: Long,
    var representative: String,
    var isPrivate: Boolean,
    var quickTipBaseValue:Double,
    var minimumReceive:Double,
    var usePocketAccount:Boolean,
    var pocketAccountIndex:Int,
    var authForQuickTip: Boolean,
    var authOnLaunch: Boolean,
    var person: Person,
    var FCMToken: String,
    var isVerified: Boolean,
    var suspended: Boolean
)
