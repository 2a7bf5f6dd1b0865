/*
 * Verifies a phone number with Firebase phone authentication and reports success to its caller
 * with RESULT_OK. In onCreate the callbacks are built first, then a verification request is sent
 * for the "mobileNumber" extra. onCodeSent saves the verification id in verificationCode. When the
 * user fills the OTP view, verifyOTP pairs that id with the typed code, and SigninWithPhone signs
 * in. Both the sign-in success path and the automatic-verification callback store the number under
 * "mobile" in the "user" preferences and close with RESULT_OK.
 */
package com.lanratix

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView
import java.util.concurrent.TimeUnit

class OTPActivity : AppCompatActivity() {

    var mobileNumber = ""
    var verificationCode = ""
    /**
     * Verification timeout in seconds, converted to Long for setTimeout.
     */
    val TIME_OUT = 60
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_o_t_p)

        auth = FirebaseAuth.getInstance()

        mobileNumber = intent.getStringExtra("mobileNumber") ?: ""

        // phoneOTPinit must run before sendOTP, because sendOTP dereferences mCallback with !!.
        phoneOTPinit()
        sendOTP(mobileNumber)
        findViewById<OtpTextView>(R.id.otpView).setOtpListener(object : OTPListener {
            override fun onInteractionListener() { }
            // Called once every OTP box is filled, so verification starts without a submit button.
            override fun onOTPComplete(otp: String) {
                verifyOTP(otp)
            }
        })
    }

    var mCallback: OnVerificationStateChangedCallbacks? = null

    fun phoneOTPinit() {
        mCallback = object : OnVerificationStateChangedCallbacks() {
            // Firebase calls this when it verifies the number without the typed code (instant
            // verification or auto-retrieval). This path saves the number and finishes without
            // calling signInWithCredential. commit writes synchronously, so the value is stored
            // before finish.
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                Toast.makeText(this@OTPActivity, "verification completed", Toast.LENGTH_SHORT).show()
                val edit = application.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                edit.putString("mobile", mobileNumber)
                edit.commit()
                setResult(Activity.RESULT_OK)
                finish()
            }

            // A failure only shows a toast and records the exception, so the screen stays open
            // with no retry.
            override fun onVerificationFailed(e: FirebaseException) {
                Toast.makeText(this@OTPActivity, "verification failed", Toast.LENGTH_SHORT).show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            override fun onCodeSent(verificationId: String, forceResendingToken: ForceResendingToken) {
                super.onCodeSent(verificationId, forceResendingToken)
                // verifyOTP later pairs this id with the typed code to build the credential.
                verificationCode = verificationId
                Toast.makeText(this@OTPActivity, "Code Sent", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun sendOTP(mobileNumber: String) {
        // A missing extra arrives here as "", which shows a prompt and sends no request.
        if (mobileNumber.isNotEmpty()) {
            val options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(mobileNumber)       // Phone number to verify
                .setTimeout(TIME_OUT.toLong(), TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this)                 // Activity (for callback binding)
                .setCallbacks(mCallback!!)          // OnVerificationStateChangedCallbacks
                .build()
            // The request runs asynchronously, and its outcome arrives through mCallback.
            PhoneAuthProvider.verifyPhoneNumber(options)
        } else {
            Toast.makeText(this, "Please type phone number", Toast.LENGTH_SHORT).show()
        }
    }

    fun verifyOTP(otp: String) {
        // If building the credential throws, the catch records the error and restores the OTP
        // input so the user can type again.
        try {
            if (otp.isNotEmpty()) {
                // The input is hidden while sign-in runs; the completion listener in
                // SigninWithPhone shows it again.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<OtpTextView>(R.id.otpView).visibility = View.GONE
                val credential = PhoneAuthProvider.getCredential(verificationCode, otp)
                SigninWithPhone(credential)
            } else {
                Toast.makeText(this, "Please type OTP number", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<OtpTextView>(R.id.otpView).visibility = View.VISIBLE
        }
    }

    private fun SigninWithPhone(credential: PhoneAuthCredential) {
        auth.signInWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                // The UI is restored on both success and failure before the result is checked.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<OtpTextView>(R.id.otpView).visibility = View.VISIBLE
                if (task.isSuccessful) {
                    val edit = application.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                    edit.putString("mobile", mobileNumber)
                    edit.commit()
                    // After success only the number stays in "user" preferences, because the
                    // Firebase session is signed out at once.
                    Firebase.auth.signOut()
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@OTPActivity, "Incorrect OTP", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
