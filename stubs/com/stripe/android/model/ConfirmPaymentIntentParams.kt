// Stand-in for the Stripe SDK's confirmation parameters (billing SDK, not rebuilt): the payment
// intent's client secret with a saved payment method or a new card.
package com.stripe.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentMethodCreateParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String,
) : Parcelable

@Parcelize
data class ConfirmPaymentIntentParams(
    val clientSecret: String,
    val paymentMethodId: String? = null,
    val paymentMethodCreateParams: PaymentMethodCreateParams? = null,
) : Parcelable {
    companion object {
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String) =
            ConfirmPaymentIntentParams(clientSecret, paymentMethodId = paymentMethodId)

        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String,
        ) = ConfirmPaymentIntentParams(clientSecret, paymentMethodCreateParams = paymentMethodCreateParams)
    }
}
