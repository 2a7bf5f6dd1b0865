/*
 * Starts the app the way the launcher does: it resolves the launch intent from the manifest,
 * builds that activity, and prints its class and visible texts. It then checks that the screen is
 * the splash, that it shows the expected texts, and that the toolbar menu holds the call, WhatsApp
 * and order items in that order.
 */
package com.lanratix

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does: the launcher activity of the manifest, and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensWithToolbarMenuAndButtons() {
        val app = RuntimeEnvironment.getApplication()
        // Uses the manifest's launcher entry instead of naming SplashActivity, so the test also
        // checks which activity the manifest launches.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val texts = shownTexts(activity.window.decorView)
        println(activity.javaClass.name)
        texts.forEach(::println)

        assertEquals(SplashActivity::class.java, activity.javaClass)
        assertEquals(listOf("Lanratix", "Book a lab package", "Send a manual impression"), texts)
        // The main looper is idled so that work posted during setup has run before the toolbar
        // menu is read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(listOf(R.id.call, R.id.watsapp, R.id.order), (0 until menu.size()).map { menu.getItem(it).itemId })
    }

    /**
     * Collects the non-empty texts of visible TextViews, depth-first in child order. A subtree
     * that is not shown is skipped as a whole.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
