/*
 * Collects the details of a dental order for a category, option, emirate, day and time passed in
 * as extras, shows a price scaled by quantity, and writes the order to Firebase Realtime Database.
 * onCreate prefills the contact fields from the "user" SharedPreferences, and the Next button runs
 * setOrder. setOrder validates the form, sends a changed phone number through OTPActivity, then
 * picks the impression path for time "00:00" or the time-bound path otherwise. On success both
 * paths mirror the order into preferences and open SummaryActivity. onActivityResult either
 * re-enters setOrder or finishes this screen, and the quantity held in txvCount.tag drives
 * Calculate.
 */
package com.lanratix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lanratix.models.Booking
import com.lanratix.models.Order
import com.lanratix.utils.Formats
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.kizitonwose.calendarview.model.CalendarDay
import kotlinx.android.synthetic.main.activity_create_order.*

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.GregorianCalendar

class CreateOrderActivity : AppCompatActivity() {

  /**
   * Integer total last computed by Calculate; it is the value written into each Order and exposed
   * through getAmount/setAmount.
   */
  private var amount: Int = 0
  private lateinit var auth: FirebaseAuth
  private lateinit var pref: SharedPreferences
  var optionName: String = ""
  var price: Double = 0.0
  var catId: Int = 0
  var catName: String = ""
  var emirate = 0
  var day: CalendarDay? = null
  /**
   * Booking time as "HH:mm" from the extras; the value "00:00" selects the impression order
   * instead of a time-bound one.
   */
  var time: String? = null
  /**
   * When true, the order-type row is hidden, and the flag is forwarded to SummaryActivity and
   * stored in preferences.
   */
  var manual: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_create_order)
    setSupportActionBar(toolbar)
    auth = FirebaseAuth.getInstance()
    pref = application.getSharedPreferences("user", Context.MODE_PRIVATE)
    manual = intent.getBooleanExtra("manual", false)

    btnNext.setOnClickListener { setOrder() }
    // The quantity lives in the tag as an Int rather than being parsed from the text; every reader
    // casts it with "as Int", so it must stay an Int. It starts at 1.
    txvCount.tag =
      1 // selected quantity

    if (manual) {
      rlOrderType.visibility = View.GONE
    }

    // Any failure here is recorded to Crashlytics and skips the rest of the setup, leaving the
    // fields at their defaults. Such failures include a missing "day" extra failing the cast, or a
    // missing optionName or catName hitting !!.
    try {
      var clinicName = pref.getString("clinicName", null)
      var doctorName = pref.getString("doctorName", null)
      var patientName = pref.getString("patientName", null)
      var mobile = pref.getString("mobile", null)
      if (clinicName != null) edtClinicName.setText(clinicName)
      if (doctorName != null) edtName.setText(doctorName)
      if (patientName != null) edtClientName.setText(patientName)
      if (mobile != null) edtPhone.setText(mobile)

      time = intent.getStringExtra("time")
      day = intent.getSerializableExtra("day") as CalendarDay
      catId = intent.getIntExtra("catId", 1)
      // Quantity controls are hidden for this category, so its quantity stays at the initial 1.
      if (catId == Order.ELIGNERS) {
        btnMinus.visibility = View.GONE
        btnPlus.visibility = View.GONE
        txvCount.visibility = View.GONE
      }
      optionName = intent.getStringExtra("optionName")!!
      catName = intent.getStringExtra("catName")!!
      emirate = intent.getIntExtra("emirate", 1)
      // Price must be set before Calculate, which multiplies it by the quantity.
      price = Order.getPrice(catId, optionName)
      Calculate()

      // Shows the unit price, replacing Calculate's truncated total; the first add or deduct puts
      // the computed total back.
      txvAmount.text = "$price AED"
      txvPackage.text = optionName
      txvSubPackage.text = catName

    } catch (e: Exception) {
      FirebaseCrashlytics.getInstance().recordException(e)
      e.printStackTrace()
    }
  }

  fun setOrder() {
    if (!validate()) {
      Toast.makeText(this, R.string.fill_form, Toast.LENGTH_SHORT).show()
      return
    }

    // if phone number not verified, get it verified first
    val mobileNumber = edtPhone.text.toString()

    // Only a number equal to the stored "mobile" skips OTP. A RESULT_OK for request 2 calls
    // setOrder again, so this check runs a second time.
    if (mobileNumber != pref.getString("mobile", null)) {
      var intent = Intent(this, OTPActivity::class.java)
      intent.putExtra("mobileNumber", mobileNumber)
      startActivityForResult(intent, 2)
      return
    }

    if (time == "00:00") createImpressionOrder()
    else createSimpleOrder()
  }

  /**
   * This method creates an order bound to the selected booking time
   */
  private fun createSimpleOrder() {
    // Same tag-held quantity that validate already checked to be non-zero.
    val qty = txvCount.tag as Int
    val doctorName = edtName.text.toString()
    val clinicName = edtClinicName.text.toString()
    val mobileNumber = edtPhone.text.toString()
    val clientName = edtClientName.text.toString()
    val comments = edtComments.text.toString()

    //if user choose any time other thatn 00:00 then create time bound order
    val firebaseDatabase = Firebase.database
    val bookingRef = firebaseDatabase.getReference("Booking")
    // push() creates a unique child key, which serves both as the order id and as the key of the
    // matching Booking entry.
    val orderRef = firebaseDatabase.getReference("Order").push()
    // This local shadows the field, which is why the Booking below uses this.time. For example,
    // "14:30" parses to hour 14, minute 30.
    val time = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm"))
    val calendar = GregorianCalendar()
    // GregorianCalendar months are zero-based while java.time months run 1 to 12, so March (3)
    // becomes 2. Seconds and milliseconds keep the current clock values, because set does not
    // clear them.
    calendar.set(
      day!!.date.year, day!!.date.month.value - 1, day!!.date.dayOfMonth, time.hour,
      time.minute
    )

    val order = Order(
      orderRef.key!!,
      catName,
      catId,
      optionName,
      calendar.time.time,
      emirate,
      qty,
      doctorName,
      clientName,
      mobileNumber,
      clinicName,
      comments,
      amount,
      Date().time
    )
    // The write is asynchronous, so the spinner replaces the Next button until the listener runs,
    // which blocks a second submit.
    val task = orderRef.setValue(order)
    progressBar.visibility = View.VISIBLE
    btnNext.visibility = View.GONE

    // On failure nothing is stored or opened; only the button and spinner are restored.
    task.addOnCompleteListener(OnCompleteListener<Void> {
      if (it.isSuccessful) {
        if (day != null) {
          // Adds a Booking under the formatted day and then the order key; its completion is not
          // awaited before moving on.
          bookingRef.child(day!!.date.format(Formats.format))
            .child(orderRef.key!!).setValue(
              Booking(
                orderRef.key!!,
                emirate,
                optionName,
                this.time!!
              )
            )
        }

        // Mirrors the order so that showOrder can rebuild it from the toolbar and onCreate can
        // prefill the contact fields next time.
        val editor = pref.edit()
        editor.putString("orderId", order.id)
        editor.putString("catName", order.catName)
        editor.putString("optionName", order.optionName)
        editor.putString("clinicName", order.clinicName)
        editor.putString("doctorName", order.doctorName)
        editor.putString("patientName", order.patientName)
        editor.putString("mobile", order.mobile)
        editor.putInt("quantity", order.quantity)
        editor.putInt("emirate", order.emirate)
        editor.putInt("catId", catId)
        editor.putLong("bookedTime", order.bookedTime)
        editor.putString("comments", order.comments)
        editor.putBoolean("manual", manual)
        editor.apply()

        val intent = Intent(this, SummaryActivity::class.java)
        intent.putExtra("order", order)
        intent.putExtra("catId", catId)
        intent.putExtra("manual", manual)
        // Request code 1: a RESULT_OK from the summary makes onActivityResult finish this activity
        // with RESULT_OK.
        startActivityForResult(intent, 1)
      }
      progressBar.visibility = View.GONE
      btnNext.visibility = View.VISIBLE
    })
  }

  /**
   * This method creates job order without preserving any time schedule
   * only for manual impression
   */
  private fun createImpressionOrder() {
    val qty = txvCount.tag as Int
    val doctorName = edtName.text.toString()
    val clinicName = edtClinicName.text.toString()
    val mobileNumber = edtPhone.text.toString()
    val clientName = edtClientName.text.toString()
    val comments = edtComments.text.toString()

    //if user choose 00:00 as time then create the order
    // without time bound
    val orderRef =
      Firebase.database.getReference("ManualImpression").push()
    // bookedTime 0 marks the order as having no schedule; it goes under "ManualImpression" and
    // gets no Booking entry.
    val order = Order(
      orderRef.key!!,
      catName,
      catId,
      optionName,
      0,
      emirate,
      qty,
      doctorName,
      clientName,
      mobileNumber,
      clinicName,
      comments,
      amount,
      Date().time
    )

    val task = orderRef.setValue(order)
    progressBar.visibility = View.VISIBLE
    btnNext.visibility = View.GONE

    task.addOnCompleteListener(OnCompleteListener<Void> {
      if (it.isSuccessful) {
        // Uses the same keys as the time-bound path, so showOrder works for both kinds of order.
        val editor = pref.edit()
        editor.putString("orderId", order.id)
        editor.putString("catName", order.catName)
        editor.putString("optionName", order.optionName)
        editor.putString("clinicName", order.clinicName)
        editor.putString("doctorName", order.doctorName)
        editor.putString("patientName", order.patientName)
        editor.putString("mobile", order.mobile)
        editor.putInt("quantity", order.quantity)
        editor.putInt("emirate", order.emirate)
        editor.putInt("catId", catId)
        editor.putLong("bookedTime", order.bookedTime)
        editor.putString("comments", order.comments)
        editor.putBoolean("manual", manual)
        editor.apply()

        val intent = Intent(this, SummaryActivity::class.java)
        intent.putExtra("order", order)
        intent.putExtra("catId", catId)
        intent.putExtra("manual", manual)
        startActivityForResult(intent, 1)
      }
      progressBar.visibility = View.GONE
      btnNext.visibility = View.VISIBLE
    })
  }

  //  ******************************** Toolbar ***********************************************//
  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    // The call, watsapp and order items are handled in onOptionsItemSelected.
    menuInflater.inflate(R.menu.common_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.call -> {
        call()
        true
      }
      R.id.watsapp -> {
        openWatsapp(this)
        true
      }
      R.id.order -> {
        showOrder()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  private fun call() {
    // ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
    val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+971500000000", null));
    startActivity(intent);
  }

  private fun showOrder() {
    // Rebuilds the last saved order purely from preferences, with no database read.
    val pref = application.getSharedPreferences("user", Context.MODE_PRIVATE)
    val catName = pref.getString("catName", null)
    val optionName = pref.getString("optionName", null)
    val bookedTime = pref.getLong("bookedTime", 0)
    val quantity = pref.getInt("quantity", 0)
    val emirate = pref.getInt("emirate", 0)
    val catId = pref.getInt("catId", 0)
    val comments = pref.getString("comments", "")
    val clinicName = pref.getString("clinicName", null)
    val doctorName = pref.getString("doctorName", null)
    val patientName = pref.getString("patientName", null)
    val mobile = pref.getString("mobile", null)

    // Impression orders store a bookedTime of 0, so it does not count as a missing order.
    if (catName == null || optionName == null || emirate == 0 || catId == 0
      || clinicName == null || doctorName == null || patientName == null || mobile == null
    ) {
      Toast.makeText(this, R.string.no_order_created, Toast.LENGTH_SHORT).show()
      return
    }

    // The order is rebuilt with an empty id. Because comments was read with a "" default, a
    // missing key gives an empty string here.
    val order = Order(
      "", catName, catId, optionName, bookedTime,
      emirate, quantity, doctorName, patientName, mobile, clinicName, comments!!
    )
    val intent = Intent(this, SummaryActivity::class.java)
    intent.putExtra("order", order)
    intent.putExtra("catId", catId)
    // Started without a request code, so returning from this summary does not finish this
    // activity.
    startActivity(intent)
  }


  fun openWatsapp(activity: Activity) {
    try {
      // Opens a WhatsApp click-to-chat link through ACTION_VIEW; an exception, such as no app
      // being able to handle the link, is shown in a toast.
      val whatsAppNumber = "+971500000001"
      val url = "https://api.whatsapp.com/send?phone=$whatsAppNumber"
      val i = Intent(Intent.ACTION_VIEW)
      i.data = Uri.parse(url)
      startActivity(i)
    } catch (e: Exception) {
      Toast.makeText(activity, "Error/n$e", Toast.LENGTH_SHORT).show()
    }
  }

  ///////////////////////// On Activity result //////////////////////////////////////////
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only RESULT_OK acts; a cancelled OTP or summary leaves the user on the filled form.
    if (resultCode == Activity.RESULT_OK) {
      // Request 2 is the OTP check, so the order is retried. Any other OK result comes from the
      // summary (request 1) and closes this screen with RESULT_OK.
      if (requestCode == 2) setOrder()
      else {
        setResult(Activity.RESULT_OK)
        finish()
      }

    }
  }

  ///////////////////////////////////// Details ///////////////////////////////////////////////////
  private fun validate(): Boolean {
    // Comments are optional, so edtComments is not checked.
    val qty = txvCount.tag as Int
    val doctorName = edtName.text.toString()
    val clinicName = edtClinicName.text.toString()
    val mobileNumber = edtPhone.text.toString()
    val clientName = edtClientName.text.toString()

    // deduct never goes below 1, so a zero can only come from a tag set elsewhere.
    if (qty == 0) return false
    if (doctorName.isEmpty()) return false
    if (clinicName.isEmpty()) return false
    if (mobileNumber.isEmpty()) return false
    if (clientName.isEmpty()) return false
    return true
  }

  /**
   * Only shows a toast and closes the screen; it writes nothing to the database.
   */
  fun createOrder(view: View) {
    Toast.makeText(this, "Your booking is created successfully", Toast.LENGTH_LONG).show()
    finish()
  }

  /**
   * There is no upper limit on the quantity.
   */
  fun add(view: View) {
    var qty = txvCount.tag as Int
    qty++
    txvCount.text = qty.toString()
    txvCount.tag = qty
    Calculate()
  }

  fun deduct(view: View) {
    var qty = txvCount.tag as Int
    // The quantity floor is 1; pressing minus at 1 changes nothing.
    if (qty == 1) return
    qty--
    txvCount.text = qty.toString()
    txvCount.tag = qty
    Calculate()
  }

  fun getAmount(): Int {
    return amount
  }

  fun setAmount(amount: Int) {
    this.amount = amount
  }

  fun Calculate() {

    val qty = txvCount.tag as Int
    // The result is truncated toward zero, not rounded. For example, quantity 3 at 99.5 gives
    // 298.5, which becomes 298.
    amount = (qty.toDouble() * price).toInt()
    txvAmount.text = amount.toString() + " AED"
  }


}
