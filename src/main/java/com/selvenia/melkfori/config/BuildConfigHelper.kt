package com.selvenia.melkfori.config

/**
 * Build source and the payment flags derived from it.
 */
object BuildConfigHelper {
    
    val APP_SOURCE: String = "mars"
    /**
     * Each flag compares the fixed source with a store name. With "mars", only
     * ENABLE_ZARINPAL_PAYMENT is true.
     */
    val ENABLE_BAZAAR_PAYMENT: Boolean = "mars" == "bazaar"
    val ENABLE_ZARINPAL_PAYMENT: Boolean = "mars" == "mars"
    val ENABLE_MYKET_PAYMENT: Boolean = "mars" == "myket"
}
