/*
 * Drives one full booking through the app in the user's order. The test follows each started
 * intent into the next screen, reads the phone code from the log to pass the check, and verifies
 * the stored booking, the stored order and the summary. It then confirms the summary and hands
 * each finished screen's result to its parent, down to the home screen. The choice taps rely on
 * mappings shown in the other tests: txv4 means emirate 3, and the second category and package
 * cards mean Crowns and PREMIUM.
 */
package com.lanratix

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.lanratix.models.Order
import com.lanratix.utils.Formats
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The whole booking, from the splash to the confirmed summary and back. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    @Test
    fun bookingRunsFromSplashToSummaryAndClosesBack() {
        val splash = open(SplashActivity::class.java)
        click(splash, R.id.btnOne)
        val first = follow(splash, FirstActivity::class.java)
        click(first, R.id.cvCategory2)
        val packages = follow(first, ScrollingActivity::class.java)
        click(packages, R.id.cvCategory2)
        val emirates = follow(packages, EmirateActivity::class.java)
        click(emirates, R.id.txv4)
        click(emirates, R.id.btnNext)
        val calendar = follow(emirates, CalendarActivity::class.java)
        val today = CalendarDay(LocalDate.now(), DayOwner.THIS_MONTH)
        // Today's cell is found by its CalendarDay tag. Today counts as a day that can be booked.
        calendar.findViewById<LinearLayout>(R.id.calendarView).findViewWithTag<TextView>(today).performClick()
        click(calendar, R.id.btnNext)
        val times = follow(calendar, TimeActivity::class.java)
        // Child 31 is the last row, 07:00 + 31 * 30 minutes = 22:30, which is the time the stored
        // booking is expected to hold.
        times.findViewById<LinearLayout>(R.id.llTimeTable).getChildAt(31).findViewById<TextView>(R.id.txv1).performClick()
        click(times, R.id.btnNext)
        val form = follow(times, CreateOrderActivity::class.java)
        fill(form)
        click(form, R.id.btnNext)
        val check = follow(form, OTPActivity::class.java)
        check.findViewById<OtpTextView>(R.id.otpView).setText(sentCode())
        // Idling lets the verification callbacks posted to the main looper run, so the phone
        // screen can finish with its result.
        idle()
        // The form only goes on to the summary after it has received the phone screen's result.
        handBack(check, form)
        val summary = follow(form, SummaryActivity::class.java)
        val order = summary.intent.getSerializableExtra("order") as Order
        assertEquals(listOf("Crowns", "PREMIUM", 3, 1), listOf(order.catName, order.optionName, order.emirate, order.quantity))
        assertEquals("22:30", (stored("Booking/${today.date.format(Formats.format)}/${order.id}") as Map<*, *>)["time"])
        // An amount of 350 is the Crowns PREMIUM price for a quantity of 1.
        assertEquals(350, (stored("Order/${order.id}") as Map<*, *>)["amount"])
        assertEquals("350.0 AED", text(summary, R.id.txvAmount))

        confirm(summary)
        val chain = listOf<Activity>(summary, form, times, calendar, emirates, packages, first)
        // Each screen from the summary down to the home screen must already be finishing when its
        // child's result arrives. The splash, which started the home screen without waiting for a
        // result, stays open.
        chain.zipWithNext().forEach { (child, parent) -> handBack(child, parent) }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        assertFalse(splash.isFinishing)
    }
}
