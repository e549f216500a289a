/*
 * Pairs a product id with its type in one value that kotlinx.serialization can encode and decode.
 */
package com.taptap.payment.sdk.unity

import kotlinx.serialization.Serializable

@Serializable
data class Product(val productId: String, val productType: String)
