/*
 * Shows one product row as four stacked text lines: app title, goods name, summary and price, at
 * text sizes 12, 18, 14 and 20. update copies a ProductEntity into them and shows missing text as
 * empty.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.payment.checkout.net.entity.ProductEntity

/**
 * The product being bought: its app, name, summary and price.
 */
class PaymentProductDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    val appView = text(12f)
    val nameView = text(18f)
    val summaryView = text(14f)
    val priceView = text(20f)

    init {
        orientation = VERTICAL
        setPadding(0, 16, 0, 16)
    }

    /**
     * Each view is added as it is created, so the order of the fields above sets the vertical
     * order.
     */
    private fun text(size: Float) = TextView(context).also {
        it.textSize = size
        addView(it)
    }

    fun update(product: ProductEntity) {
        appView.text = product.app.title.orEmpty()
        nameView.text = product.goods.name.orEmpty()
        summaryView.text = product.goods.summary.orEmpty()
        priceView.text = product.goods.price.toString()
    }
}
