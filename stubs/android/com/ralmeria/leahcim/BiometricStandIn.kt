/*
 * Stands in for the user's finger on a BiometricPrompt, which Robolectric never completes:
 * succeed(activity) answers the open prompt with a biometric success that carries the prompt's
 * own CryptoObject, through androidx.biometric's BiometricViewModel (package-private, so reached
 * by reflection); the prompt's fragment then calls the app's callback. Installed by tests only.
 */
package com.ralmeria.leahcim

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

object BiometricStandIn {
    fun succeed(activity: FragmentActivity) {
        val cls = Class.forName("androidx.biometric.BiometricViewModel").asSubclass(ViewModel::class.java)
        val vm = ViewModelProvider(activity)[cls]
        val crypto = cls.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }.invoke(vm)
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        cls.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java)
            .apply { isAccessible = true }.invoke(vm, result)
    }
}
