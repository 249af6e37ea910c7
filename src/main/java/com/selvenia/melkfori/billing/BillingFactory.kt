package com.selvenia.melkfori.billing

import androidx.activity.ComponentActivity

/**
 * BillingFactory - Creates the appropriate billing manager based on the build variant
 */
abstract class BillingFactory {
    /**
     * BillingFactoryImpl picks the concrete manager from the BuildConfigHelper payment flags.
     */
    abstract fun create(activity: ComponentActivity): BillingManager
}
