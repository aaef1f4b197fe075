/*
 * Persists the wallet app's settings and identity values in two SharedPreferences files. The seed
 * goes to an EncryptedSharedPreferences file protected by a Keystore master key, and everything
 * else goes to a private plain file opened with mode 0. Each value has a get/set pair that reads
 * with a fixed default when the key is absent and writes through Editor.apply. A block of Kotlin
 * properties forwards to those pairs, and the user profile is stored as a Gson JSON string. Both
 * files are opened by name in the constructor, so every instance built from a Context reads and
 * writes the same stored data.
 */
package com.obneren.WeNanoLight.Helpers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import com.rotilho.jnano.commons.NanoHelper

class Prefs(context: Context) {

    companion object {
        private const val PREFS_FILENAME = "app_prefs"
        private const val PREFS_ENCRYPTED_FILENAME = "app_encryptedPrefs"
        private const val KEY_TWILLIO_IS_VERIFIED = "twillio_verified"
        private const val KEY_HIDE_BALANCE = "hide_balance"
        private const val KEY_FB_REFRESH_TOKEN = "fb_refresh_token"
        private const val KEY_AUTHCOUNTER = "authcounter"
        private const val KEY_FB_UID = "fb_uid"
        private const val KEY_USER_PROFILE = "user_profile"
        private const val KEY_FB_ACCOUNT = "fb_acount"
        private const val ACCOUNT = "account"
        private const val DEVICEID = "deviceID"
        private const val POW = "work"
        private const val SEED = "seed"
        private const val KEY_MY_ARRAY = ""
        private const val LOAD_ALL_SPOTS = "loadspots"
        private const val MY_SPOTS = "my_spots"
        private const val PAYABLE_SPOTS = "payable_spots"
        private const val SPOTMARKETS = "spotmarkets"
        private const val CHARITY_SPOTS = "charity_spots"
        private const val UNPAYABLE_SPOTS = "unpayable_spots"
        private const val SPECIAL_SPOTS = "special_spots"
        private const val BUSINESS_SPOTS =  "business_spots"
        private const val SAFETY_NET_TOKEN = "safety_net_token"
    }

    /**
     * The key uses the fixed default alias, so every Prefs instance reaches the same Keystore
     * entry. The encrypted file below encrypts key names with deterministic AES256_SIV, so a given
     * name always finds the same entry, and it encrypts values with AES256_GCM.
     */
    val masterKey: MasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    // Encrypted SharedPreferences for sensitive data
    val encryptedSharedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREFS_ENCRYPTED_FILENAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    // SharedPreferences for non-sensitive data
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(
        PREFS_FILENAME, 0
    )
    /**
     * valueFromJson parses with this instance, while valueToJson builds a new Gson on each call.
     */
    var gson: Gson = Gson()

    // Property forms of the get/set pairs, for the callers that use property syntax.
    var seed: ByteArray?
        @JvmName("seedValue") get() = getSeed(); @JvmName("seedValue") set(value) = setSeed(value)
    var deviceID: String
        @JvmName("deviceIDValue") get() = getDeviceID(); @JvmName("deviceIDValue") set(value) = setDeviceID(value)
    var account: String
        @JvmName("accountValue") get() = getAccount(); @JvmName("accountValue") set(value) = setAccount(value)
    var fb_uid: String
        @JvmName("fb_uidValue") get() = getFb_uid(); @JvmName("fb_uidValue") set(value) = setFb_uid(value)
    var fb_account: String
        @JvmName("fb_accountValue") get() = getFb_account(); @JvmName("fb_accountValue") set(value) = setFb_account(value)
    var safetyNetToken: String
        @JvmName("safetyNetTokenValue") get() = getSafetyNetToken(); @JvmName("safetyNetTokenValue") set(value) = setSafetyNetToken(value)
    var authCounter: Int
        @JvmName("authCounterValue") get() = getAuthCounter(); @JvmName("authCounterValue") set(value) = setAuthCounter(value)
    var hideBalance: Boolean
        @JvmName("hideBalanceValue") get() = getHideBalance(); @JvmName("hideBalanceValue") set(value) = setHideBalance(value)
    var loadAllSpots: Boolean
        @JvmName("loadAllSpotsValue") get() = getLoadAllSpots(); @JvmName("loadAllSpotsValue") set(value) = setLoadAllSpots(value)
    /**
     * These spot flags are read-only here, so changing them goes through the matching set
     * functions.
     */
    val mySpots: Boolean @JvmName("mySpotsValue") get() = getMySpots()
    val payableSpots: Boolean @JvmName("payableSpotsValue") get() = getPayableSpots()
    val unpayableSpots: Boolean @JvmName("unpayableSpotsValue") get() = getUnpayableSpots()
    val specialSpots: Boolean @JvmName("specialSpotsValue") get() = getSpecialSpots()
    val spotMarkets: Boolean @JvmName("spotMarketsValue") get() = getSpotMarkets()
    val charitySpots: Boolean @JvmName("charitySpotsValue") get() = getCharitySpots()
    val businessSpots: Boolean @JvmName("businessSpotsValue") get() = getBusinessSpots()
    // Payouts are received on the wallet's own account.
    val payoutWallet: String get() = getAccount()

