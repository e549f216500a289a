/*
 * Drives a checkout from its method list to the purchase result page and checks the single result
 * the host receives. The WeChat test pays end to end. The checkout starts WechatH5PayActivity with
 * a cashier url. That activity takes the WeChat app link, and a pause and resume of it brings the
 * result page to success. payFails skips the pay button and navigates straight to the pay page
 * with a chosen order and method. It then returns the failure once the page has left its paying
 * state.
 */
package com.taptap.payment.checkout

import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.taptap.payment.SdkTest
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.checkout.page.result.PurchaseResultPage
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.wechat.WechatH5PayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PurchaseResultPageTest : SdkTest() {

    @Test
    fun payWithWechatFromTheCheckoutReportsWechatsResultToTheHost() {
        val checkout = openCheckout("order-starter-pack")
        waitUntil { (checkout.page() as CheckOutPage).paymentMethodAdapter.dataList.isNotEmpty() }
        checkout.page().click(R.id.pay)
        val page = checkout.page() as PurchaseResultPage
        // Pay starts the WeChat activity asynchronously, so the test polls for it before taking
        // the intent.
        waitUntil { shadowOf(checkout.get()).peekNextStartedActivity() != null }

        val intent = shadowOf(checkout.get()).nextStartedActivity
        assertEquals(WechatH5PayActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getStringExtra("url")!!.startsWith("${server.url}/cashier/wechat?transaction_id=tx-1"))
        val wechat = Robolectric.buildActivity(WechatH5PayActivity::class.java, intent).setup()
        val webView = wechat.get().findViewById<WebView>(R.id.web_view)
        // Returning true means the activity takes the weixin link itself instead of loading it in
        // the WebView.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "weixin://wap/pay?transaction_id=tx-1"))
        // Pausing and resuming is the return from WeChat; only after it does the result page reach
        // its success title.
        wechat.pause().resume()

        val title = page.requireView().findViewById<TextView>(R.id.tv_title)
        waitUntil { title.text.toString() == "Payment successful" }
        page.click(R.id.close)
        assertTrue(checkout.get().isFinishing)
        checkout.end()
        // Closing the result page finishes the checkout activity, and exactly one Success with the
        // transaction id reaches the host.
        assertEquals(CheckoutResult.Success(TapTapTransaction("tx-1")), results.single())
    }

    private fun payFails(orderId: String, method: PaymentMethodBean): CheckoutResult {
        val checkout = openCheckout("order-starter-pack")
        waitUntil { (checkout.page() as CheckOutPage).paymentMethodAdapter.dataList.isNotEmpty() }
        // Navigating with the two bundle keys bypasses method selection, so any order id and
        // method pair can be tried, including ones the list never offers.
        checkout.page().findNavController().navigate(
            R.id.toPayPage,
            bundleOf("checkout_params" to TapTapCheckOutParams(orderId), "payment_method" to method)
        )
        waitUntil { checkout.page() is PurchaseResultPage }
        val title = checkout.page().requireView().findViewById<TextView>(R.id.tv_title)
        // Any title other than the paying text means the payment has ended.
        waitUntil { title.text.toString() != "Paying…" }
        checkout.end()
        // removeAt(0) consumes the result so a second call in the same test reads its own. The
        // shown title must equal the Failed message word for word.
        return results.removeAt(0).also { assertEquals(title.text.toString(), (it as CheckoutResult.Failed).message) }
    }

    @Test
    fun aMethodWithoutPaymentOrATradeErrorEndsFailedWithItsCode() {
        // A method whose provider has no payment ends with FEATURE_NOT_SUPPORTED; an unknown order
        // fails at trade creation with BILLING_UNAVAILABLE.
        assertEquals(
            CheckoutResult.Failed(TapPaymentResponseCode.FEATURE_NOT_SUPPORTED, "No payment for provider paypal"),
            payFails("order-starter-pack", PaymentMethodBean("paypal_web", "paypal"))
        )
        assertEquals(
            CheckoutResult.Failed(TapPaymentResponseCode.BILLING_UNAVAILABLE, "order no-such-order not found"),
            payFails("no-such-order", PaymentMethodBean("wechat_h5", "wechat"))
        )
    }
}
