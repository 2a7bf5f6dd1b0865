// Stand-in for the aabhasjindal OtpTextView library, which no registry serves: a field where the SMS code
// is typed, telling its listener of each change and of the code once it is whole. Only the members that the
// app calls.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

class OtpTextView(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    private var listener: OTPListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                listener?.onInteractionListener()
                if (s.length == LENGTH) listener?.onOTPComplete(s.toString())
            }
        })
    }

    fun setOtpListener(listener: OTPListener) {
        this.listener = listener
    }

    private companion object {
        /** The length of the codes that the phone-auth stand-in sends. */
        const val LENGTH = 6
    }
}

interface OTPListener {
    fun onInteractionListener()

    fun onOTPComplete(otp: String)
}
