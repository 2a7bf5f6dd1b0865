// Stand-in for Firebase Authentication's phone sign-in, a sign-in service that is not rebuilt here: it
// accepts exactly the codes that PhoneAuthProvider wrote to the log. Only the members that the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    /** The code sent for each verification id. */
    internal val sentCodes = HashMap<String, String>()

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val sent = synchronized(sentCodes) { sentCodes[credential.verificationId] }
        return if (sent != null && sent == credential.smsCode) Tasks.forResult(object : AuthResult {})
        else Tasks.forException(FirebaseException("The SMS code is not the one sent for this verification"))
    }

    /** The stand-in keeps no signed-in user, so there is nothing to end. */
    fun signOut() {}

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Stand-in for the result of a sign-in. */
interface AuthResult

/** Stand-in for a typed code paired with its verification id. */
class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)
