package com.example.ibeaconsample

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, the Android host here (see README): grants the permissions,
 * turns Bluetooth on, launches MainActivity, prints logcat and, once the app has settled, the
 * texts on screen ([buttons] in brackets). Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        TestSupport.grantAll()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fifty idle-and-sleep rounds, about 5 s, let background work post back to the main looper
        // before the screen is read.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("----- screen -----")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // Button extends TextView, so it must be tested first. An empty TextView, EditText
        // included, prints its hint in parentheses.
        if (view is Button) println("[${view.text}]")
        else if (view is TextView) println(view.text.ifEmpty { "(${view.hint ?: ""})" })
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
