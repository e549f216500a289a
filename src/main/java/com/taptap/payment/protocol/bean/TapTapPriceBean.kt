/*
 * A price whose amount and currency may each be missing.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class TapTapPriceBean(
    var amount: String? = null,
    var currency: String? = null,
) : Parcelable {
    /**
     * Currency comes first and nulls are skipped, so CNY and 6.00 print "CNY 6.00".
     */
    override fun toString(): String = listOfNotNull(currency, amount).joinToString(" ")
}
