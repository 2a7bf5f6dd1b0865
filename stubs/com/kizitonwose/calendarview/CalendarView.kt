// Stand-in for the kizitonwose CalendarView library, which no registry serves: one month at a time, in
// weeks of seven day cells inflated from the layout that cv_dayViewResource names and bound by dayBinder.
// Only the members that the app calls.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import java.time.DayOfWeek
import java.time.YearMonth

class CalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val dayViewResource: Int
    private var firstMonth = YearMonth.now()
    private var lastMonth = firstMonth
    private var firstDayOfWeek = DayOfWeek.MONDAY
    private var month: YearMonth? = null

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            showMonth()
        }

    init {
        orientation = VERTICAL
        val styled = context.obtainStyledAttributes(attrs, R.styleable.CalendarView)
        dayViewResource = styled.getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
        styled.recycle()
    }

    fun setup(firstMonth: YearMonth, lastMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        this.firstMonth = firstMonth
        this.lastMonth = lastMonth
        this.firstDayOfWeek = firstDayOfWeek
        month = firstMonth
        showMonth()
    }

    /** A month outside setup's range is not shown. */
    fun scrollToMonth(month: YearMonth) {
        if (month < firstMonth || month > lastMonth) return
        this.month = month
        showMonth()
    }

    /**
     * Only the YearMonth is carried; the library's CalendarMonth also holds the month's weeks of
     * days.
     */
    fun findFirstVisibleMonth() = month?.let(::CalendarMonth)

    private fun showMonth() {
        removeAllViews()
        val month = month ?: return
        @Suppress("UNCHECKED_CAST")
        val binder = dayBinder as DayBinder<ViewContainer>? ?: return
        val first = month.atDay(1)
        val last = month.atEndOfMonth()
        var date = first.minusDays(((first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())
        while (!date.isAfter(last)) {
            val week = LinearLayout(context)
            repeat(7) {
                // Fresh cells are inflated and created on each redisplay; the library recycles
                // them in a RecyclerView, calling create only for new ones.
                val view = LayoutInflater.from(context).inflate(dayViewResource, week, false)
                week.addView(view, LayoutParams(0, view.layoutParams.height, 1f))
                val owner = when {
                    date.isBefore(first) -> DayOwner.PREVIOUS_MONTH
                    date.isAfter(last) -> DayOwner.NEXT_MONTH
                    else -> DayOwner.THIS_MONTH
                }
                binder.bind(binder.create(view), CalendarDay(date, owner))
                date = date.plusDays(1)
            }
            addView(week)
        }
    }
}
