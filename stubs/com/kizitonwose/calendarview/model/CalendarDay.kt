// Stand-in for the kizitonwose CalendarView library's models.
package com.kizitonwose.calendarview.model

import java.io.Serializable
import java.time.LocalDate
import java.time.YearMonth

data class CalendarDay(val date: LocalDate, val owner: DayOwner) : Serializable

enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }

class CalendarMonth(val yearMonth: YearMonth)
