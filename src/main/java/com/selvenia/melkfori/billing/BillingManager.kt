/*
 * Common contract for payment back ends: connect takes the sku, a JWT token, a payload and
 * optional callbacks for purchase results and setup completion, and the other calls act on
 * purchases or a purchase token.
 */
package com.selvenia.melkfori.billing

import androidx.activity.ComponentActivity

/**
 * BillingManager Interface
 * 
 * Abstraction layer for different payment methods
 */
interface BillingManager {
    fun connect(
        activity: ComponentActivity,
        sku: String,
        jwtToken: String,
        payload: String,
        onPurchaseCallback: ((String, String) -> Unit)? = null,
        onSetupFinished: (() -> Unit)? = null
    )
    
    fun purchase(activity: ComponentActivity, sku: String = "")
    
    fun queryPurchases()
    
    fun consume(purchaseToken: String)
    
    fun disconnect()
}
