package com.obneren.WeNanoLight.Models

import com.obneren.WeNanoLight.R

/**
 * The avatars a user can pick, as drawable resource IDs.
 */
class Avatar {
    val alienAvatars: ArrayList<Int> = arrayListOf(R.drawable.alien)
}
