/*
 * Covers WeChat H5 payments in two parts. processPayment checks the trade params, starts
 * WechatH5PayActivity with the H5 url, and then waits for the activity's report on the shared
 * WeChat callback. The activity's WebView client turns the return from WeChat, the result page,
 * and main-frame load errors into those reports. The reports list is shared by both helpers:
 * process feeds queued reports to the callback, and open collects what the activity reports.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.payment.SdkTest
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class WechatPaymentTest : SdkTest() {
    /**
     * Resolved from Koin with the WECHAT qualifier on each access.
     */
    private val payment: IPayment
        get() = KoinJavaComponent.get(IPayment::class.java, named(PaymentMethods.WECHAT))

    /**
     * Without an activity, nothing can be started, so only param checks that fail early can be
     * tested that way.
     */
    private fun process(params: JsonObject, activity: Activity? = null): Result<TapTapTransaction> {
        activity?.let(payment::register)
        payment.preparePayment()
        val result = CoroutineScope(Dispatchers.Main).async {
            payment.processPayment(TapTapTransaction("tx-9"), ProcessPaymentParamsBean(params, "wechat_h5"))
        }
        if (activity != null) {
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals("https://pay.example/h5", shadowOf(activity).nextStartedActivity.getStringExtra("url"))
            // Hands the payment the first queued report: null means paid, and a Throwable fails
            // the payment.
            wechatResultCallback!!.onResult(reports.removeFirstOrNull())
        }
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    private val reports = mutableListOf<Throwable?>()

    @Test
    fun processPaymentChecksTheParamsThenWaitsForTheActivitysReport() {
        val code = { result: Result<*> -> (result.exceptionOrNull() as PaymentException).code }
        // A server "error" fails as PAYMENT_FAILED, and empty params fail as PAYMENT_PARAMS_ERROR,
        // both without starting the activity.
        assertEquals(ErrorCode.PAYMENT_FAILED, code(process(buildJsonObject { put("error", "ORDER_CLOSED") })))
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, code(process(buildJsonObject { })))

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val params = buildJsonObject { put("normal_url", "https://pay.example/h5") }
        // Queueing null before the call makes process report success, so the transaction comes
        // back unchanged.
        reports += null
        assertEquals(TapTapTransaction("tx-9"), process(params, host).getOrThrow())
        reports += Throwable("status=cancel")
        val failed = process(params, host).exceptionOrNull() as PaymentException
        // A Throwable report becomes PAYMENT_FAILED and keeps its message.
        assertEquals(ErrorCode.PAYMENT_FAILED to "status=cancel", failed.code to failed.message)

        // The result url built for trade creation uses the payment package scheme and host.
        assertEquals(
            "com.taptap.payment://com.taptap.payment.checkout/wechat/result",
            runBlocking { payment.getTradeCreationParams().resultUrl }
        )
    }

    /**
     * Installs a callback that appends each report, then starts the activity with the url. A blank
     * url skips the WeChat step, since the activity reports it at once.
     */
    private fun open(url: String): Pair<WebView, WebViewClient> {
        wechatResultCallback = object : WechatResultInternalCallback {
            override fun onResult(result: Throwable?) {
                reports += result
            }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), WechatH5PayActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(WechatH5PayActivity::class.java, intent).setup()
        val webView = activity.get().findViewById<WebView>(R.id.web_view)!!
        if (url.isNotBlank()) {
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "weixin://wap/pay?x=1"))
            activity.pause().resume()
        }
        return webView to shadowOf(webView).webViewClient
    }

    @Test
    fun theActivityReportsHowThePaymentPageEnded() {
        val (webView, client) = open("https://pay.example/h5")
        assertEquals("https://pay.example/h5", shadowOf(webView).lastLoadedUrl)
        // The payment page is loaded with a Referer header.
        assertEquals(mapOf("Referer" to "https://checkout.example"), shadowOf(webView).lastAdditionalHttpHeaders)
        // The null report comes from the resume after the weixin link.
        assertNull(reports.removeAt(0)) // back from WeChat
        // Ordinary https links stay inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/next"))

        // Finishing the payment page reports nothing. Finishing on the result url reports its
        // query as the message.
        client.onPageFinished(webView, "https://pay.example/h5")
        client.onPageFinished(webView, WechatPayment.createResultUrl() + "?status=cancel")
        assertEquals("status=cancel", reports.single()!!.message)

        reports.clear()
        client.onReceivedError(webView, request(mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertTrue(reports.isEmpty()) // an image or script that fails leaves the payment page open
        client.onReceivedError(webView, request(mainFrame = true), error(WebViewClient.ERROR_CONNECT))
        client.onPageFinished(webView, WechatPayment.createResultUrl() + "?status=ok")
        client.onReceivedError(webView, request(mainFrame = true), error(WebViewClient.ERROR_TIMEOUT))
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", "https://pay.example/h5")
        // Only the text before the first comma is compared. Each main-frame error of the newer
        // overload adds two entries, and the direct old-overload call adds one. The status=ok
        // result page adds none, giving five entries in all.
        assertEquals( // on the main frame the old overload reports first, called by super
            listOf("errorType: -6", "errorCode: -6", "errorType: -8", "errorCode: 2", "errorType: -2"),
            reports.map { it!!.message!!.substringBefore(",") }
        )

        reports.clear()
        open(" ")
        // A blank url is reported as an error rather than loaded.
        assertEquals("payUrl is null or blank", reports.single()!!.message)
    }
}
