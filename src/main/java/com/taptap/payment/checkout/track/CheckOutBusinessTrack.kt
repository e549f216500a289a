/*
 * Logs checkout events at info level under one tag, each line holding the page name, the event and
 * a detail. pageTime reports the milliseconds since the last pageView. If pageView was never
 * called, viewTime is still zero, so pageTime gives the time since boot.
 */
package com.taptap.payment.checkout.track

import android.os.SystemClock
import android.util.Log

/**
 * The checkout's business events, logged; pageTime logs how long the page was shown.
 */
object CheckOutBusinessTrack {
    open class PageTrack(private val page: String) {
        private var viewTime = 0L

        fun viewDialog() = log("view_dialog")

        fun pageView() {
            viewTime = SystemClock.elapsedRealtime()
            log("page_view")
        }

        fun pageTime() = log("page_time", "${SystemClock.elapsedRealtime() - viewTime} ms")

        protected fun log(event: String, detail: String = "") = Log.i("CheckOutBusinessTrack", "$page $event $detail")
    }

    object CheckoutPage : PageTrack("checkout") {
        fun clickBuy(method: String, hasPaymentMethod: Boolean) = log("click_buy", "$method $hasPaymentMethod")

        fun navToCreateNewPage(isNewCard: Boolean) = log("nav_create_new_card", "$isNewCard")
    }

    object CreateNewPage : PageTrack("create_new_card") {
        fun clickBuy(cardValid: Boolean) = log("click_buy", "$cardValid")
    }
}
