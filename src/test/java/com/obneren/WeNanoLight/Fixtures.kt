package com.obneren.WeNanoLight

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.auth.FirebaseAuth
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A registered user, made the way RegisterActivity makes one, through the app's FirebaseHelper. */
object Fixtures {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device's Google Play services and Play Store, signed with Google's certificate (read from play-services-basement). */
    fun playServices() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val google = Class.forName("com.google.android.gms.common.zzl").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
        val cert = Class.forName("com.google.android.gms.common.zzk").getDeclaredMethod("zzc").apply { isAccessible = true }.invoke(google[0]) as ByteArray
        for (name in listOf("com.google.android.gms", "com.android.vending")) pm.installPackage(PackageInfo().apply {
            packageName = name; @Suppress("DEPRECATION") versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
            signatures = arrayOf(Signature(cert)); applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
        })
    }

    fun account(seedHex: String): String =
        NanoAccounts.createAccount(NanoKeys.createPublicKey(NanoKeys.createPrivateKey(NanoHelper.toByteArray(seedHex), 0)))

    /** Signs the user up and in, writes people/ and users/, and stores the seed as a finished sign-in does. */
    fun registerUser(seedHex: String, nickName: String, signIn: Boolean = true): User {
        val seed = NanoHelper.toByteArray(seedHex)
        val account = account(seedHex)
        val auth = FirebaseAuth.getInstance()
        val result = auth.createUserWithEmailAndPassword(AccountValidator.accountToEmail(account), CryptHelper().generatePassword(seed)).result
        val person = Person(account, nickName, "", true, false, null, 0, "", "", false, false,
            System.currentTimeMillis() / 1000.0, false, "", "", "")
        val user = User(result.user!!.uid, "device", nickName, AccountValidator.accountToEmail(account), account, 0, "", false,
            0.01, 0.0001, false, 0, false, false, person, "", false, false)
        val fb = FirebaseHelper()
        fb.addPersonToDB(person) {}
        fb.addUserToDB(user) {}
        idle()
        if (signIn) {
            WeNanoApp.sPrefs.seed = seed
            WeNanoApp.sPrefs.account = account
        } else {
            auth.signOut()
        }
        return user
    }
}
