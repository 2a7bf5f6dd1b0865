/*
 * Start screen with a toolbar and menu whose two buttons lead into the app. One opens
 * FirstActivity. The other opens CreateOrderActivity directly in manual mode.
 */
package com.lanratix

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View

import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setSupportActionBar(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.common_menu, menu)
        return true
    }

    // Buttons other than btnOne and btnTwo are ignored.
    fun next(v: View) {
        when(v.id) {
            R.id.btnOne -> {
                val intent = Intent(this, FirstActivity::class.java)
                startActivity(intent)
            }
            R.id.btnTwo -> {
                val intent = Intent(this, CreateOrderActivity::class.java)
                // A manual order starts with the time "00:00" and the "manual" flag set to true.
                intent.putExtra("time", "00:00")
                intent.putExtra("manual", true)
                startActivity(intent)
            }
        }
    }
}
