package com.pelnetix.blackwallpapers

import android.os.Looper
import backend.BackendStub
import com.orhanobut.hawk.Hawk
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The backend stand-in, started once and named by the "nightframe.backend" setting before the
 * app's network clients are first built.
 */
object Backend {
    val stub: BackendStub by lazy {
        BackendStub.start("stubs/backend").also { System.setProperty("nightframe.backend", it.url()) }
    }
}

/**
 * Marks this copy as installed by the Play store, the state behind the install-source check.
 */
fun installedFromStore() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
}

/**
 * The state most screens start from: the stand-in up, a store install, the privacy policy accepted.
 */
fun acceptedStoreInstall() {
    Backend.stub
    installedFromStore()
    Hawk.put("privacyAccepted", true)
}

/**
 * Runs the main looper until the condition holds, letting background calls to the backend finish.
 */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!condition()) {
        check(System.nanoTime() < end) { "condition not met in ${seconds}s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
