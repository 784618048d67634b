// Stand-in for Doki: the marker meaning "use this phone's own manufacturer".
package dev.doubledot.doki.api.extensions

const val DONT_KILL_MY_APP_DEFAULT_MANUFACTURER = "default"
