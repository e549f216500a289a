/*
 * Carries a purchase's product id, token and order id as one value that kotlinx.serialization can
 * encode and decode.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseReceipt(val productId: String, val purchaseToken: String, val orderId: String)
