// Stand-in for Firebase Realtime Database: the listener that a read answers.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

/** Stand-in for the service's error; the in-memory stand-in never cancels a read. */
class DatabaseError(val message: String) {
    fun toException() = RuntimeException(message)
}
