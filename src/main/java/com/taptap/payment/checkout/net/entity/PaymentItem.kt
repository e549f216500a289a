package com.taptap.payment.checkout.net.entity

import android.os.Parcelable
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import kotlinx.parcelize.Parcelize

/**
 * A row of the checkout list: the product first, then the payment methods.
 */
sealed interface PaymentItem

@Parcelize
data class ProductEntity(val goods: TapTapGoodsDetail, val app: AppInfoBean) : PaymentItem, Parcelable

data class PaymentMethodWrapper(val paymentMethod: PaymentMethodBean, var selected: Boolean) : PaymentItem
