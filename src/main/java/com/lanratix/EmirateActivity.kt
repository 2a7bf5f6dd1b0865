/*
 * Lets the user pick one emirate from a set of views and forwards it, with the category data this
 * activity received, to CalendarActivity. select records the chosen Order constant in emirate and
 * moves the highlight, and the Next button does nothing until a choice exists. A RESULT_OK coming
 * back from CalendarActivity is passed on to this activity's caller, and then this activity
 * closes.
 */
package com.lanratix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lanratix.models.Order
import com.google.android.material.floatingactionbutton.FloatingActionButton

class EmirateActivity : AppCompatActivity() {
    var selectedView: View? = null
    var emirate: Int? = null
    var catId: Int = 0
    var optionName: String = ""
    var catName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emirate)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // When the launching intent has no "catId" extra, the category falls back to 1.
        catId = intent.getIntExtra("catId", 1)
        catName = intent.getStringExtra("catName") ?: ""
        optionName = intent.getStringExtra("optionName") ?: ""

        // emirate stays null until select runs, so pressing Next before choosing starts nothing.
        findViewById<FloatingActionButton>(R.id.btnNext).setOnClickListener {
            if(emirate != null) {
                val intent = Intent(this@EmirateActivity, CalendarActivity::class.java)
                intent.putExtra("catId", catId)
                intent.putExtra("catName", catName)
                intent.putExtra("optionName", optionName)
                intent.putExtra("emirate", emirate!!)
                startActivityForResult(intent, 1)
            }
        }
    }

    fun select(v: View) {
        // Any id other than txv2 to txv7 maps to Order.DUBAI.
        emirate = when(v.id) {
            R.id.txv2 -> Order.ABUDHABI
            R.id.txv3 -> Order.ALAIN
            R.id.txv4 -> Order.SHARJAH
            R.id.txv5 -> Order.AJMAN
            R.id.txv6 -> Order.RASALKHAIMAH
            R.id.txv7 -> Order.UMMALQUWAIN
            else -> Order.DUBAI
        }
        // Clearing the previous view first keeps exactly one view highlighted; on the first call
        // selectedView is null, so nothing is cleared.
        selectedView?.isSelected = false
        selectedView = v
        v.isSelected = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
