/*
 * Gives the checkout Stripe's card entry: a check that picks out the new-card method, and a widget
 * that wraps Stripe's card input view. The widget keeps the last view it built, and validation,
 * params and the valid callback all act on that one view.
 */
package com.taptap.payment.stripe.capacity

import android.content.Context
import android.os.Parcelable
import com.stripe.android.view.CardInputWidget
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity

class StripeCapacity : IStripeCapacity {
    /**
     * Only an exact match counts; any other string answers false.
     */
    override fun isStripePaymentMethod(method: String): Boolean = method == NEW_CARD_METHOD

    override fun getNewCreditCardWidget(): INewCreditCardWidget = StripeNewCreditCardWidget()

    companion object {
        /**
         * The checkout's method that pays with a new card.
         */
        const val NEW_CARD_METHOD = "stripe_card"
    }
}

/**
 * The new-card form over Stripe's card input view.
 */
class StripeNewCreditCardWidget : INewCreditCardWidget {
    /**
     * This stays null until getView runs. Before that, validation returns false, params are null
     * and the callback is dropped.
     */
    private var cardInput: CardInputWidget? = null

    override fun getView(context: Context): Any? = CardInputWidget(context).also { cardInput = it }

    override fun validateAllFields(): Boolean = cardInput?.validateAllFields() == true

    override fun getCreditCardParams(): Parcelable? = cardInput?.paymentMethodCreateParams

    override fun setCardValidCallback(callback: (Boolean) -> Unit) {
        cardInput?.setCardValidCallback(callback)
    }
}
