/*
 * Shows the bookable half-hour slots for one day and passes the chosen slot on to order creation.
 * onCreate reads the day, category, option and emirate from the launching intent. It then loads
 * that day's bookings once, and only after they arrive does populateTimeView build the rows. Each
 * row is checked by setAsLock right after it is added, so locking neighbouring rows depends on
 * rows arriving in time order and on the shared bookingBlock and bookedView state. select tracks
 * the picked row, and a successful result from the next screen closes this one too.
 */
package com.lanratix

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.lanratix.models.Booking
import com.lanratix.models.Order
import com.lanratix.utils.Formats
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.kizitonwose.calendarview.model.CalendarDay

class TimeActivity : BasicActivity() {
    var day: CalendarDay? = null
    var catId: Int = 0
    var catName = ""
    var optionName = ""
    var emirate = 0
    /**
     * Filled once in onDataChange before any row is built; setAsLock reads it for every row.
     */
    val bookings: ArrayList<Booking> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val database = Firebase.database

        // day, catName and optionName must be in the launching intent, since the cast and the !!
        // throw otherwise; catId and emirate fall back to 1.
        day = intent.getSerializableExtra("day") as CalendarDay
        catId = intent.getIntExtra("catId", 1)
        catName = intent.getStringExtra("catName")!!
        optionName = intent.getStringExtra("optionName")!!
        emirate = intent.getIntExtra("emirate", 1)
        val reference = database.getReference("Booking")
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.svTimesView).visibility = View.GONE
        // Bookings sit under a child keyed by the day's date in Formats.format, read once and not
        // kept in sync; the timetable stays hidden until the read finishes.
        reference.child(day!!.date.format(Formats.format))
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (bookingSnapshot in dataSnapshot.children) {
                        val id = bookingSnapshot.child("id").value.toString()
                        // emirate must be stored as a number, because toInt throws on any other
                        // text, including a missing field.
                        val emirate: Int = bookingSnapshot.child("emirate").value.toString().toInt()
                        val optionName = bookingSnapshot.child("optionName").value.toString()
                        val time = bookingSnapshot.child("time").value.toString()
                        val booking = Booking(id, emirate, optionName, time)
                        bookings.add(booking)
                    }
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<ScrollView>(R.id.svTimesView).visibility = View.VISIBLE
                    populateTimeView()
                }

                // A failed read closes the screen instead of showing a timetable with nothing
                // locked.
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.w("TimeActivity", "loadPost:onCancelled", databaseError.toException())
                    Toast.makeText(this@TimeActivity, databaseError.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            })

        findViewById<FloatingActionButton>(R.id.btnNext)
            .setOnClickListener { view: View? ->
                if (selectedTime == null) {
                    Toast.makeText(this, R.string.choose_date, Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(this, CreateOrderActivity::class.java)
                    intent.putExtra("day", day)
                    // The time sent on is the tag that select stored, which is the row's text such
                    // as 09:30.
                    intent.putExtra("time", selectedTime!!.tag as String)
                    intent.putExtra("catId", catId)
                    intent.putExtra("catName", catName)
                    intent.putExtra("optionName", optionName)
                    intent.putExtra("emirate", emirate)
                    startActivityForResult(intent, 1)
                }
            }
    }

    /**
     * Adds 32 rows, two per hour for x from 7 to 22, padding single-digit hours so 7 gives 07:00
     * and 07:30. Each row is added to llTimeTable before setAsLock so its index in the layout
     * already exists.
     */
    fun populateTimeView() {
        for (x in 7..22) {
            var time: String
            val view = layoutInflater.inflate(
                R.layout.component_time_row,
                findViewById(R.id.llTimeTable),
                false
            )
            val tv1: TextView = view.findViewById(R.id.txv1)
            val imvIcon: ImageView = view.findViewById(R.id.imvIcon)
            time = if (x > 9) {
                x.toString() + ":00"
            } else {
                "0$x:00"
            }
            tv1.text = time
            findViewById<LinearLayout>(R.id.llTimeTable).addView(view)
            setAsLock(tv1, imvIcon, time, view)

            val view2 = layoutInflater.inflate(
                R.layout.component_time_row,
                findViewById(R.id.llTimeTable),
                false
            )
            val tv12: TextView = view2.findViewById(R.id.txv1)
            val imvIcon2: ImageView = view2.findViewById(R.id.imvIcon)
            time = if (x > 9) {
                "$x:30"
            } else {
                "0$x:30"
            }
            tv12.text = time
            findViewById<LinearLayout>(R.id.llTimeTable).addView(view2)
            setAsLock(tv12, imvIcon2, time, view2)
        }
    }

    /**
     * These set how far a lock reaches: 1*2+1 gives 3 rows for a booking in the same emirate,
     * 3*2+1-1 gives 6 rows otherwise.
     */
    val emirateDifference = 3
    val emirateInsideDifference = 1
    var bookingBlock = 0
    var bookedView: View? = null
    /**
     * A booking at the row's time locks it only if it clashes with the chosen option: a Premium
     * order is blocked by Premium or VIP bookings, a VIP order only by VIP ones, and any other
     * option by every booking at that time.
     */
    private fun setAsLock(
        txv1: TextView,
        imvIcon: ImageView,
        timeText: String,
        childView: View
    ) {
        var lockedTimes = bookings.filter { it.time == timeText }
        if (optionName == Order.PREMIUM) {
            lockedTimes = lockedTimes.filter { it.optionName == Order.PREMIUM || it.optionName == Order.VIP }
        } else if (optionName == Order.VIP) {
            lockedTimes = lockedTimes.filter { it.optionName == Order.VIP }
        }
        if (lockedTimes.isNotEmpty()) {
            txv1.isEnabled = false
            imvIcon.visibility = View.VISIBLE
            val sameEmirates = lockedTimes.filter { it.emirate == emirate }
            bookedView = childView
            // Example: a same-emirate booking at row i sets 3, so rows i+1, i+2 and i+3 are locked
            // next, and each of them also locks i-3, i-2 and i-1, blocking three slots on each
            // side.
            bookingBlock = if (sameEmirates.isNotEmpty()) {
                emirateInsideDifference * 2 + 1
            } else {
                emirateDifference * 2 + 1 - 1
            }
        } else {
            // Counts down the rows still to lock after bookedView; another booked row during the
            // countdown restarts it from that row.
            if (bookingBlock > 0) {
                val indexOfChild: Int =
                    findViewById<LinearLayout>(R.id.llTimeTable).indexOfChild(bookedView)
                // When bookedView is near the top, index minus bookingBlock has no row, so the
                // exception is caught and only the current row is locked.
                try {
                    val linearLayout =
                        findViewById<LinearLayout>(R.id.llTimeTable).getChildAt(indexOfChild - bookingBlock)
                    val txv1: TextView = linearLayout.findViewById(R.id.txv1)
                    val imvIcon: ImageView = linearLayout.findViewById(R.id.imvIcon)
                    txv1.isEnabled = false
                    imvIcon.visibility = View.VISIBLE
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                txv1.isEnabled = false
                imvIcon.visibility = View.VISIBLE
                bookingBlock -= 1
            } else if (bookedView != null) {
                bookedView = null
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any successful result from CreateOrderActivity is handed back, and this screen closes so
        // its caller also gets RESULT_OK.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    var selectedTime: View? = null
    /**
     * Keeps at most one row selected by clearing the previous one and saving the row's text as its
     * tag for btnNext; v must be a TextView or the cast throws.
     */
    fun select(v: View) {
        if (selectedTime != null) {
            selectedTime!!.isSelected = false
        }
        v.tag = (v as TextView).text.toString()
        v.isSelected = true
        selectedTime = v
    }
}