    // can be used for checking if Seed exists
    fun getSeed(): ByteArray?{
        // setSeed stores the seed as a hex string from NanoHelper.toHex, so reading turns the text
        // back into bytes with NanoHelper.toByteArray.
        val seed = encryptedSharedPrefs.getString(SEED, null)
        return if (seed != null) NanoHelper.toByteArray(seed) else null
    }
    fun setSeed(value: ByteArray?){
        // The inner apply is Kotlin's scope function on the Editor, and the trailing apply() is
        // Editor.apply, which updates memory at once and writes to disk in the background. Writing
        // a null string removes the entry, so getSeed returns null afterwards.
        encryptedSharedPrefs.edit().apply() {
            if (value != null) putString(SEED, NanoHelper.toHex(value)) else putString(
                SEED, null)
        }.apply()
    }

    /**
     * getBoolean returns a primitive with false as the default, so this never yields null despite
     * the nullable return type.
     */
    fun isVerified(): Boolean?{
        return sharedPrefs.getBoolean(KEY_TWILLIO_IS_VERIFIED, false)
    }

    /**
     * A null argument writes nothing and leaves any stored flag as it was.
     */
    fun setVerified(value: Boolean?){
        sharedPrefs.edit().apply() {
            if (value != null) putBoolean(KEY_TWILLIO_IS_VERIFIED, value)
        }.apply()
    }

    fun getHideBalance(): Boolean  {
        return sharedPrefs.getBoolean(KEY_HIDE_BALANCE, false)
    }

