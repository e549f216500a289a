/*
 * Hosts the checkout pages and reports the checkout's outcome. Pages store a result in the shared
 * PaymentActivityViewModel, and when the activity is destroyed for good, the last stored result
 * goes to TapCheckoutStarter, or Cancel if no page stored one.
 */
package com.taptap.payment.checkout.page

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter

/**
 * Hosts the checkout's pages; when it ends, the starter gets the last result that a page sent.
 */
class PaymentActivity : AppCompatActivity(R.layout.tc_activity_payment) {
    private lateinit var viewModel: PaymentActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[PaymentActivityViewModel::class.java]
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real finish ends the checkout; a destroy for a configuration change keeps the
        // view model and reports nothing.
        if (isFinishing) {
            TapCheckoutStarter.onCheckoutEnd(viewModel.checkoutResult ?: CheckoutResult.Cancel())
        }
    }
}

class PaymentActivityViewModel : ViewModel() {
    var checkoutResult: CheckoutResult? = null
        private set

    fun sendCheckoutResult(result: CheckoutResult) {
        // Each send overwrites the previous one.
        checkoutResult = result
    }
}
