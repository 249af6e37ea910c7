/*
 * Picks a BillingManager at runtime from the BuildConfigHelper payment flags, loading the
 * store-specific class by name through reflection so the factory compiles without a direct
 * reference to it. Bazaar is checked first, then Myket. When neither flag is set, or when loading
 * or constructing the chosen class throws, a DummyBillingManager is returned, so create never
 * returns null and does not propagate those exceptions.
 */
package com.selvenia.melkfori.billing

import android.util.Log
import androidx.activity.ComponentActivity
import com.selvenia.melkfori.config.BuildConfigHelper

class BillingFactoryImpl : BillingFactory() {
    companion object {
        private const val TAG = "BillingFactory"
    }
    
    override fun create(activity: ComponentActivity): BillingManager {
        Log.d(TAG, "🔵🔵🔵 Creating Billing Manager 🔵🔵🔵")
        Log.d(TAG, "🔵 APP_SOURCE: ${BuildConfigHelper.APP_SOURCE}")
        Log.d(TAG, "🔵 ENABLE_BAZAAR_PAYMENT: ${BuildConfigHelper.ENABLE_BAZAAR_PAYMENT}")
        Log.d(TAG, "🔵 ENABLE_MYKET_PAYMENT: ${BuildConfigHelper.ENABLE_MYKET_PAYMENT}")
        
        // Branch order gives Bazaar priority: if both flags were true, the Myket branch would
        // never run.
        val billingManager = when {
            BuildConfigHelper.ENABLE_BAZAAR_PAYMENT -> {
                Log.d(TAG, "🟢 Creating Bazaar Billing Manager")
                try {
                    // A missing class, a missing public constructor taking exactly one
                    // ComponentActivity, or a class that does not implement BillingManager all
                    // throw inside this try and fall back to the dummy.
                    val bazaarClass = Class.forName("com.selvenia.melkfori.billing.BazaarBillingManager")
                    val constructor = bazaarClass.getConstructor(ComponentActivity::class.java)
                    constructor.newInstance(activity) as BillingManager
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to create BazaarBillingManager: ${e.message}", e)
                    DummyBillingManager()
                }
            }
            BuildConfigHelper.ENABLE_MYKET_PAYMENT -> {
                Log.d(TAG, "🟢 Creating Myket Billing Manager")
                try {
                    val myketClass = Class.forName("com.selvenia.melkfori.billing.MyketBillingManager")
                    val constructor = myketClass.getConstructor(ComponentActivity::class.java)
                    constructor.newInstance(activity) as BillingManager
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to create MyketBillingManager: ${e.message}", e)
                    DummyBillingManager()
                }
            }
            else -> {
                Log.d(TAG, "🟠 No payment method enabled - using dummy")
                DummyBillingManager()
            }
        }
        
        return billingManager
    }
}