    fun setHideBalance(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(KEY_HIDE_BALANCE, value) }.apply()
    }

    /**
     * A missing key reads as an empty string, and the elvis only satisfies getString's nullable
     * return; the other string getters follow the same rule.
     */
    fun getIdRefreshToken(): String {
        return sharedPrefs.getString(KEY_FB_REFRESH_TOKEN, "") ?: ""
    }

    fun setIdRefreshToken(value: String) {
        sharedPrefs.edit().apply { putString(KEY_FB_REFRESH_TOKEN, value) }.apply()
    }

    fun getWork(): String{
        return sharedPrefs.getString(POW, "") ?: ""
    }

    fun setWork(value: String){
        sharedPrefs.edit().apply { putString(POW, value) }.apply()
    }

    /**
     * Until a value is stored, the counter reads as 10.
     */
    fun getAuthCounter(): Int {
        return sharedPrefs.getInt(KEY_AUTHCOUNTER, 10)
    }

    fun setAuthCounter(value: Int) {
        sharedPrefs.edit().apply { putInt(KEY_AUTHCOUNTER, value) }.apply()
    }

    fun getFb_uid(): String {
        return sharedPrefs.getString(KEY_FB_UID, "") ?: ""
    }

    fun setFb_uid(value: String) {
        sharedPrefs.edit().apply { putString(KEY_FB_UID, value) }.apply()
    }

    fun getFb_account(): String {
        return sharedPrefs.getString(KEY_FB_ACCOUNT, "") ?: ""
    }

    fun setFb_account(value: String) {
        sharedPrefs.edit().apply { putString(KEY_FB_ACCOUNT, value) }.apply()
    }

    fun getAccount(): String {
        return sharedPrefs.getString(ACCOUNT, "") ?: ""
    }

    fun setAccount(value: String) {
        sharedPrefs.edit().apply { putString(ACCOUNT, value) }.apply()
    }

    fun getDeviceID(): String {
        return sharedPrefs.getString(DEVICEID, "") ?: ""
    }

    fun setDeviceID(value: String) {
        sharedPrefs.edit().apply { putString(DEVICEID, value) }.apply()
    }

    fun getSafetyNetToken(): String {
        return sharedPrefs.getString(SAFETY_NET_TOKEN, "") ?: ""
    }

    fun setSafetyNetToken(value: String) {
        sharedPrefs.edit().apply { putString(SAFETY_NET_TOKEN, value) }.apply()
    }

    /**
     * The value is kept as a string set, so order is not preserved; the array is a fresh copy of
     * that set.
     */
    fun getMyStringArray(): Array<String> {
        return sharedPrefs.getStringSet(KEY_MY_ARRAY, emptySet())?.toTypedArray() ?: arrayOf()
    }

    /**
     * toSet drops duplicates, so storing ["a", "b", "a"] reads back as two elements in no fixed
     * order.
     */
    fun setMyStringArray(value: Array<String>) {
        sharedPrefs.edit().apply { putStringSet(KEY_MY_ARRAY, value.toSet()) }.apply()
    }

    /**
     * This flag and every spot flag below read true until a false is stored.
     */
    fun getLoadAllSpots(): Boolean  {
        return sharedPrefs.getBoolean(LOAD_ALL_SPOTS, true)
    }

    fun setLoadAllSpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(LOAD_ALL_SPOTS, value) }.apply()
    }

    fun getMySpots(): Boolean  {
        return sharedPrefs.getBoolean(MY_SPOTS, true)
    }

    fun setMySpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(MY_SPOTS, value) }.apply()
    }

    fun getPayableSpots(): Boolean  {
        return sharedPrefs.getBoolean(PAYABLE_SPOTS, true)
    }

    fun setPayableSpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(PAYABLE_SPOTS, value) }.apply()
    }

    fun getSpotMarkets(): Boolean  {
        return sharedPrefs.getBoolean(SPOTMARKETS, true)
    }

    fun setSpotMarkets(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(SPOTMARKETS, value) }.apply()
    }

    fun getCharitySpots(): Boolean  {
        return sharedPrefs.getBoolean(CHARITY_SPOTS, true)
    }

    fun setCharitySpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(CHARITY_SPOTS, value) }.apply()
    }

    fun getUnpayableSpots(): Boolean  {
        return sharedPrefs.getBoolean(UNPAYABLE_SPOTS, true)
    }

    fun setUnpayableSpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(UNPAYABLE_SPOTS, value) }.apply()
    }

    fun getSpecialSpots(): Boolean  {
        return sharedPrefs.getBoolean(SPECIAL_SPOTS, true)
    }

    fun setSpecialSpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(SPECIAL_SPOTS, value) }.apply()
    }

    fun getBusinessSpots(): Boolean  {
        return sharedPrefs.getBoolean(BUSINESS_SPOTS, true)
    }

    fun setBusinessSpots(value: Boolean) {
        sharedPrefs.edit().apply { putBoolean(BUSINESS_SPOTS, value) }.apply()
    }

    /**
     * A missing key gives an empty string, which Gson parses to null; the as? cast also turns any
     * result that is not a FirebaseUser into null.
     */
    fun getUserProfile(): FirebaseUser? {
        return valueFromJson(sharedPrefs.getString(KEY_USER_PROFILE, "")) as? FirebaseUser
    }

    fun setUserProfile(value: FirebaseUser?) {
        sharedPrefs.edit().apply { putString(KEY_USER_PROFILE, valueToJson(value)) }.apply()
    }

    fun valueToJson(value: FirebaseUser?): String? {
        return Gson().toJson(value)
    }
    /**
     * Parsing with Any::class.java leaves Gson to choose the result type from the JSON itself, and
     * a malformed string is logged rather than thrown.
     */
    fun valueFromJson(json: String?): Any? {
        return try {
            gson.fromJson(json, Any::class.java)
        } catch (e: Exception) {
                Log.e("Error", e.toString())
            // this hopefully never happen,
            // or use exception handling here as well
        }
    }
}
