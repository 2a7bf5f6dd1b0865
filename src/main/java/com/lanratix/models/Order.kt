/*
 * Models one order as a Serializable object, storing the booking moment as epoch milliseconds in
 * bookedTime and offering bookedDate as a Date view of it. The companion object holds the option
 * names, category ids and emirate codes, and getPrice maps an option and category to a price.
 */
package com.lanratix.models

import com.google.firebase.database.Exclude
import java.io.Serializable
import java.util.Date

class Order(
    var id: String,
    var catName: String,
    var catId: Int,
    var optionName: String,
    var bookedTime: Long,
    var emirate: Int,
    var quantity: Int,
    var doctorName: String,
    var patientName: String,
    var mobile: String,
    var clinicName: String,
    var comments: String,
    var amount: Int = 0,
    var createdDate: Long = 0
) : Serializable  {

    /**
     * Exclude on the getter keeps bookedDate out of Firebase mapping, so only bookedTime is
     * stored; each read builds a new Date.
     */
    @get:Exclude
    var bookedDate: Date
        get() = Date(bookedTime)
        set(dateTime) {
            bookedTime = dateTime.time
        }

    companion object {

        /**
         * Matches the option name exactly, then the category; for example PREMIUM with CROWNS
         * gives 350.0, ELIGNERS gives 0.0 in every option, an unknown category falls to 10.0, 50.0
         * or 90.0, and an unknown option gives 0.0.
         */
        fun getPrice(catId: Int, optionName: String): Double {
            return when(optionName) {
                BASIC -> {
                    when(catId) {
                        VENEERS -> 250.0
                        CROWNS -> 250.0
                        IMPLANTS -> 300.0
                        ELIGNERS -> 0.0
                        else -> 10.0
                    }
                }
                PREMIUM -> {
                    when(catId) {
                        VENEERS -> 300.0
                        CROWNS -> 350.0
                        IMPLANTS -> 400.0
                        ELIGNERS -> 0.0
                        else -> 50.0
                    }
                }
                VIP -> {
                    when(catId) {
                        VENEERS -> 350.0
                        CROWNS -> 450.0
                        IMPLANTS -> 500.0
                        ELIGNERS -> 0.0
                        else -> 90.0
                    }
                }
                else -> 0.0
            }
        }

        // option names 3
        const val BASIC= "BASIC" // باسيك
        const val PREMIUM = "PREMIUM" // بريمويم
        const val VIP =  "VIP" // VIP

        // CAT Ids 4
        const val VENEERS = 1 // طقم فينير
        const val CROWNS = 2 // طقم تلبيس
        const val IMPLANTS = 3 // طقم تركيبات
        const val  ELIGNERS = 4 // طقم تقويم اسنان الشفاف

        // Emirates 7
        const val DUBAI = 1
        const val ABUDHABI = 2
        const val SHARJAH = 3
        const val AJMAN = 4
        const val ALAIN = 5
        const val  RASALKHAIMAH = 6
        const val UMMALQUWAIN = 7
    }
}
