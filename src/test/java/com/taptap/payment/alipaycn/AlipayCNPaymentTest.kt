/*
 * Tests the Alipay CN web payment. It covers the checkout launching AlipayCNWebActivity with the
 * server's cashier URL, and how that activity's WebViewClient treats alipays links, other links
 * and load errors. It also checks how PayTask result codes become reports. open installs a
 * callback that appends each report to reports, so reportedCode reads them first in, first out,
 * with null standing for no error.
 */
package com.taptap.payment.alipaycn

import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.taptap.payment.SdkTest
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class AlipayCNPaymentTest : SdkTest() {
    /**
     * Each report of the web activity in arrival order.
     */
    private val reports = mutableListOf<Throwable?>()

    private fun open(url: String): ActivityController<AlipayCNWebActivity> {
        // Overwrites the shared callback so reports from the activity land in this list.
        alipayCNResultCallback = object : AlipayCNResultInternalCallback {
            override fun onResult(result: Throwable?) {
                reports += result
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), AlipayCNWebActivity::class.java)
            .putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, url)
        return Robolectric.buildActivity(AlipayCNWebActivity::class.java, intent).setup()
    }

    private val ActivityController<AlipayCNWebActivity>.webView get() = get().findViewById<WebView>(R.id.web_view)!!

    /**
     * Asks the installed client directly; true means the WebView does not load the link itself.
     */
    private fun WebView.navigate(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, url)

    /**
     * Removes the oldest report, so one must exist; a null report gives a null code.
     */
    private fun reportedCode() = (reports.removeAt(0) as PaymentException?)?.code

    @Test
    fun payFromThePayPageOpensTheCashierAndTheHostGetsItsResult() {
        PayTask.answer = { "9000" } // paid, as only a test may make it answer
        val checkout = openCheckout("order-starter-pack")
        // Method rows arrive only after the async load.
        waitUntil { (checkout.page() as CheckOutPage).paymentMethodAdapter.dataList.isNotEmpty() }
        (checkout.page() as CheckOutPage).row(2).performClick()
        // The row clicked above is the third one, Alipay, after the product row and WeChat Pay.
        // Pay creates the trade in the background, hence the wait that follows.
        checkout.page().click(R.id.pay)
        waitUntil { shadowOf(checkout.get()).peekNextStartedActivity() != null }

        val intent = shadowOf(checkout.get()).nextStartedActivity
        assertEquals(AlipayCNWebActivity::class.java.name, intent.component!!.className)
        val url = intent.getStringExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL)!!
        // The server's cashier page for this order's transaction, tx-1.
        assertTrue(url.startsWith("${server.url}/cashier/alipay_cn?transaction_id=tx-1"))
        val webView = Robolectric.buildActivity(AlipayCNWebActivity::class.java, intent).setup().get()
            .findViewById<WebView>(R.id.web_view)!!
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The alipays link is kept away from the WebView, and PayTask's 9000 answer leads the
        // checkout to show success.
        assertTrue(webView.navigate("alipays://platformapi/startApp?transaction_id=tx-1"))

        val title = checkout.page().requireView().findViewById<TextView>(R.id.tv_title)!!
        waitUntil { title.text.toString() == "Payment successful" }
        checkout.end()
        // Once the checkout closes, the host holds exactly one result: the paid transaction.
        assertEquals(CheckoutResult.Success(TapTapTransaction("tx-1")), results.single())
    }

    @Test
    fun resultCodesOfTheAlipayAppMapToResults() {
        // Codes 9000, 8000 and 6004 all count as no error; the other three map to cancel, network
        // error and failure.
        val expected = mapOf(
            "9000" to null, "8000" to null, "6004" to null,
            "6001" to ErrorCode.PAYMENT_CANCEL, "6002" to ErrorCode.NETWORK_ERROR, "4000" to ErrorCode.PAYMENT_FAILED,
        )
        expected.forEach { (resultCode, errorCode) ->
            PayTask.answer = { resultCode }
            // A fresh activity is opened for each code, so each round reads one new report.
            open("https://cashier.example/pay").webView.navigate("alipays://platformapi/startApp?x=1")
            waitUntil { reports.isNotEmpty() }
            // The result code is the assertion message, so a failure names its case.
            assertEquals(resultCode, errorCode, reportedCode())
        }
    }

    @Test
    fun otherLinksOpenOutsideAndWebErrorsOrNoUrlEndThePayment() {
        val activity = open("https://cashier.example/pay")
        val webView = activity.webView
        // An ordinary link to another site is claimed and sent out as an intent carrying it.
        assertTrue(webView.navigate("https://bank.example/pay"))
        assertEquals("https://bank.example/pay", shadowOf(activity.get()).nextStartedActivity.dataString)
        activity.pause().resume()
        // reportedCode takes the first report, so after leaving and coming back one exists here
        // and carries no error.
        assertNull(reportedCode())

        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "failed", "https://cashier.example/pay")
        assertEquals(ErrorCode.NETWORK_ERROR, reportedCode())
        shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = false), error(WebViewClient.ERROR_FILE_NOT_FOUND))
        assertTrue(reports.isEmpty()) // an image or script that fails leaves the cashier open
        // The same error on the page's main frame ends the payment with a network error.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(mainFrame = true), error(WebViewClient.ERROR_FILE_NOT_FOUND))
        assertEquals(ErrorCode.NETWORK_ERROR, reportedCode())

        // Drops any leftover reports before the next case.
        reports.clear()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app takes the link
        // The link is claimed even though nothing can open it, and is reported as a failed
        // payment.
        assertTrue(open("https://cashier.example/pay").webView.navigate("unknownpay://pay?x=1"))
        assertEquals(ErrorCode.PAYMENT_FAILED, reportedCode())

        // With no URL, the activity reports failure as soon as it is set up.
        open("")
        assertEquals(ErrorCode.PAYMENT_FAILED, reportedCode())
    }

    @Test
    fun processPaymentWithoutTheCashierUrlIsAParamsError() {
        // The registered Alipay CN payment, resolved by its qualifier.
        val payment = KoinJavaComponent.get<IPayment>(IPayment::class.java, named(PaymentMethods.ALIPAY_CN))
        val result = runBlocking {
            // An empty provider object carries no cashier URL.
            payment.processPayment(TapTapTransaction("tx-9"), ProcessPaymentParamsBean(buildJsonObject { }, "alipay_cn_web"))
        }
        // The missing URL is a params error, not a failed payment.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, (result.exceptionOrNull() as PaymentException).code)
    }
}
