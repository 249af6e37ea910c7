/*
 * A function object for billing results: it logs the status and message, then passes both to
 * MainActivity.sendPurchaseResultToWeb.
 */
package com.selvenia.melkfori

import android.util.Log

// Function to handle purchase callback
internal class PurchaseCallback(private val activity: MainActivity) :
    (String, String) -> Unit {
    override fun invoke(status: String, message: String) {
        Log.d("Payment", "📞 Purchase callback: $status - $message")
        activity.sendPurchaseResultToWeb(status, message)
    }
}
