package com.taptap.payment.checkout.initializer

import android.app.Activity
import android.content.Intent
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.protocol.ITapSDKManager
import org.koin.java.KoinJavaComponent

/**
 * What a host calls, after the SDK's init, to open the checkout for an order.
 */
object TapCheckoutStarter {
    private var callback: ((CheckoutResult) -> Unit)? = null

    /**
     * The region given at init.
     */
    val region: Int
        get() = KoinJavaComponent.get<ITapSDKManager>(ITapSDKManager::class.java).region

    /**
     * Opens the checkout; [callback] gets its result once, when the checkout ends.
     */
    fun start(activity: Activity, params: TapTapCheckOutParams, callback: (CheckoutResult) -> Unit) {
        this.callback = callback
        activity.startActivity(
            Intent(activity, PaymentActivity::class.java).putExtra("checkout_params", params)
        )
    }

    internal fun onCheckoutEnd(result: CheckoutResult) {
        val callback = callback
        this.callback = null
        callback?.invoke(result)
    }
}
