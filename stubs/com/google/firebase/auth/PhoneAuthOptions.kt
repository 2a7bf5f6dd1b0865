// Stand-in for Firebase Authentication: what one phone verification asks for.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /** A code of the stand-in does not expire. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        /** The stand-in answers on the main thread whatever the activity. */
        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(auth, phoneNumber, checkNotNull(callbacks) { "callbacks not set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}
