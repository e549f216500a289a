package com.taptap.payment.wechat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

import org.koin.java.KoinJavaComponent

class WechatH5PayActivity : Activity() {


    private var payUrl: String? = null
    private var webView: WebView? = null

    /**
     * Compared as a plain string prefix against the whole URI text in loadToWx.
     */
    private val wxDeepLinkPrefix = "weixin://"

    /**
     * Set only after startActivity succeeds for a weixin link; onResume reads it to treat coming
     * back as completion.
     */
    private var isWxDeepLink: Boolean = false

    /**
     * Stays null until a load error; then holds the WebView code, or OTHER_ERROR for non-network
     * main-frame errors.
     */
    private var errorCode: Int? = null

    /**
     * Resolved lazily through Koin on first access.
     */
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)

    companion object {
        private const val TAG = "WechatH5PayActivity"

        const val NETWORK_ERROR: Int = 1

        const val OTHER_ERROR: Int = 2
    }

    /**
     * Callers pass null after returning from the deep link and a Throwable for errors, result URLs
     * and a blank payUrl.
     */
    private fun returnResult(result: Throwable?) {
        techTrack?.setPaymentDurationReturnUrlTime()
        wechatResultCallback?.onResult(result)
        finish()

    }

    /**
     * Wraps the base context with the localization helper before any resources are read.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TapLocalizeUtil.wrapperContext(newBase))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_web)
        payUrl = intent.getStringExtra("url")
        webView = findViewById(R.id.web_view)
        webView?.apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.javaScriptEnabled = true
            techTrack?.setPaymentDurationOpenUrlTime()
            loadUrl(payUrl ?: "", mapOf("Referer" to "https://checkout.example"))
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning true keeps the WebView from loading the weixin link itself; other
                    // links fall through to default handling.
                    if (loadToWx(request?.url)) return true
                    return super.shouldOverrideUrlLoading(view, request)
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    if (loadToWx(Uri.parse(url))) return true
                    return super.shouldOverrideUrlLoading(view, url)
                }


                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // A failed image, script or other subresource leaves the page open.
                    if (request?.isForMainFrame == false) return
                    // Network codes are kept as they are, while any other code becomes OTHER_ERROR
                    // (2) in both the field and the message.
                    if (error != null && isNetworkError(error.errorCode)) {
                        errorCode = error.errorCode
                        val exception =
                            Throwable(message = "errorCode: " + error.errorCode + ", description: " + error.description)
                        returnResult(exception)
                    } else {
                        errorCode = OTHER_ERROR
                        val exception =
                            Throwable(message = "errorCode: " + errorCode + ", description: " + error?.description)
                        returnResult(exception)
                    }
                }

                @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    // This older callback stores the raw code for any error, with no main-frame or
                    // network check.
                    this@WechatH5PayActivity.errorCode = errorCode
                    val exception =
                        Throwable(message = "errorType: $errorCode, description: $description")
                    returnResult(exception)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // A page that finishes after an error must not report a second result.
                    if (errorCode != null)
                        return
                    if (url != null && url.startsWith(WechatPayment.createResultUrl())) {
                        // Adding 1 skips one separator character after the prefix: with a
                        // 20-character prefix, the message starts at index 21.
                        val result = url.substring(WechatPayment.createResultUrl().length + 1)
                        val throwable = Throwable(message = result)
                        returnResult(throwable)
                    }
                }

            }
        }
        // This check runs after loadUrl has already been called, with "" when the extra was
        // missing.
        if (payUrl.isNullOrBlank()) {
            returnResult(Throwable(message = "payUrl is null or blank"))
        }
    }

    private fun loadToWx(uri: Uri?): Boolean {
        if (uri == null) return false
        if (uri.toString().startsWith(wxDeepLinkPrefix)) {
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                // If startActivity throws, the flag stays false and false is returned, so the
                // WebView handles the link normally.
                isWxDeepLink = true
                true
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Back from WeChat after the deep link was opened
        if (isWxDeepLink) {
            // Any resume after the deep link was opened counts as success, whatever happened in
            // the other app.
            returnResult(null)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the stored intent is replaced; payUrl and the page are not reloaded.
        setIntent(intent)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores payUrl from the "url" key; the WebView is not reloaded here.
        payUrl = savedInstanceState.getString("url")
    }


    private fun isNetworkError(errorCode: Int): Boolean {
        // Five codes count as network errors: authentication, connect, SSL handshake, host lookup
        // and proxy authentication.
        return errorCode == WebViewClient.ERROR_AUTHENTICATION || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION
    }


}
