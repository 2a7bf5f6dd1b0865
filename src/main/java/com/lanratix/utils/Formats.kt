/*
 * Shares a dd-MM-yyyy java.time formatter and a SimpleDateFormat for day, month and time.
 */
package com.lanratix.utils

import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter

class Formats {
    companion object{
        val format : DateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

        val humanFormat = SimpleDateFormat("d MMM HH:mm")
    }
}
