/*
 * Base activity that loads four contact numbers from Firebase Remote Config and adds a shared
 * options menu for dialing, opening WhatsApp chats and reviewing a saved order. onCreate starts an
 * asynchronous fetch, and its completion listener fills cal1, cal2, whatsapp1 and whatsapp2. The
 * menu opens a two-button dialog that reads those fields only when a button is tapped. The order
 * entry reads the "user" shared preferences and sends an Order to SummaryActivity, but only when
 * the clinic, doctor, patient and mobile values are all stored. Subclasses such as
 * CalendarActivity inherit the menu and must call super.onCreate.
 */
package com.lanratix

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanratix.models.Order
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

open class BasicActivity: AppCompatActivity() {
    /**
     * Assigned in onCreate, so it is available to subclasses only after super.onCreate has run.
     */
    lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * These numbers stay empty strings until the fetch listener runs, so a dialog button tapped
     * before then passes an empty number.
     */
    var cal1 = ""
    var cal2 = ""
    var whatsapp1 = ""
    var whatsapp2 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // A cached config younger than 3600 seconds (one hour) is reused instead of being
            // fetched again.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults from R.xml.remote_config apply to getString calls, so the fields below get the
        // fetched values, or the defaults after a failed fetch.
        remoteConfig.setDefaultsAsync(R.xml.remote_config)
        // addOnCompleteListener runs on both success and failure, and the activation result is not
        // checked.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener {
                cal1 = remoteConfig.getString("cal1")
                cal2 = remoteConfig.getString("cal2")
                whatsapp1 = remoteConfig.getString("whatsapp1")
                whatsapp2 = remoteConfig.getString("whatsapp2")
            }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.common_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true to consume the tap, and any other item is passed to
        // super.
        return when (item.itemId) {
            R.id.call -> {
                dialog(1)
                true
            }
            R.id.watsapp -> {
                dialog(2)
                true
            }
            R.id.order -> {
                showOrder()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     */
    private fun call(phone : String) {
        val intent = Intent(
            Intent.ACTION_DIAL,
            Uri.fromParts("tel", phone, null)
        )
        startActivity(intent)
    }

    /**
     * Type 1 labels and wires both buttons for phone calls, and any other value wires them for
     * WhatsApp.
     */
    private fun dialog(type : Int) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_call, null)

        val call1 = dialogView.findViewById<Button>(R.id.btn1)
        val call2 = dialogView.findViewById<Button>(R.id.btn2)
        if(type == 1) {
            call1.setText(R.string.call1)
            call2.setText(R.string.call2)
        } else {
            call1.setText(R.string.watsapp1)
            call2.setText(R.string.watsapp2)
        }

        call1.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The closure captures type but reads cal1 or whatsapp1 at click time, so a
                    // fetch that finishes while the dialog is open still applies.
                    if(type == 1) {
                        call(cal1)
                    } else {
                        openWatsapp(whatsapp1)
                    }
                }
            }
        )

        call2.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    if(type == 1) {
                        call(cal2)
                    } else {
                        openWatsapp(whatsapp2)
                    }
                }
            }
        )

        // The inner buttons do not dismiss the dialog, so only Close or a back press cancels it.
        dialogBuilder.setView(dialogView)
            .setNegativeButton(R.string.close) { dialog, _ ->
                dialog.cancel()
            }

        val alert = dialogBuilder.create()
        alert.show()
    }

    private fun showOrder() {
        // Missing keys fall back to 0, false, an empty string, or null for the four contact
        // fields.
        val sp = getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        val catName = sp.getString("catName", "")
        val optionName = sp.getString("optionName", "")
        val bookedTime = sp.getLong("bookedTime", 0)
        val quantity = sp.getInt("quantity", 0)
        val emirate = sp.getInt("emirate", 0)
        val catId = sp.getInt("catId", 0)
        val comments = sp.getString("comments", "")
        val clinicName = sp.getString("clinicName", null)
        val doctorName = sp.getString("doctorName", null)
        val patientName = sp.getString("patientName", null)
        val mobile = sp.getString("mobile", null)
        val manual = sp.getBoolean("manual", false)
        // Only the four null-default strings decide whether an order exists, and the others
        // default to "", so the !! below holds for missing keys.
        if (clinicName != null && doctorName != null && patientName != null && mobile != null) {
            val intent = Intent(this, SummaryActivity::class.java)
            // putExtra needs Order to be Serializable or Parcelable so that it can travel in the
            // intent.
            intent.putExtra("order",Order("",
                catName!!, catId, optionName!!, bookedTime, emirate, quantity, doctorName,
                patientName, mobile, clinicName, comments!!)
            )
            intent.putExtra("catId", catId)
            intent.putExtra("manual", manual)
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.no_order_created, Toast.LENGTH_SHORT).show()
        }
    }

    fun openWatsapp(formattedNumber: String) {
        try {
            // The number is put into the query without encoding, so it must already be in the form
            // that the link expects.
            val url = "https://api.whatsapp.com/send?phone=$formattedNumber"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            // The catch turns a failed start, such as no app that can handle the link, into a
            // short toast.
            startActivity(i)
        } catch (e: Exception) {
            Toast.makeText(this, "Error/n$e", Toast.LENGTH_SHORT).show()
        }
    }
}
