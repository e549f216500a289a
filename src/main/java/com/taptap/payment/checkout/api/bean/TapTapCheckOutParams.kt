package com.taptap.payment.checkout.api.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The order to check out, by the id that the payment server knows.
 */
@Parcelize
data class TapTapCheckOutParams(val orderId: String) : Parcelable
