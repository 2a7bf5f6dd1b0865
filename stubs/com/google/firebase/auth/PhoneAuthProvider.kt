// Stand-in for Firebase Authentication's phone verification: no SMS can be sent here, so the code goes
// to the log (tag PhoneAuthProvider) in its place.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        private val random = SecureRandom()

        /** Answers on the main thread: a number not in international form fails, any other gets a code. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val main = Handler(Looper.getMainLooper())
            if (!options.phoneNumber.matches(Regex("\\+[0-9]+"))) {
                val exception = FirebaseException("Not a phone number in international form: ${options.phoneNumber}")
                main.post { options.callbacks.onVerificationFailed(exception) }
                return
            }
            val verificationId = UUID.randomUUID().toString()
            val code = "%06d".format(random.nextInt(1_000_000))
            synchronized(options.auth.sentCodes) { options.auth.sentCodes[verificationId] = code }
            Log.i("PhoneAuthProvider", "SMS to ${options.phoneNumber}: $code")
            main.post { options.callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
