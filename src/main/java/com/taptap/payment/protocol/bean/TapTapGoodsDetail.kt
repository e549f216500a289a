/*
 * Carries one goods item's name, summary, price and icon, decoded from JSON under the goods_ keys
 * and passable between Android components as a Parcelable.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Price defaults to a fresh TapTapPriceBean, so a payload without goods_price still decodes with a
 * non-null price.
 */
@Parcelize
@Serializable
data class TapTapGoodsDetail(
    @SerialName("goods_name")
    var name: String? = null,
    @SerialName("goods_summary")
    var summary: String? = null,
    @SerialName("goods_price")
    var price: TapTapPriceBean = TapTapPriceBean(),
    @SerialName("goods_icon")
    var icon: String? = null,
) : Parcelable
