/*
 * Shows a read-only summary of an Order received as a Serializable "order" extra. Leaving through
 * the next button or Back returns RESULT_OK, so a caller that finishes on OK closes in turn.
 */
package com.lanratix

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.lanratix.models.Order
import com.lanratix.utils.Formats

import kotlinx.android.synthetic.main.activity_summary.*

class SummaryActivity : AppCompatActivity() {

    private lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)

        // The cast throws if the extra is missing or is not an Order.
        order = intent.getSerializableExtra("order") as Order
        val catId = intent.getIntExtra("catId", 1)
        // Defaults to false, so the amount is computed unless the caller asks for manual mode.
        val manual = intent.getBooleanExtra("manual", false)

        txvName.setText(order.doctorName)
        txvClinicName.setText(order.clinicName)
        txvPatientName.setText(order.patientName)
        txvMobile.setText(order.mobile)
        txvQuantity.setText(order.quantity.toString())
        txvComments.setText(order.comments)

        // Manual orders show the creation date instead of the amount
        if(manual) {
            txvAmount.setText(Formats.humanFormat.format(order.createdDate) )
        } else {
            // The quantity is multiplied by the category and option price, so a quantity of 3 at
            // 500.0 shows "1500.0 AED".
            txvAmount.setText( (order.quantity.toDouble() * Order.getPrice(catId, order.optionName) ) .toString() + " AED")
        }
        txvPackage.setText(order.optionName)
        txvSubPackage.setText(order.catName)
    }

    fun next(v: View) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Back behaves exactly like next, so the result is OK however the screen is left.
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
