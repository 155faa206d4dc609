package com.dralavel.uniapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.org.gdftu.matrix.uniapp.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: the README's start command. Starts the app as a launcher does (the manifest's Application and launcher
 * activity), prints what the screen shows, taps "agree" and prints the toasts that follow.
 */
class StartApp : AppTest() {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clz = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(clz, launch).setup()
        println("application: ${app.javaClass.name}")
        println("launcher: ${clz.name}")
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
            dialog.findViewById<View>(R.id.agree)?.performClick()
            println("tapped: agree")
        }
        runCatching { waitUntil("a toast", 15_000) { ShadowToast.shownToastCount() > 0 } }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }
}
