package com.taptap.payment.protocol.error

import android.content.Context

/**
 * Explains a provider's error code to the user.
 */
interface IPaymentErrorConvert {
    fun name(): String

    fun explain(context: Context?, error: String): String
}
