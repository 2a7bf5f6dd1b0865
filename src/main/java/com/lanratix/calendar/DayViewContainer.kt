/*
 * Holds a calendar day cell, finding its calendarDayText TextView once at construction.
 */
package com.lanratix.calendar

import android.view.View
import android.widget.TextView
import com.lanratix.R
import com.kizitonwose.calendarview.ui.ViewContainer

class DayViewContainer(view: View) : ViewContainer(view) {

    val textView = view.findViewById<TextView>(R.id.calendarDayText)

}
