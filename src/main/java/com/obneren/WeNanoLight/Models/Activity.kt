package com.obneren.WeNanoLight.Models

/**
 * A feed entry of the "activities" collection. Every parameter has a default, so Firestore's
 * toObject can build one. imageType/imageName are filled in after loading and are not stored.
 */
data class Activity(
    var ID: String = "",
    var requestID: String? = "",
    var userAccount: String = "",
    var type: String = "",
    var sender: String = "",
    var receiver: String = "",
    var title: String = "",
    var message: String = "",
    var amount: String = "",
    var timeSent: Double = 0.0,
    var notified: Boolean = false,
    var deleted: Boolean = false,
    var displayBanner: Boolean = false,
    var bannerTitle: String = "",
    var imageType: String = "",
    var imageName: String = ""
) {
    var image: String = ""
}
