/*
 * Checks Order.getPrice for every category and option pair, an unlisted id of 9, and an option
 * name that the rule does not know.
 */
package com.lanratix

import com.lanratix.models.Order
import org.junit.Assert.assertEquals
import org.junit.Test

/** The price rule that the package, order and summary screens rest on. */
class OrderPriceTest {
    @Test
    fun pricesByCategoryAndOption() {
        val options = listOf(Order.BASIC, Order.PREMIUM, Order.VIP)
        assertEquals(listOf(250.0, 300.0, 350.0), options.map { Order.getPrice(Order.VENEERS, it) })
        assertEquals(listOf(250.0, 350.0, 450.0), options.map { Order.getPrice(Order.CROWNS, it) })
        assertEquals(listOf(300.0, 400.0, 500.0), options.map { Order.getPrice(Order.IMPLANTS, it) })
        assertEquals(listOf(0.0, 0.0, 0.0), options.map { Order.getPrice(Order.ELIGNERS, it) })
        // A catId with no named constant still gets a price list, 10/50/90.
        assertEquals(listOf(10.0, 50.0, 90.0), options.map { Order.getPrice(9, it) })
        // An unknown option name prices at 0.0. The delta of 0.0 requires an exact match.
        assertEquals(0.0, Order.getPrice(Order.CROWNS, "GOLD"), 0.0)
    }
}
