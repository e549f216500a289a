/*
 * Tests the checkout page against the server's fixed orders. It covers what the page shows after
 * loading, how the method choice drives the pay button and the price, and where pay leads. It also
 * covers how close, back and missing params end the checkout, the terms links and their region
 * switch, and load errors with retry. Rows are read through the adapter: row 0 is the product and
 * the rows from 1 on are the methods as checked text views, so methods() pairs each label with its
 * checked state.
 */
package com.taptap.payment.checkout

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckedTextView
import android.widget.TextView
import com.taptap.payment.SdkTest
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.page.newcard.CreateNewCardPage
import com.taptap.payment.checkout.page.result.PurchaseResultPage
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.server.PaymentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CheckOutPageTest : SdkTest() {
    /**
     * Waits for the async load to fill the method list before any test reads rows.
     */
    private fun loaded(orderId: String) = openCheckout(orderId).also { checkout ->
        waitUntil { (checkout.page() as CheckOutPage).paymentMethodAdapter.dataList.isNotEmpty() }
    }

    private val CheckOutPage.payView get() = requireView().findViewById<TextView>(R.id.pay)

    private fun CheckOutPage.methods() = (1 until paymentMethodAdapter.itemCount).map {
        (row(it) as CheckedTextView).let { row -> row.text.toString() to row.isChecked }
    }

    /**
     * The product row's price follows the selected method, as the season pass test shows.
     */
    private fun CheckOutPage.price() = (row(0) as PaymentProductDetailView).priceView.text.toString()

    @Test
    fun showsTheOrderAndPreselectsTheFlaggedMethod() {
        val page = loaded("order-starter-pack").page() as CheckOutPage
        val product = page.row(0) as PaymentProductDetailView
        assertEquals("Starter Pack", product.nameView.text.toString())
        assertEquals("500 gems and a sword", product.summaryView.text.toString())
        assertEquals("CNY 6.00", page.price())
        // WeChat Pay comes preselected, so pay is enabled at full opacity without a click.
        assertEquals(listOf("WeChat Pay" to true, "Alipay" to false), page.methods())
        assertTrue(page.payView.isEnabled)
        assertEquals(1f, page.payView.alpha)
        // The loading widget hides once content is shown.
        assertEquals(View.GONE, page.loadingWidget!!.visibility)
    }

    @Test
    fun selectingAMethodEnablesPayAndThePriceFollowsIt() {
        val page = loaded("order-season-pass").page() as CheckOutPage
        // With nothing preselected, pay is disabled and dimmed to half opacity, and clicking it
        // only shows a toast.
        assertFalse(page.payView.isEnabled)
        assertEquals(0.5f, page.payView.alpha)
        page.click(R.id.pay)
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast())

        // Choosing a method enables pay and shows that method's own price.
        page.row(2).performClick()
        assertTrue(page.payView.isEnabled)
        assertEquals("USD 10.49", page.price())
        page.row(3).performClick()
        // Selection is exclusive: the last click leaves only the third method checked.
        assertEquals(listOf(false, false, true), page.methods().map { it.second })
        // The currency changes with the method too, from USD 10.49 to CNY 72.00.
        assertEquals("CNY 72.00", page.price())
    }

    @Test
    fun payOpensTheNewCardOrThePayPageAndComingBackKeepsTheList() {
        val checkout = loaded("order-season-pass")
        (checkout.page() as CheckOutPage).row(1).performClick()
        // The first method of this order leads to the new-card page instead of paying.
        checkout.page().click(R.id.pay)
        assertTrue(checkout.page() is CreateNewCardPage)

        server.stop() // a second checkout request would fail now
        // Closing the new-card page returns to the checkout, which must show its kept list without
        // a new request.
        checkout.page().click(R.id.close)
        val page = checkout.page() as CheckOutPage
        // The returning page builds its view again, so the test waits for it.
        waitUntil { page.view != null }
        assertEquals(View.GONE, page.loadingWidget!!.visibility)
        // The earlier choice stays checked.
        assertEquals(listOf(true, false, false), page.methods().map { it.second })

        page.row(3).performClick()
        // The third method goes straight to the result page.
        page.click(R.id.pay)
        assertTrue(checkout.page() is PurchaseResultPage)
    }

    @Test
    fun closeAndBackCancelTheCheckout() {
        val closed = loaded("order-starter-pack")
        // The close button finishes the activity.
        closed.page().click(R.id.close)
        assertTrue(closed.get().isFinishing)
        closed.end()

        val backed = loaded("order-starter-pack")
        // Back does the same through the dispatcher.
        backed.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(backed.get().isFinishing)
        backed.end()
        // Both ways report a cancel, two in all.
        assertEquals(2, results.filterIsInstance<CheckoutResult.Cancel>().size)
    }

    @Test
    fun termsLinksOpenTheirPagesAndRegionZeroHidesThem() {
        val checkout = loaded("order-starter-pack")
        val terms = checkout.page().requireView().findViewById<TextView>(R.id.terms)!!
        // Clicks every clickable span and keeps the intent each one starts, in span order.
        val opened = (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).map {
            it.onClick(terms)
            shadowOf(checkout.get()).nextStartedActivity
        }
        assertEquals(
            listOf("Terms of Service", "Refund Policy"),
            opened.map { it.getStringExtra("intent_params_title") }
        )
        // Opening the second intent shows its title and loads its policy page.
        val webPage = Robolectric.buildActivity(PaymentWebViewActivity::class.java, opened[1]).setup().get()
        assertEquals("Refund Policy", webPage.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(
            "https://support.company.example/articles/refund-policy",
            shadowOf(webPage.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        )

        // Region 0 on the shared manager hides the terms on the next checkout.
        sdkManager.region = 0
        val hidden = openCheckout("order-starter-pack").page()
        assertEquals(View.GONE, hidden.requireView().findViewById<View>(R.id.terms).visibility)
    }

    @Test
    fun withoutCheckoutParamsTheHostGetsIllegalArgument() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registers the host callback, then starts PaymentActivity with a bare intent that lacks
        // the checkout params.
        TapCheckoutStarter.start(host, TapTapCheckOutParams("order-starter-pack")) { results += it }
        Robolectric.buildActivity(PaymentActivity::class.java, Intent(host, PaymentActivity::class.java)).setup().end()
        // Ending that activity hands the host ILLEGAL_ARGUMENT.
        assertEquals(TapPaymentResponseCode.ILLEGAL_ARGUMENT, (results.single() as CheckoutResult.Failed).code)
    }

    @Test
    fun aLoadErrorShowsItWithRetryAndReportsFailed() {
        // The server does not know this order and answers with an error message.
        val unknown = openCheckout("no-such-order")
        val unknownPage = unknown.page() as CheckOutPage
        waitUntil { unknownPage.loadingWidget!!.errorView.isShown }
        // The server's message is shown as it is.
        assertEquals("order no-such-order not found", unknownPage.loadingWidget!!.errorView.text.toString())
        unknown.end()
        // After closing, the host gets BILLING_UNAVAILABLE with the same message.
        assertEquals(
            CheckoutResult.Failed(TapPaymentResponseCode.BILLING_UNAVAILABLE, "order no-such-order not found"),
            results.single()
        )

        // Starts and stops a server to get a URL where nothing listens, so requests fail to
        // connect.
        sdkManager.serverUrl = PaymentServer().start().let { down -> down.url.also { down.stop() } }
        val page = openCheckout("order-starter-pack").page() as CheckOutPage
        waitUntil { page.loadingWidget!!.errorView.isShown }
        // A connection failure shows the generic network text instead of a server message.
        assertEquals(
            "Network error, please check your connection and try again",
            page.loadingWidget!!.errorView.text.toString()
        )
        // Restoring the URL lets the retry reach the running server.
        sdkManager.serverUrl = server.url
        page.loadingWidget!!.retryView.performClick()
        // Three adapter rows: the product and this order's two methods.
        waitUntil { page.paymentMethodAdapter.dataList.size == 3 }
        assertEquals(View.GONE, page.loadingWidget!!.visibility)
    }
}
