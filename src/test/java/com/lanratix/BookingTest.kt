/*
 * Robolectric tests that walk the booking screens from the category choice to the time slot. Each
 * test builds a screen from an intent shaped like the app's own, taps views through the shared
 * click, follow and started helpers, and then checks either the views or the next intent the
 * screen started. The choice helper supplies the extras that the package, emirate, calendar and
 * time screens all read. The calendar tests depend on LocalDate.now. The time-table tests write
 * Booking entries into the Firebase database under a new date key for each call, so bookings from
 * one call do not affect the next.
 */
package com.lanratix

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.lanratix.models.Booking
import com.lanratix.utils.Formats
import com.yqritc.scalablevideoview.ScalableVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Category, package, emirate, day and time. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {
    /**
     * Builds the extras shared by the later booking screens. catName is always "Crowns" whatever
     * catId is, so a test that needs another name adds its own putExtra afterwards, which replaces
     * the value, as the aligners screen below does.
     */
    private fun choice(catId: Int, optionName: String = "BASIC", emirate: Int = 1) = Intent()
        .putExtra("catId", catId).putExtra("catName", "Crowns").putExtra("optionName", optionName)
        .putExtra("emirate", emirate)

    @Test
    fun categoryOpensItsPackagesOverTheVideo() {
        val splash = open(SplashActivity::class.java)
        click(splash, R.id.btnOne)
        val first = follow(splash, FirstActivity::class.java)
        assertNotNull(first.findViewById<ScalableVideoView>(R.id.videoView))
        // cvCategory4 is the fourth category card, and the screen it opens must carry catId 4 as
        // well as the matching title.
        click(first, R.id.cvCategory4)
        val packages = follow(first, ScrollingActivity::class.java)
        assertEquals("Clear aligners", packages.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(4, packages.catId)
    }

    @Test
    fun videoPlayersAreReleasedWhenTheirScreenCloses() {
        val home = Robolectric.buildActivity(FirstActivity::class.java).setup()
        val packages = Robolectric.buildActivity(ScrollingActivity::class.java, choice(1)).setup()
        // FirstActivity exposes its player, but ScrollingActivity's mediaPlayer field is private
        // and has to be read by reflection. Both players are captured before destroy so that the
        // check below looks at the same objects after their screens close.
        val players = listOf(home.get().mediaPlayer!!, ScrollingActivity::class.java.getDeclaredField("mediaPlayer")
            .apply { isAccessible = true }.get(packages.get()) as MediaPlayer)
        home.destroy()
        packages.destroy()
        // Robolectric's shadow player reports State.END once release has been called, so END for
        // both players shows that each screen released its own player.
        assertEquals(listOf(State.END, State.END), players.map { shadowOf(it).state })
    }

    @Test
    fun packagesShowPricesAndOpenEmirates() {
        val packages = open(ScrollingActivity::class.java, choice(2).putExtra("catName", "Crowns"))
        // For catId 2 the three package prices are 250/350/450, the same list OrderPriceTest
        // expects from Order.getPrice for CROWNS.
        assertEquals(listOf("250.0", "350.0", "450.0"), listOf(R.id.txvPrice1, R.id.txvPrice2, R.id.txvPrice3).map { text(packages, it) })
        assertEquals(packages.getString(R.string.subcategory22), text(packages, R.id.txvBasicText2))
        // The third package card is the VIP option, and the emirate screen is started with it
        // along with the unchanged catId.
        click(packages, R.id.cvCategory3)
        val emirate = started(packages)!!
        assertEquals(EmirateActivity::class.java.name, emirate.component!!.className)
        assertEquals("VIP", emirate.getStringExtra("optionName"))
        assertEquals(2, emirate.getIntExtra("catId", 0))

        val aligners = open(ScrollingActivity::class.java, choice(4).putExtra("catName", "Clear aligners"))
        // With catId 4 only the first package card stays visible, so only one option can be
        // picked.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.cvCategory1, R.id.cvCategory2, R.id.cvCategory3).map { aligners.findViewById<View>(it).visibility })
        assertEquals(aligners.getString(R.string.subcategory14), text(aligners, R.id.txvBasicText))
    }

    @Test
    fun emirateCodesGoOnToTheCalendarOnlyAfterAChoice() {
        val screen = open(EmirateActivity::class.java, choice(1))
        // Pressing Next before any emirate is tapped must start nothing.
        click(screen, R.id.btnNext)
        assertNull(started(screen))
        val views = listOf(R.id.txv1, R.id.txv2, R.id.txv3, R.id.txv4, R.id.txv5, R.id.txv6, R.id.txv7)
        // Each tap sets screen.emirate. The codes do not follow view order: txv3 gives 5, txv4
        // gives 3 and txv5 gives 4.
        val codes = views.map { click(screen, it); screen.emirate }
        assertEquals(listOf(1, 2, 5, 3, 4, 6, 7), codes)
        // After seven taps only txv7 is still selected, so each choice clears the one made before
        // it.
        assertEquals(listOf(R.id.txv7), views.filter { screen.findViewById<View>(it).isSelected })
        click(screen, R.id.btnNext)
        assertEquals(7, started(screen)!!.getIntExtra("emirate", 0))
    }

    /**
     * Walks the calendar's view tree depth-first and collects every day cell by its id, keyed by
     * the CalendarDay stored in its tag. Cells of neighbouring months appear with another
     * DayOwner, which the callers filter out.
     */
    private fun days(screen: CalendarActivity): Map<CalendarDay, TextView> {
        fun cells(view: View): List<TextView> = when {
            view.id == R.id.calendarDayText -> listOf(view as TextView)
            view is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
            else -> emptyList()
        }
        return cells(screen.findViewById(R.id.calendarView)).associateBy { it.tag as CalendarDay }
    }

    /**
     * Builds the month title as the English full month name and the year. For example, YearMonth
     * 2030-03 gives "March 2030".
     */
    private fun header(month: YearMonth) = month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + month.year

    @Test
    fun calendarGreysPastDaysMarksTodayAndSendsTheChosenDay() {
        val screen = open(CalendarActivity::class.java, choice(1, emirate = 3))
        val now = YearMonth.now()
        assertEquals(header(now), text(screen, R.id.txvMonth))
        val today = days(screen).getValue(CalendarDay(LocalDate.now(), DayOwner.THIS_MONTH))
        // The today cell is found by its tag, and its background must come from the current_day
        // drawable.
        assertEquals(R.drawable.current_day, shadowOf(today.background).createdFromResId)

        // Going back one month leaves only past days in that month, so every cell owned by it must
        // use the davy_grey colour.
        click(screen, R.id.back)
        assertEquals(header(now.minusMonths(1)), text(screen, R.id.txvMonth))
        val past = days(screen).filterKeys { it.owner == DayOwner.THIS_MONTH }.values
        assertTrue(past.all { it.currentTextColor == screen.getColor(R.color.davy_grey) })
        // A tap on a past day is ignored: the cell stays unselected and Next starts no screen.
        past.first().performClick()
        click(screen, R.id.btnNext)
        assertFalse(past.first().isSelected)
        assertNull(started(screen))

        // Two forward taps move from last month to next month.
        click(screen, R.id.forward)
        click(screen, R.id.forward)
        assertEquals(header(now.plusMonths(1)), text(screen, R.id.txvMonth))
        // Day 15 of next month is in the future whatever today is, so it is shown in whitetrans
        // and can be chosen.
        val day = CalendarDay(now.plusMonths(1).atDay(15), DayOwner.THIS_MONTH)
        val cell = days(screen).getValue(day)
        assertEquals(screen.getColor(R.color.whitetrans), cell.currentTextColor)
        cell.performClick()
        click(screen, R.id.btnNext)
        val time = started(screen)!!
        // The time screen gets the CalendarDay object itself and the emirate 3 passed in through
        // choice.
        assertEquals(day, time.getSerializableExtra("day"))
        assertEquals(3, time.getIntExtra("emirate", 0))
    }

    /**
     * JUnit makes a new instance for each test method, so this counter starts again at 2031-01-01
     * in every test and moves forward one day for each lockedRows call.
     */
    private var nextDate = LocalDate.of(2031, 1, 1)

    /** The rows that TimeActivity locks for one viewer's option and emirate, on a day with [bookings]. */
    private fun lockedRows(optionName: String, emirate: Int, vararg bookings: Booking): List<String> {
        // Takes the current date and then moves the counter on, so each call writes under its own
        // day node.
        val date = nextDate.also { nextDate = it.plusDays(1) }
        // Bookings are stored under Booking/<date in Formats.format>. OrderTest shows 2030-03-09
        // stored as "09-03-2030".
        val day = Firebase.database.getReference("Booking").child(date.format(Formats.format))
        // push gives each booking its own generated child key, so several bookings on one day do
        // not overwrite each other.
        bookings.forEach { day.push().setValue(it) }
        val screen = open(TimeActivity::class.java, choice(1, optionName, emirate).putExtra("day", CalendarDay(date, DayOwner.THIS_MONTH)))
        val table = screen.findViewById<LinearLayout>(R.id.llTimeTable)
        val rows = (0 until table.childCount).map { table.getChildAt(it).findViewById<TextView>(R.id.txv1) }
        // Half-hour rows from 07:00 to 22:30 give (22.5 - 7) * 2 + 1 = 32 rows.
        assertEquals(32, rows.size)
        assertEquals(listOf("07:00", "22:30"), listOf(rows.first().text, rows.last().text).map(CharSequence::toString))
        // A locked row is a disabled one. The result lists their times in table order.
        return rows.filter { !it.isEnabled }.map { it.text.toString() }
    }

    @Test
    fun timeLocksRowsAroundBookingsByEmirateAndOption() {
        // A 10:00 booking in the same emirate locks the rows from 08:30 to 11:30, 90 minutes on
        // each side, which is seven rows.
        val sameEmirate = listOf("08:30", "09:00", "09:30", "10:00", "10:30", "11:00", "11:30")
        assertEquals(sameEmirate, lockedRows("BASIC", 1, Booking("a", 1, "BASIC", "10:00")))
        // Row it becomes 7 + it/2 hours and (it % 2) * 30 minutes. For example, it = 5 gives
        // "09:30" and it = 12 gives "13:00". So a 10:00 booking in another emirate locks 07:00
        // through 13:00, three hours each side, with the early side stopped at the first row.
        val otherEmirate = (0..12).map { "%02d:%02d".format(7 + it / 2, it % 2 * 30) }
        assertEquals(otherEmirate, lockedRows("BASIC", 2, Booking("b", 1, "VIP", "10:00")))
        // In these cases a BASIC booking does not lock a PREMIUM viewer and a PREMIUM booking does
        // not lock a VIP viewer. A VIP booking locks both PREMIUM and VIP viewers.
        assertEquals(emptyList<String>(), lockedRows("PREMIUM", 1, Booking("c", 1, "BASIC", "10:00")))
        assertEquals(sameEmirate, lockedRows("PREMIUM", 1, Booking("d", 1, "VIP", "10:00")))
        assertEquals(emptyList<String>(), lockedRows("VIP", 1, Booking("e", 1, "PREMIUM", "10:00")))
        assertEquals(sameEmirate, lockedRows("VIP", 1, Booking("f", 1, "VIP", "10:00")))
    }

    @Test
    fun timeNeedsAChoiceAndSendsIt() {
        val date = LocalDate.of(2030, 6, 3)
        val screen = open(TimeActivity::class.java, choice(2, "VIP", 4).putExtra("day", CalendarDay(date, DayOwner.THIS_MONTH)))
        // With no row chosen, Next shows the choose_date toast instead of moving on.
        click(screen, R.id.btnNext)
        assertEquals(screen.getString(R.string.choose_date), toast())
        assertNull(started(screen))
        // Child 3 is the fourth row: 07:00 + 3 * 30 minutes = 08:30, which is the time the order
        // screen then receives.
        val row = screen.findViewById<LinearLayout>(R.id.llTimeTable).getChildAt(3).findViewById<View>(R.id.txv1)
        row.performClick()
        click(screen, R.id.btnNext)
        val order = started(screen)!!
        assertEquals(CreateOrderActivity::class.java.name, order.component!!.className)
        assertEquals("08:30", order.getStringExtra("time"))
        assertEquals(date, (order.getSerializableExtra("day") as CalendarDay).date)
    }
}
