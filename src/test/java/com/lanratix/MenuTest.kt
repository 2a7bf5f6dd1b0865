/*
 * Tests the toolbar menu on the splash, home and order screens. A small helper opens a contact
 * menu item, taps both buttons of the dialog it shows, and pairs each button's label with the
 * action and data of the intent it started. The "My last order" item is tested twice on each
 * screen: before an order is written to the "user" preferences it shows a toast, and afterwards it
 * opens the summary.
 */
package com.lanratix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.lanratix.models.Order
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The menus of a BasicActivity screen and of the order screen. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Uses the most recent dialog, so it must be called right after the menu item that opens it.
     * Uri.decode makes percent-encoded characters in the data readable for the comparison.
     */
    private fun dialogTargets(screen: Activity, item: Int): List<Pair<String, String?>> {
        shadowOf(screen).clickMenuItem(item)
        val dialog = ShadowDialog.getLatestDialog()
        return listOf(R.id.btn1, R.id.btn2).map {
            val button = dialog.findViewById<Button>(it)
            button.performClick()
            // started consumes the next started intent, so each button's intent is read right
            // after its own click.
            button.text.toString() to started(screen)!!.let { "${it.action} ${Uri.decode(it.dataString)}" }
        }
    }

    @Test
    fun callDialsTheRemoteConfigNumbers() {
        assertEquals(
            listOf(
                "Call line 1" to "${Intent.ACTION_DIAL} tel:+971500000002",
                "Call line 2" to "${Intent.ACTION_DIAL} tel:+971500000003"
            ),
            dialogTargets(open(SplashActivity::class.java), R.id.call)
        )
    }

    @Test
    fun whatsAppOpensTheRemoteConfigNumbers() {
        assertEquals(
            listOf(
                "WhatsApp line 1" to "${Intent.ACTION_VIEW} https://api.whatsapp.com/send?phone=971500000004",
                "WhatsApp line 2" to "${Intent.ACTION_VIEW} https://api.whatsapp.com/send?phone=971500000005"
            ),
            dialogTargets(open(FirstActivity::class.java), R.id.watsapp)
        )
    }

    /**
     * Writes a complete last order into the "user" preferences. commit writes synchronously, so
     * the next menu tap already finds it.
     */
    private fun storeLastOrder() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
            .putString("catName", "Crowns").putString("optionName", "VIP").putInt("catId", 2)
            .putInt("quantity", 2).putInt("emirate", 3).putLong("bookedTime", 0)
            .putString("clinicName", "Smile").putString("doctorName", "Dr Ali")
            .putString("patientName", "Omar").putString("mobile", "+971501112233").commit()
    }

    @Test
    fun myLastOrderShowsTheStoredOrder() {
        val splash = open(SplashActivity::class.java)
        shadowOf(splash).clickMenuItem(R.id.order)
        // With no stored order, the menu item only shows the no_order_created toast.
        assertEquals(splash.getString(R.string.no_order_created), toast())

        storeLastOrder()
        shadowOf(splash).clickMenuItem(R.id.order)
        val summary = follow(splash, SummaryActivity::class.java)
        assertEquals("Dr Ali", text(summary, R.id.txvName))
        // The amount is 900.0: the Crowns VIP price of 450 times the stored quantity of 2.
        assertEquals("900.0 AED", text(summary, R.id.txvAmount))
    }

    @Test
    fun orderScreenMenuUsesItsOwnNumbersAndTheStoredOrder() {
        // The time and manual extras are just enough to open the order form without a booked day.
        val screen = open(CreateOrderActivity::class.java, Intent().putExtra("time", "00:00").putExtra("manual", true))
        shadowOf(screen).clickMenuItem(R.id.call)
        // The order screen dials straight from its menu item, with no choice dialog, using a
        // number different from the ones in the splash dialog.
        assertEquals("tel:+971500000000", Uri.decode(started(screen)!!.dataString))
        shadowOf(screen).clickMenuItem(R.id.watsapp)
        assertEquals("https://api.whatsapp.com/send?phone=+971500000001", started(screen)!!.data.toString())

        shadowOf(screen).clickMenuItem(R.id.order)
        assertEquals(screen.getString(R.string.no_order_created), toast())
        storeLastOrder()
        shadowOf(screen).clickMenuItem(R.id.order)
        // With a stored order, the summary is opened with the Order object built from the
        // preferences, including its VIP option.
        assertEquals("VIP", (started(screen)!!.getSerializableExtra("order") as Order).optionName)
    }
}
