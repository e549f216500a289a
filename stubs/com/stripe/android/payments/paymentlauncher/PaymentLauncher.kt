// Stand-in for the Stripe SDK's payment launcher (billing SDK, not rebuilt). No card is charged
// here: every confirmation answers unpaid, as a declined card, on the main thread.
package com.stripe.android.payments.paymentlauncher

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams

sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    class Failed(val throwable: Throwable) : PaymentResult()
}

class PaymentLauncher private constructor(private val callback: (PaymentResult) -> Unit) {

    fun confirm(params: ConfirmPaymentIntentParams) {
        val result = confirmation(params)
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    companion object {
        /**
         * The answer to a confirmation: unpaid. Only tests replace it.
         */
        var confirmation: (ConfirmPaymentIntentParams) -> PaymentResult = {
            PaymentResult.Failed(CardException("Your card was declined.", "card_declined", "generic_decline"))
        }

        fun create(
            activity: ComponentActivity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: (PaymentResult) -> Unit,
        ) = PaymentLauncher(callback)
    }
}
