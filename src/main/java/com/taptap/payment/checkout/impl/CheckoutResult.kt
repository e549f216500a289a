package com.taptap.payment.checkout.impl

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction

/**
 * The one result that a host gets for a checkout.
 */
sealed class CheckoutResult {
    data class Success(val transaction: TapTapTransaction) : CheckoutResult()

    data class Failed(val code: TapPaymentResponseCode, val message: String) : CheckoutResult()

    class Cancel : CheckoutResult()
}
