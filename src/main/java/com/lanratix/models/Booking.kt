/*
 * Serializable booking record with id, emirate code, option name and time string.
 */
package com.lanratix.models

import java.io.Serializable

class Booking(var id: String, var emirate: Int, var optionName: String, var time: String) :
    Serializable {

}
