// Stand-in for Firebase Realtime Database: what was stored at one path when it was read.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {
    /** The children in key order. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.values?.map(::DataSnapshot) ?: emptyList()

    fun child(path: String) = DataSnapshot((value as? Map<*, *>)?.get(path))
}
