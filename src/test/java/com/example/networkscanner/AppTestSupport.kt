/*
 * Shared helpers for the Robolectric tests: starting the app as its launcher does, opening the
 * settings dialog, reading the "Settings" preferences, waiting for work done on real threads, and
 * driving LanHost by reflection.
 */
package com.example.networkscanner

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.DialogFragment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, as a launcher does. */
fun launchApp(): Activity {
    val context = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
    // single() fails unless exactly one activity answers the launcher intent. setup() takes it
    // through create, start and resume before it is returned.
    val activityInfo = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(activityInfo.name) as Class<Activity>
    return Robolectric.buildActivity(activityClass, Intent(launcher).setClassName(context, activityInfo.name)).setup().get()
}

/** Presses the settings button and returns the dialog that SettingsDialogFragment shows. */
fun MainActivity.openSettings(): Dialog {
    findViewById<Button>(R.id.settingsButton).performClick()
    // Idling the main looper runs the dialog fragment's transaction, so findFragmentByTag can see
    // it.
    shadowOf(Looper.getMainLooper()).idle()
    return (supportFragmentManager.findFragmentByTag("SettingsDialog") as DialogFragment).dialog!!
}

/** The "Settings" preferences that SettingsDialogFragment writes. */
fun settings() = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)

/** Runs the main looper until condition holds, for at most timeoutMillis of real time. */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // Each turn idles the looper first, so results that background threads posted to the main
    // thread are applied before the check. A condition true at the deadline still passes, and the
    // 20 ms sleep gives those threads real time.
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMillis ms")
        Thread.sleep(20)
    }
}

/** stubs/LanHost.java, the PC on the local network; it is in the default package, so reached by reflection. */
class LanHost {
    /**
     * Each LanHost wraps its own instance.
     */
    private val host = Class.forName("LanHost").getConstructor().newInstance()

    fun start() {
        host.javaClass.getMethod("start", Int::class.javaPrimitiveType).invoke(host, 5000)
    }

    fun stop() {
        host.javaClass.getMethod("stop").invoke(host)
    }

    /**
     * Read anew on each access, so it shows the entries logged so far.
     */
    @Suppress("UNCHECKED_CAST")
    val log get() = host.javaClass.getField("log").get(host) as List<String>
}
