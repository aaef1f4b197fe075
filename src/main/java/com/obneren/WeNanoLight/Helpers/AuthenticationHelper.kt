package com.obneren.WeNanoLight.Helpers

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import java.util.concurrent.Executor

class AuthenticationHelper(val context: Context, val fragmentActivity: FragmentActivity) {
    fun beginQuicktipAuthentication(completion: ((result: Boolean) -> Unit)) {
        val user = UserManager.getUser() ?: return
        // Quick tips skip authentication unless required by the user or after 10 unauthenticated tips
        if (user.authForQuickTip || WeNanoApp.sPrefs.authCounter >= 10) {
            val executor: Executor = ContextCompat.getMainExecutor(context)
            val biometricManager = BiometricManager.from(context)
            when (biometricManager.canAuthenticate()) {
                BiometricManager.BIOMETRIC_SUCCESS -> authUser(executor) { completion.invoke(it) }
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> authUser(executor) { completion.invoke(it) }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->  authUser(executor) { completion.invoke(it) }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> authUser(executor) { completion.invoke(it) }
            }
        } else {
            WeNanoApp.sPrefs.authCounter++
            completion.invoke(true)
        }
    }

    fun beginAuthentication(completion: ((result: Boolean) -> Unit)) {

        val executor: Executor = ContextCompat.getMainExecutor(context)
        val biometricManager = BiometricManager.from(context)
        Log.d("BIOEMETRIC", biometricManager.canAuthenticate().toString())
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> authUser(executor) { completion.invoke(it) }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> authUser(executor) { completion.invoke(it) }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->  authUser(executor) { completion.invoke(it) }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> authUser(executor) { completion.invoke(it) }
        }
    }

    fun authUser(
        executor: Executor,
        completion: (Boolean) -> Unit
    ) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            if (km != null && !km.isDeviceSecure) {
                Log.d("NO KEYGUARD", "1")
                completion.invoke(true)
                return
            }
        }

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authentication")
            .setSubtitle("You need to authenticate to do this payment")
            .setDescription("Please complete authentication")
            .setDeviceCredentialAllowed(true)
            .build()

        val biometricPrompt = BiometricPrompt(fragmentActivity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int,
                                                   errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Devices without a credential or biometric hardware are let through
                    if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                        completion.invoke(true)
                    } else {
                        completion.invoke(false)
                        Toast.makeText(
                            context,
                            "$errorCode: $errString", Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)

                    WeNanoApp.sPrefs.authCounter = 0
                    completion.invoke(true)

                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    completion.invoke(false)
                    Toast.makeText(
                        context, "Authentication Failed",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            })

        biometricPrompt.authenticate(promptInfo)

    }
}
