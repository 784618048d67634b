// Stand-in for Firebase Remote Config: in-app defaults (from an XML resource or a map); no server, so fetches fail and only defaults are read.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    @Volatile private var defaults: Map<String, String> = emptyMap()
    @Volatile private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Reads <defaultsMap><entry><key/><value/></entry></defaultsMap> from the app's resources. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        val map = HashMap<String, String>()
        var key: String? = null
        var value: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "entry" -> { key = null; value = null }
                "key" -> key = parser.nextText().trim()
                "value" -> value = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "entry") {
                if (key != null && value != null) map[key] = value
            }
        }
        parser.close()
        defaults = map
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** No server can be reached: the fetch fails and the defaults stay active. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forException(Exception("remote config server unreachable"))

    fun getBoolean(key: String): Boolean = (defaults[key] ?: "").lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
