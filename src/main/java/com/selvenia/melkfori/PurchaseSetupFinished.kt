/*
 * Stateless no-argument callback that only logs that billing setup finished.
 */
package com.selvenia.melkfori

import android.util.Log

internal object PurchaseSetupFinished : () -> Unit {
    override fun invoke() {
        Log.d("Payment", "✅ Billing manager setup finished")
    }
}
