/*
 * States of the user in one promotion, switched on by PromoActionClickListener.
 */
package com.obneren.WeNanoLight.maps

enum class UserPromoStatus {
    NotSignedUp,
    SignedUp,
    TooFarAway,
    BoughtIn,
    Delivered,
    Pending,
    NA
}
