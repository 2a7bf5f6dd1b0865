// Stand-in for Firebase Remote Config, a server-backed service: there is no server here, so a fetch fails
// and the defaults that the app sets are the values it reads. Only the members that the app calls.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.firebase.FirebaseException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    /** There is no server to fetch from, so the interval has nothing to limit. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Reads a defaults file: <defaultsMap><entry><key>..</key><value>..</value></entry>..</defaultsMap>. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = applicationContext().resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        val read = HashMap<String, String>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { read[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
        synchronized(values) { values.putAll(read) }
        return Tasks.forResult(null)
    }

    /** Fails as a fetch without a server does; nothing new is activated and the defaults stay. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forException(FirebaseException("No Remote Config server to fetch from"))

    fun getString(key: String): String = synchronized(values) { values[key] ?: "" }

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance

        /** The app hands over no Context; like the service, take the running application's. */
        private fun applicationContext() =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}

/** Stand-in for Remote Config's settings; with no server to fetch from, nothing reads the interval. */
class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L

        fun build() = FirebaseRemoteConfigSettings()
    }
}
