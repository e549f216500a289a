/*
 * Renders the checkout rows in a RecyclerView: a PaymentProductDetailView for each ProductEntity
 * and a radio-style CheckedTextView for each PaymentMethodWrapper. setList replaces all rows at
 * once. A tap on a method row goes to the listener given at construction, which owns the
 * selection.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.protocol.bean.TapTapPriceBean

/**
 * The checkout list: the product row, then one checkable row per payment method.
 */
class PaymentMethodAdapter(
    private val paymentMethodSelectionListener: (PaymentMethodWrapper) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The selection listener reads this list to flip the selected flags in place; only setList
     * replaces it.
     */
    var dataList: List<PaymentItem> = emptyList()
        private set

    fun setList(list: List<PaymentItem>) {
        dataList = list
        // Rebinds every row, so selection flags that were set in place also show.
        notifyDataSetChanged()
    }

    /**
     * The product's price follows the chosen method's price.
     */
    fun notifyPrice(price: TapTapPriceBean) {
        // Writes the price into each product's goods object in place rather than copying it.
        dataList.filterIsInstance<ProductEntity>().forEach { it.goods.price = price }
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataList.size

    /**
     * The view type depends only on the item's class, so a recycled holder always matches the cast
     * in onBindViewHolder.
     */
    override fun getItemViewType(position: Int) = if (dataList[position] is ProductEntity) TYPE_PRODUCT else TYPE_METHOD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == TYPE_PRODUCT) {
            PaymentProductDetailView(parent.context)
        } else {
            CheckedTextView(parent.context).apply {
                setCheckMarkDrawable(android.R.drawable.btn_radio)
                // The padding is in raw pixels, not dp.
                setPadding(0, 24, 0, 24)
                textSize = 16f
            }
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = dataList[position]) {
            is ProductEntity -> (holder.itemView as PaymentProductDetailView).update(item)
            is PaymentMethodWrapper -> (holder.itemView as CheckedTextView).apply {
                // Shows the method's id when it has no display name.
                text = item.paymentMethod.displayName ?: item.paymentMethod.method
                isChecked = item.selected
                // The listener is set again on every bind, so a recycled row reports its current
                // item.
                setOnClickListener { paymentMethodSelectionListener(item) }
            }
        }
    }

    private companion object {
        const val TYPE_PRODUCT = 0
        const val TYPE_METHOD = 1
    }
}
