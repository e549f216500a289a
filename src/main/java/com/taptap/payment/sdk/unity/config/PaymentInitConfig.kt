/*
 * Serializable init settings; defaults are region code 1, with enableLog and isRNDMode off.
 */
package com.taptap.payment.sdk.unity.config

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInitConfig(
    val regionCode: Int = 1,
    val enableLog: Boolean = false,
    val isRNDMode: Boolean = false,
)
