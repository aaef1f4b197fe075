/*
 * Builds the request body from the spot settings and the signed-in user's account, gets a fresh
 * Firebase ID token, posts both to the spot-creation endpoint and hands the returned address to
 * onSuccess. Failures at each stage go to onFailure.
 */
package com.obneren.WeNanoLight.Spot

import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import org.json.JSONObject

/**
 * Asks the server to set up a new spot. The server makes the spot's account and document and
 * answers with the account's address, which the host then pays the start balance into.
 */
class SpotCreator(private val api: API) {

    fun create(
        title: String,
        startBalance: Double,
        payoutAmount: Double,
        durationDays: Int,
        latitude: Double,
        longitude: Double,
        range: Int,
        daysBetweenPayout: Int,
        isGlobal: Boolean,
        chatLocalization: String,
        payoutRestriction: Boolean,
        requireContent: Boolean,
        contentType: String,
        customInstructions: String,
        chatRestriction: Boolean,
        allowContent: Boolean,
        moderateContent: Boolean,
        hasMarketplace: Boolean,
        hasWeNanoMarket: Boolean,
        onSuccess: (address: String) -> Unit,
        onFailure: (Throwable) -> Unit
    ) {
        // Without a signed-in user, onFailure runs and nothing is sent. The user's accountID
        // becomes the body's hostAccount.
        val user = UserManager.user ?: return onFailure(IllegalStateException("No user signed in"))
        // Several parameters go out under different key names: payoutAmount as minPayout,
        // durationDays as duration, range as distancePayout, requireContent as
        // payoutContentRequirement, and customInstructions as verificationInstructions.
        val body = JSONObject()
            .put("hostAccount", user.accountID)
            .put("title", title)
            .put("initialAmount", startBalance)
            .put("minPayout", payoutAmount)
            .put("duration", durationDays)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("distancePayout", range)
            .put("daysBetweenPayout", daysBetweenPayout)
            .put("isGlobal", isGlobal)
            .put("chatLocalization", chatLocalization)
            .put("payoutRestriction", payoutRestriction)
            .put("payoutContentRequirement", requireContent)
            .put("payoutContentType", contentType)
            .put("verificationInstructions", customInstructions)
            .put("chatRestriction", chatRestriction)
            .put("allowContent", allowContent)
            .put("moderateContent", moderateContent)
            .put("hasMarketplace", hasMarketplace)
            .put("hasWeNanoMarket", hasWeNanoMarket)
        val currentUser = WeNanoApp.firebaseAuth.currentUser ?: return onFailure(IllegalStateException("Not signed in"))
        // Passing true forces Firebase to fetch a new token rather than reuse a cached one.
        currentUser.getIdToken(true).addOnSuccessListener { result ->
            api.postReqJson("https://api.spotpay.example/v1/spots/create", result.token.toString(), body) { response, error ->
                val address = response?.let { runCatching { JSONObject(it).optString("address") }.getOrNull() }
                // A reply that is not JSON, or has a missing or empty "address" (e.g.
                // {"address":""}), gives null or empty here and reports "No spot address in
                // reply". Only when there is no response at all is the request's own error passed
                // on.
                if (address.isNullOrEmpty()) onFailure(if (response == null) error else IllegalStateException("No spot address in reply"))
                else onSuccess(address)
            }
        }.addOnFailureListener { onFailure(it) }
    }
}
