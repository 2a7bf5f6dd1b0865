/*
 * Lets the user pick a day in a month calendar and then passes that day, with category and emirate
 * data, to TimeActivity. onCreate reads four extras and installs a day binder that greys out past
 * days and makes the other days of each month page clickable. It then shows a 21-month range
 * centred on the current month. selectedDay tracks the single highlighted cell across rebinds, and
 * the next button sends that cell's CalendarDay tag. When TimeActivity returns RESULT_OK, this
 * activity also returns RESULT_OK and closes, so the success passes further back.
 */
package com.lanratix

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanratix.calendar.DayViewContainer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import java.time.YearMonth
import java.time.temporal.WeekFields
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class CalendarActivity : BasicActivity() {
    /**
     * The currently highlighted day cell: null until a tap, and cleared when its view is rebound
     * to another date.
     */
    var selectedDay : View? = null
    var catId = 0
    var catName = ""
    var optionName = ""
    var emirate = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        // The numbers default to 1, while a missing catName or optionName throws at the !!, so
        // callers must supply both.
        catId = intent.getIntExtra("catId", 1)
        catName = intent.getStringExtra("catName")!!
        optionName = intent.getStringExtra("optionName")!!
        emirate = intent.getIntExtra("emirate", 1)
        val cal = GregorianCalendar()
        // Today's day of the year is taken once here and compared with each bound date.
        val curDay = cal.get(Calendar.DAY_OF_YEAR)

        findViewById<CalendarView>(R.id.calendarView).dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(view)
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                container.textView.text = day.date.dayOfMonth.toString()
                // The Next button reads this tag back to get the chosen CalendarDay.
                container.textView.tag = day
                // A recycled cell is reset before it shows another day.
                container.textView.setBackgroundResource(R.drawable.option)
                container.textView.setOnClickListener(null)
                // Without this, a recycled cell now showing another date would stay selected, and
                // Next would send that date.
                if (selectedDay == container.textView) selectedDay = null
                container.textView.isSelected = false
                // In-dates and out-dates from neighbouring months get transparent text and no
                // click listener.
                if (day.owner == DayOwner.THIS_MONTH) {
                    val year = GregorianCalendar().get(Calendar.YEAR)
                    // past days, including those of earlier years, are greyed out and not selectable
                    if((curDay > day.date.dayOfYear && year == day.date.year) || day.date.year < year) {
                        container.textView.setTextColor(resources.getColor(R.color.davy_grey, null))
                    } else {
                        container.textView.setTextColor(resources.getColor(R.color.whitetrans, null))
                        container.textView.setOnClickListener {
                            selectedDay?.isSelected = false
                            it.isSelected = true
                            selectedDay = it
                        }
                    }
                } else {
                    container.textView.setTextColor(resources.getColor(R.color.trans, null))
                }

                // The current-day cell gets its own drawable and a listener, which replace the
                // ones set above.
                if(curDay == day.date.dayOfYear) {
                    container.textView.setBackgroundResource(R.drawable.current_day)
                    container.textView.setOnClickListener {
                        selectedDay?.isSelected = false
                        it.isSelected = true
                        selectedDay = it
                    }
                }
            }
        }

        val currentMonth = YearMonth.now()
        // Ten months back and ten forward, plus the current month, give 21 months.
        val firstMonth = currentMonth.minusMonths(10)
        val lastMonth = currentMonth.plusMonths(10)
        // The first day of the week follows the device locale.
        val firstDayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
        findViewById<CalendarView>(R.id.calendarView).setup(firstMonth, lastMonth, firstDayOfWeek)
        findViewById<CalendarView>(R.id.calendarView).scrollToMonth(currentMonth)
        // The enum name is lowercased and then capitalized, so MARCH becomes "March", followed by
        // the year.
        findViewById<TextView>(R.id.txvMonth).text = currentMonth.month.name.toLowerCase().capitalize() + " " + currentMonth.year

        findViewById<FloatingActionButton>(R.id.btnNext).setOnClickListener {
            // The button does nothing until a day has been selected.
            val day = selectedDay ?: return@setOnClickListener
            val intent = Intent(this, TimeActivity::class.java)
            intent.putExtra("day", day.tag as CalendarDay)
            intent.putExtra("catId", catId)
            intent.putExtra("catName", catName)
            intent.putExtra("optionName", optionName)
            intent.putExtra("emirate", emirate)
            // onActivityResult ignores this request code and checks only the result.
            startActivityForResult(intent,1)
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            // The target month is computed from the first visible month, and the !! throws if no
            // month is visible.
            val firstVisibleMonth = findViewById<CalendarView>(R.id.calendarView).findFirstVisibleMonth()!!.yearMonth
            val previousMonth = firstVisibleMonth.plusMonths(-1)
            findViewById<TextView>(R.id.txvMonth).text = previousMonth.month.name.toLowerCase().capitalize() + " " + previousMonth.year
            findViewById<CalendarView>(R.id.calendarView).scrollToMonth(previousMonth)
        }

        findViewById<ImageView>(R.id.forward).setOnClickListener {
            val firstVisibleMonth = findViewById<CalendarView>(R.id.calendarView).findFirstVisibleMonth()!!.yearMonth
            val nextMonth = firstVisibleMonth.plusMonths(1)
            findViewById<TextView>(R.id.txvMonth).text = nextMonth.month.name.toLowerCase().capitalize() + " " + nextMonth.year
            findViewById<CalendarView>(R.id.calendarView).scrollToMonth(nextMonth)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, leaves the calendar open so another day can be
        // chosen.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
