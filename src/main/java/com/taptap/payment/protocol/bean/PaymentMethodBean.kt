package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One way to pay for the order, as the server lists it: [selected] marks the preselected one.
 */
@Parcelize
@Serializable
data class PaymentMethodBean(
    val method: String = "",
    val provider: String = "",
    @SerialName("name")
    val displayName: String? = null,
    val price: TapTapPriceBean = TapTapPriceBean(),
    val selected: Boolean = false,
    @Transient
    var newCardParams: Parcelable? = null,
) : Parcelable {
    fun setStripeNewCardParams(params: Parcelable?) {
        newCardParams = params
    }
}
