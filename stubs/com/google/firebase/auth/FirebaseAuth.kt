// Stand-in for Firebase Authentication: email/password and anonymous accounts kept in memory for the process, with ID tokens.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class FirebaseAuth private constructor() {
    private class Account(val uid: String, val email: String, val salt: ByteArray, val hash: ByteArray)

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val e = checkEmail(email)
        if (password.length < 6) throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]", "Password should be at least 6 characters")
        if (accounts.containsKey(e)) throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        val salt = random(16)
        val a = Account(newUid(), e, salt, hash(salt, password))
        accounts[e] = a
        FirebaseUser(a.uid, a.email)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val a = accounts[checkEmail(email)]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (!MessageDigest.isEqual(a.hash, hash(a.salt, password)))
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        FirebaseUser(a.uid, a.email)
    }

    /** An anonymous user already signed in is kept; any other user is signed out first. */
    fun signInAnonymously(): Task<AuthResult> = attempt { currentUser?.takeIf { it.isAnonymous } ?: FirebaseUser(newUid(), null) }

    fun signOut() { currentUser = null }

    /**
     * Each task is already complete when returned; the real client completes them later, after a
     * call to its backend.
     */
    private fun attempt(signIn: () -> FirebaseUser): Task<AuthResult> = try {
        val user = synchronized(accounts) { signIn() }
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseAuthException) {
        Tasks.forException(e)
    }

    private fun checkEmail(email: String): String {
        if (!EMAIL.matches(email.trim()))
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        return email.trim().lowercase()
    }

    companion object {
        private val INSTANCE = FirebaseAuth()
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")
        private val rnd = SecureRandom()
        private val accounts = HashMap<String, Account>()
        private val tokens = HashMap<String, String>()

        @JvmStatic fun getInstance(): FirebaseAuth = INSTANCE

        /** The uid an ID token from [FirebaseUser.getIdToken] was issued to, or null for an unknown token. */
        @JvmStatic fun uidForToken(token: String?): String? = synchronized(tokens) { tokens[token] }

        /** Forgets every account and token and signs out (for tests). */
        @JvmStatic fun reset() {
            synchronized(accounts) { accounts.clear() }
            synchronized(tokens) { tokens.clear() }
            INSTANCE.currentUser = null
        }

        /**
         * Tokens are random strings that never expire, and each getIdToken call issues a new one
         * whatever forceRefresh says; real ID tokens are signed JWTs, valid for an hour and reused
         * from cache until close to expiry unless a refresh is forced.
         */
        internal fun issueToken(uid: String): String {
            val t = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32))
            synchronized(tokens) { tokens[t] = uid }
            return t
        }

        private fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
        private fun newUid() = Base64.getUrlEncoder().withoutPadding().encodeToString(random(21)).replace('-', 'x').replace('_', 'y')
        private fun hash(salt: ByteArray, password: String) =
            MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray()) }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    val isAnonymous: Boolean get() = email == null

    /** A fresh random token each call; [FirebaseAuth.uidForToken] maps it back to this user's uid. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(FirebaseAuth.issueToken(uid)))

    override fun equals(other: Any?) = other is FirebaseUser && other.uid == uid
    override fun hashCode() = uid.hashCode()
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String, val reason: String?) :
    FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
