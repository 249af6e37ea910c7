/*
 * BillingManager that performs no payment: connect immediately reports a failure and then signals
 * that setup has finished, while the other calls only log.
 */
package com.selvenia.melkfori.billing

import android.util.Log
import androidx.activity.ComponentActivity

/**
 * DummyBillingManager
 * 
 * Dummy implementation used when no payment method is enabled
 */
class DummyBillingManager : BillingManager {
    private val TAG = "DummyBilling"
    
    override fun connect(
        activity: ComponentActivity,
        sku: String,
        jwtToken: String,
        payload: String,
        onPurchaseCallback: ((String, String) -> Unit)?,
        onSetupFinished: (() -> Unit)?
    ) {
        Log.d(TAG, "⚠️ Dummy billing - no payment method enabled")
        Log.d(TAG, "📦 SKU: $sku")
        // The callback receives "error" as its first argument and a user-facing message as its
        // second. It runs before onSetupFinished, so by the time setup is reported finished, the
        // failure has already been delivered.
        onPurchaseCallback?.invoke("error", "هیچ روش پرداختی برای این نسخه فعال نیست")
        onSetupFinished?.invoke()
    }
    
    override fun purchase(activity: ComponentActivity, sku: String) {
        Log.d(TAG, "⚠️ Dummy billing - purchase called but no payment method")
    }
    
    override fun queryPurchases() {
        Log.d(TAG, "⚠️ Dummy billing - queryPurchases called but no payment method")
    }
    
    override fun consume(purchaseToken: String) {
        Log.d(TAG, "⚠️ Dummy billing - consume called but no payment method")
    }
    
    override fun disconnect() {
        Log.d(TAG, "⚠️ Dummy billing - disconnected")
    }
}
