package com.taptap.payment.checkout.page.checkout

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.taptap.payment.checkout.R

/**
 * Shows a document of the checkout (terms, refund policy): its title and the page at its address.
 */
class PaymentWebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tc_activity_payment_webview)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("intent_params_title")
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("intent_params_url").orEmpty())
    }
}
