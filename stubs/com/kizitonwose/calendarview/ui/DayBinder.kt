// Stand-in for the kizitonwose CalendarView library's binding of a day cell.
package com.kizitonwose.calendarview.ui

import android.view.View
import com.kizitonwose.calendarview.model.CalendarDay

open class ViewContainer(val view: View)

interface DayBinder<T : ViewContainer> {
    fun create(view: View): T

    fun bind(container: T, day: CalendarDay)
}
