package com.taptap.payment.protocol

import android.content.Context
import android.os.Parcelable

interface IStripeCapacity {
    /**
     * True for the method that pays with a new card, which is entered on the new-card page first.
     */
    fun isStripePaymentMethod(method: String): Boolean

    fun getNewCreditCardWidget(): INewCreditCardWidget
}

interface INewCreditCardWidget {
    /**
     * The card form; an Android View.
     */
    fun getView(context: Context): Any?

    fun validateAllFields(): Boolean

    fun getCreditCardParams(): Parcelable?

    fun setCardValidCallback(callback: (Boolean) -> Unit)
}
