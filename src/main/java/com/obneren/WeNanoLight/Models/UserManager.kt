/*
 * Keeps a shared current user in a singleton and signs in by email and password through Firebase.
 */
package com.obneren.WeNanoLight.Models

import com.obneren.WeNanoLight.WeNanoApp

object UserManager {
    @JvmField var user: User? = null

    fun getUser(): User? = user

    fun setUser(value: User?) { user = value }

    fun loginWithEmail(email: String, password: String, completion: (Boolean) -> Unit) {
        // Completion gets only success or failure, and user is left unchanged.
        WeNanoApp.firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                completion(true)
            } else {
                completion(false)
            }
        }
    }
}
