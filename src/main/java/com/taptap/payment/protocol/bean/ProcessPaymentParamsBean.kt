package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.serialization.json.JsonElement

/**
 * The provider's params of the created trade, the chosen method, and the card entered on the
 * new-card page (if any).
 */
data class ProcessPaymentParamsBean(
    val providerParams: JsonElement?,
    val paymentMethod: String,
    val stripeNewCardParams: Parcelable? = null,
)
