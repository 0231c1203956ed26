/*
 * Callbacks that report an order being accepted or declined, by list position and order id.
 */
package com.raldano.tmmmtmerchant.listener

interface OrderListListener {
    fun onOrderAccept(position: Int, orderId: String)
    fun onOrderDecline(position: Int, orderId: String)
    fun callAllOrderApiAfterFinishedTime()
}
