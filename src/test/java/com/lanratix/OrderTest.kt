/*
 * Tests the order form, the phone check and the summary screen. Each test opens the screen under
 * test straight from a hand-built intent and fills the form with the shared fill helper. It then
 * reads back what was written to the Firebase database through stored, or to the "user"
 * preferences. A mobile number already stored in the preferences lets the form skip the phone
 * check, so the storing tests set it first.
 */
package com.lanratix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.lanratix.models.Order
import com.lanratix.utils.Formats
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The order form, booked and manual orders, the phone check and the summary. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {
    /**
     * The same "user" preferences that the form prefills from and the order writes to.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
    /**
     * 2030-03-09 becomes the booking key "09-03-2030" under Booking.
     */
    private val day = CalendarDay(LocalDate.of(2030, 3, 9), DayOwner.THIS_MONTH)

    /**
     * Intent of a booked slot. The default catId 1 with PREMIUM prices at 300, the Veneers PREMIUM
     * price.
     */
    private fun booked(catId: Int = 1, optionName: String = "PREMIUM") = Intent().putExtra("day", day)
        .putExtra("time", "10:30").putExtra("catId", catId).putExtra("optionName", optionName)
        .putExtra("catName", "Veneers").putExtra("emirate", 2)

    @Test
    fun formPrefillsCountsAndAsksForEveryField() {
        prefs.edit().putString("clinicName", "Pearl").putString("doctorName", "Dr Sara").commit()
        val form = open(CreateOrderActivity::class.java, booked())
        assertEquals(listOf("Dr Sara", "Pearl", ""), listOf(R.id.edtName, R.id.edtClinicName, R.id.edtClientName).map { text(form, it) })
        // The prefilled doctor and clinic come from the preferences. The amount starts at one
        // unit: "300.0 AED".
        assertEquals("300.0 AED", text(form, R.id.txvAmount))
        click(form, R.id.btnPlus)
        // A plus tap makes the count 2 and the amount 2 * 300 = 600, now shown without a decimal
        // part.
        assertEquals(listOf("2", "600 AED"), listOf(text(form, R.id.txvCount), text(form, R.id.txvAmount)))
        click(form, R.id.btnMinus)
        // Two minus taps from 2 stop at 1, so the count never goes below one.
        click(form, R.id.btnMinus)
        assertEquals(listOf("1", "300 AED"), listOf(text(form, R.id.txvCount), text(form, R.id.txvAmount)))

        // Each required field is blanked in turn while the others stay filled. Every case must
        // show fill_form and start nothing.
        for (field in listOf(R.id.edtName, R.id.edtClinicName, R.id.edtClientName, R.id.edtPhone)) {
            fill(form)
            form.findViewById<EditText>(field).setText("")
            click(form, R.id.btnNext)
            assertEquals(form.getString(R.string.fill_form), toast())
            assertNull(started(form))
        }
        fill(form)
        click(form, R.id.btnNext)
        // Without a stored mobile, Next starts the phone check for a result with request code 2
        // and the typed number.
        val check = shadowOf(form).nextStartedActivityForResult
        assertEquals(OTPActivity::class.java.name, check.intent.component!!.className)
        assertEquals(listOf(2, "+971501234567"), listOf(check.requestCode, check.intent.getStringExtra("mobileNumber")))

        val aligners = open(CreateOrderActivity::class.java, booked(4, "BASIC"))
        // For catId 4 the quantity controls are hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.btnMinus, R.id.btnPlus, R.id.txvCount).map { aligners.findViewById<View>(it).visibility })
    }

    @Test
    fun bookedOrderIsStoredWithItsSlot() {
        prefs.edit().putString("mobile", "+971501234567").commit()
        val form = open(CreateOrderActivity::class.java, booked())
        fill(form)
        click(form, R.id.btnPlus)
        // With the stored mobile equal to the typed number, Next leads straight to the summary.
        click(form, R.id.btnNext)
        val summary = follow(form, SummaryActivity::class.java)
        val id = (summary.intent.getSerializableExtra("order") as Order).id
        val order = stored("Order/$id") as Map<*, *>
        assertEquals(listOf("Dr Sara", "Huda", 2, 600, "PREMIUM"), listOf("doctorName", "patientName", "quantity", "amount", "optionName").map(order::get))
        // The booked date is not part of the stored order.
        assertNull(order["bookedDate"])
        // The booking node holds only the id, emirate, option and time, under the day key from
        // Formats.format.
        assertEquals(mapOf("id" to id, "emirate" to 2, "optionName" to "PREMIUM", "time" to "10:30"), stored("Booking/09-03-2030/$id"))
        // After storing, the patient and quantity are saved to the preferences for the last-order
        // menu.
        assertEquals(listOf("Huda", 2), listOf(prefs.getString("patientName", null), prefs.getInt("quantity", 0)))
        assertEquals("600.0 AED", text(summary, R.id.txvAmount))
    }

    @Test
    fun manualImpressionIsStoredWithoutASlot() {
        prefs.edit().putString("mobile", "+971501234567").commit()
        val splash = open(SplashActivity::class.java)
        click(splash, R.id.btnTwo)
        val form = follow(splash, CreateOrderActivity::class.java)
        // The manual form from btnTwo hides the order-type section.
        assertEquals(View.GONE, form.findViewById<View>(R.id.rlOrderType).visibility)
        fill(form)
        click(form, R.id.btnNext)
        val summary = follow(form, SummaryActivity::class.java)
        val order = summary.intent.getSerializableExtra("order") as Order
        assertEquals("Huda", (stored("ManualImpression/${order.id}") as Map<*, *>)["patientName"])
        // A manual impression is stored under ManualImpression only, never under Order.
        assertNull(stored("Order/${order.id}"))
        // For a manual order the amount field shows the creation date in humanFormat instead of a
        // price.
        assertEquals(Formats.humanFormat.format(order.createdDate), text(summary, R.id.txvAmount))
    }

    @Test
    fun phoneCheckAcceptsOnlyTheSentCode() {
        val check = open(OTPActivity::class.java, Intent().putExtra("mobileNumber", "+971507654321"))
        val code = sentCode()
        val field = check.findViewById<OtpTextView>(R.id.otpView)
        // Shifts each digit up by one, with 9 wrapping to 0. For example, "123459" becomes
        // "234560", so every place differs from the sent code.
        field.setText(code.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        idle()
        assertEquals("Incorrect OTP", toast())
        assertFalse(check.isFinishing)
        field.setText(code)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(check).resultCode)
        // An accepted code also saves the checked number as the stored mobile.
        assertEquals("+971507654321", prefs.getString("mobile", null))

        // An empty number is rejected with a toast as the screen opens.
        open(OTPActivity::class.java, Intent().putExtra("mobileNumber", ""))
        assertEquals("Please type phone number", toast())
    }

    @Test
    fun summaryShowsTheAmountAndLeavesWithOk() {
        val order = Order("x", "Implants", 3, "VIP", 0, 5, 3, "Dr Sara", "Huda", "+971501234567", "Pearl", "none")
        val summary = open(SummaryActivity::class.java, Intent().putExtra("order", order).putExtra("catId", 3))
        // The amount is 1500.0: the Implants VIP price of 500 times the quantity of 3.
        assertEquals(listOf("Dr Sara", "Huda", "3", "1500.0 AED"), listOf(R.id.txvName, R.id.txvPatientName, R.id.txvQuantity, R.id.txvAmount).map { text(summary, it) })
        confirm(summary)
        assertEquals(Activity.RESULT_OK, shadowOf(summary).resultCode)

        // Leaving by back, without confirming, also finishes with RESULT_OK.
        val back = open(SummaryActivity::class.java, Intent().putExtra("order", order))
        back.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
    }
}
