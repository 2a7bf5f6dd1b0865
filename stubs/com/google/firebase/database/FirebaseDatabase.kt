// Stand-in for Firebase Realtime Database, whose server can't be had here: it keeps the data in memory
// for the life of the process. Only the members that the app calls.
package com.google.firebase.database

import java.util.TreeMap

class FirebaseDatabase private constructor() {
    internal val root = TreeMap<String, Any?>()
    internal var lastPushKey = 0L

    fun getReference(path: String) = DatabaseReference(this, emptyList()).child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}
