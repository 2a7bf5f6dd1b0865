package com.lanratix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Drives the screens as the app joins them: each built from the intent that the one before started. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get().also { idle() }

fun started(from: Activity): Intent? = shadowOf(from).nextStartedActivity

/** The screen that [from] started last, after checking that it is of [type]. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val intent = started(from)!!
    assertEquals(type.name, intent.component!!.className)
    return open(type, intent)
}

/** Hands the result with which [child] finished back to [parent], as Android does. */
fun handBack(child: Activity, parent: Activity) {
    assertTrue(child.isFinishing)
    shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    idle()
}

fun click(activity: Activity, id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** Fills the order form's required fields. */
fun fill(form: Activity) {
    mapOf(R.id.edtName to "Dr Sara", R.id.edtClinicName to "Pearl", R.id.edtClientName to "Huda", R.id.edtPhone to "+971501234567")
        .forEach { (id, value) -> form.findViewById<EditText>(id).setText(value) }
}

/** The code that the phone-auth stand-in wrote to the log in place of the SMS. */
fun sentCode() = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.takeLast(6)

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** What the database stand-in holds at [path], read as the app reads it. */
fun stored(path: String): Any? {
    var value: Any? = null
    Firebase.database.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

/** Taps the summary's confirm button. */
fun confirm(summary: SummaryActivity) {
    val found = ArrayList<View>()
    summary.window.decorView.findViewsWithText(found, "Confirm", View.FIND_VIEWS_WITH_TEXT)
    found.single().performClick()
    idle()
}
