package com.obneren.WeNanoLight.Models

import com.obneren.WeNanoLight.WeNanoApp

object UserManager {
    var user: User? = null

    fun loginWithEmail(email: String, password: String, completion: (Boolean) -> Unit) {
        // Reports only success or failure; the task's exception is dropped and user is left
        // unchanged.
        WeNanoApp.firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                completion(true)
            } else {
                completion(false)
            }
        }
    }
}
