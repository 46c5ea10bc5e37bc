/*
 * Prints the launcher activity's class name and title, then every visible non-empty text on its
 * screen.
 */
package com.example.networkscanner

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start with Robolectric as its Android host: resolves the launcher activity, starts it
 * and prints what its screen shows. Not part of the test run; `mvn -B test -Dtest=LaunchExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {

    @Test
    fun launch() {
        val activity = launchApp()
        println("${activity.javaClass.simpleName} : ${activity.title}")
        printScreen(activity.window.decorView)
    }

    /**
     * Walks the view tree depth-first in child order. An invisible or gone view is skipped with
     * everything under it, and buttons print too because they are TextViews.
     */
    private fun printScreen(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printScreen(view.getChildAt(it)) }
    }
}
