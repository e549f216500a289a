/*
 * Hosts a transparent WebView that loads the payment URL passed in the starting intent and sends
 * each navigation it attempts through the Alipay SDK's PayTask. URLs the SDK intercepts are
 * settled through its H5PayCallback, whose result code parsePayResult turns into a
 * PaymentException or into null for success. Other URLs leave the app as browsable ACTION_VIEW
 * intents, and isGotoWeb then makes the next onResume report success. Every outcome, including a
 * missing URL and load errors, goes through returnResult, which calls alipayCNResultCallback and
 * then finishes the activity.
 */
package com.taptap.payment.alipaycn

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import org.koin.java.KoinJavaComponent
import kotlin.LazyThreadSafetyMode

class AlipayCNWebActivity : Activity() {

    /**
     * Built on the first interception check, which comes from the WebView client callbacks; NONE
     * skips the lazy lock.
     */
    private val payTask: PayTask by lazy(LazyThreadSafetyMode.NONE) { PayTask(this) }
    private var webView: WebView? = null
    /**
     * Set only after an external app was started for a URL, so the first onResume at launch does
     * not report a result.
     */
    private var isGotoWeb: Boolean = false
    /**
     * Nullable injection, so every tracking call below is skipped when nothing is bound.
     */
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.activity_alipay_web)

        val url = intent.getStringExtra(EXTRA_ALIPAY_PAY_URL)
        // A missing or empty extra fails at once; the return below keeps the WebView from being
        // set up.
        if (url.isNullOrEmpty()) {
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
            return
        }

        webView = findViewById(R.id.web_view)
        webView?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                javaScriptEnabled = true
            }
            loadUrl(url)
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning true in every case means the WebView never navigates by itself:
                    // the SDK takes the URL, or it is opened outside the app.
                    if (getCanInterceptedPay(url.orEmpty()).not()) {
                        this@AlipayCNWebActivity.loadUrl(url.orEmpty())
                    }
                    return true
                }

                @SuppressLint("NewApi")
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val requestUrl = request?.url?.toString()
                    // Same routing as the overload above, with the URL read from the request.
                    if (getCanInterceptedPay(requestUrl.orEmpty()).not()) {
                        this@AlipayCNWebActivity.loadUrl(requestUrl.orEmpty())
                    }
                    return true
                }

                @SuppressLint("NewApi")
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // A failed image, script or other subresource leaves the page open.
                    if (request?.isForMainFrame == false) return
                    returnResult(
                        PaymentException(
                            ErrorCode.NETWORK_ERROR,
                            getString(R.string.page_purchase_on_network_error)
                        )
                    )
                }

                @Deprecated("Deprecated in Java")
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // This older signature carries no request, so any error it reports ends the
                    // payment with a network error.
                    returnResult(
                        PaymentException(
                            ErrorCode.NETWORK_ERROR,
                            getString(R.string.page_purchase_on_network_error)
                        )
                    )
                }
            }
        }
    }

    private fun getCanInterceptedPay(url: String): Boolean {
        // When this returns true the SDK keeps the URL, and the callback's result code later
        // reaches parsePayResult with a null memo.
        return payTask.payInterceptorWithUrl(url, true, object : H5PayCallback {
            override fun onPayResult(result: H5PayResultModel?) {
                parsePayResult(
                    result?.resultCode,
                    null
                )
            }
        })
    }

    private fun parsePayResult(resultCode: String?, memo: String?) {
        // For example, "6001" records a cancel end type and yields PAYMENT_CANCEL, while null or
        // any unlisted code falls to the else branch and yields PAYMENT_FAILED.
        val result = when (resultCode) {
            "8000", "6004", "9000" -> null
            "6001" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_cancel", memo.orEmpty())
                PaymentException(
                    ErrorCode.PAYMENT_CANCEL,
                    getString(R.string.page_purchase_on_payment_canceled)
                )
            }

            "6002" -> {
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo.orEmpty())
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(R.string.page_purchase_on_network_error)
                )
            }

            else -> {
                // Memo is always null from getCanInterceptedPay, so the message falls back to the
                // failed string.
                techTrack?.setPaymentDurationEndType("alipay_cn_pay_failed", memo.orEmpty())
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    memo ?: getString(R.string.page_purchase_on_payment_failed)
                )
            }
        }
        // A null result tells the callback the payment went through without error.
        returnResult(result)
    }

    private fun returnResult(throwable: Throwable?) {
        // The callback may be null, yet finish still runs, so the activity closes either way.
        alipayCNResultCallback?.onResult(throwable)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Back from the external app that handled the payment URL: report without an error
        if (isGotoWeb) {
            returnResult(null)
        }
    }

    private fun loadUrl(url: String) {
        val alipaysIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        alipaysIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(alipaysIntent)
            // Set only when startActivity did not throw, so a failed launch never triggers the
            // onResume report.
            isGotoWeb = true
        } catch (e: ActivityNotFoundException) {
            // No installed app takes the link, so the payment cannot go on.
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    getString(R.string.page_purchase_on_payment_failed)
                )
            )
        }
    }

    companion object {
        /**
         * Intent extra key under which the starter passes the payment URL.
         */
        const val EXTRA_ALIPAY_PAY_URL = "alipayurl"
    }
}
