/*
 * Covers Stripe payments at three levels. First, the checkout's new-card page builds the
 * ConfirmPaymentIntentParams and starts StripeActivity. Second, StripeActivity turns each
 * PaymentResult into a reported PaymentException or null. Third, the IPayment for Stripe checks
 * its params before confirming a saved method. Outcomes are steered through the
 * PaymentLauncher.confirmation companion var, which by default declines. Reports come back through
 * the shared Stripe result callback that confirm installs and processPayment reads.
 */
package com.taptap.payment.stripe

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.view.CardInputWidget
import com.taptap.payment.SdkTest
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.page.newcard.CreateNewCardPage
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.stripe.convert.StripeErrorConvert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StripePaymentTest : SdkTest() {

    @Test
    fun aNewCardPaysThroughStripeAndTheHostGetsTheDeclineExplained() {
        val checkout = openCheckout("order-season-pass")
        waitUntil { (checkout.page() as CheckOutPage).paymentMethodAdapter.dataList.isNotEmpty() }
        (checkout.page() as CheckOutPage).row(1).performClick()
        checkout.page().click(R.id.pay)

        val cardPage = checkout.page() as CreateNewCardPage
        val product = cardPage.requireView().findViewById<PaymentProductDetailView>(R.id.product_detail)!!
        assertEquals("Season Pass USD 9.99", "${product.nameView.text} ${product.priceView.text}")
        val card = cardPage.requireView().findViewById<CardInputWidget>(R.id.tc_create_new_card_view)!!
        val pay = cardPage.requireView().findViewById<View>(R.id.pay)!!
        // With no card typed, pay neither navigates nor starts Stripe.
        cardPage.click(R.id.pay) // with no card typed, pay stays on the page
        assertTrue(checkout.page() is CreateNewCardPage)
        // With a number the widget rejects, pay stays disabled and drawn at half alpha. Correcting
        // only the last digit enables it at full alpha.
        card.numberInput.setText("4242 4242 4242 4241")
        card.expiryInput.setText("12/40")
        card.cvcInput.setText("123")
        assertFalse(pay.isEnabled)
        assertEquals(0.5f, pay.alpha)
        card.numberInput.setText("4242 4242 4242 4242")
        assertTrue(pay.isEnabled)
        assertEquals(1f, pay.alpha)
        cardPage.click(R.id.pay)
        waitUntil { shadowOf(checkout.get()).peekNextStartedActivity() != null }

        val intent = shadowOf(checkout.get()).nextStartedActivity
        assertEquals(StripeActivity::class.java.name, intent.component!!.className)
        // The intent carries the publishable key and the transaction id from the trade.
        assertEquals("pk_test_stand_in" to "tx-1", intent.getStringExtra("token") to intent.getStringExtra("orderId"))
        val params = intent.getParcelableExtra<ConfirmPaymentIntentParams>("params")!!
        // The client secret is derived from the transaction id, giving "pi_tx-1_secret" for tx-1.
        // The typed "4242 4242 4242 4242" arrives with its spaces removed.
        assertEquals("pi_tx-1_secret" to "4242424242424242", params.clientSecret to params.paymentMethodCreateParams!!.number)
        // With the default confirmation the launcher reports a generic_decline card failure. That
        // reaches the host as ERROR, since PAYMENT_FAILED collapses to it, with the explained
        // decline text.
        Robolectric.buildActivity(StripeActivity::class.java, intent).setup()

        val title = checkout.page().requireView().findViewById<TextView>(R.id.tv_title)!!
        waitUntil { title.text.toString() == "Payment failed" }
        checkout.end()
        assertEquals(CheckoutResult.Failed(TapPaymentResponseCode.ERROR, "Your card was declined"), results.single())
    }

    /**
     * Runs one StripeActivity to completion and returns the reported code and message, or null
     * when it reported success. A non-null result replaces the companion confirmation, and that
     * replacement stays in place after this call.
     */
    private fun confirm(result: PaymentResult?, intent: Intent = stripeIntent()): Pair<ErrorCode, String?>? {
        var reported: Throwable? = null
        setStripeResultCallback(object : StripeResultInternalCallback {
            override fun onResult(result: Throwable?) {
                reported = result
            }
        })
        result?.let { answer -> PaymentLauncher.confirmation = { answer } }
        val activity = Robolectric.buildActivity(StripeActivity::class.java, intent).setup().get()
        waitUntil { activity.isFinishing }
        // The cast fails if the activity ever reports a Throwable that is not a PaymentException.
        return (reported as PaymentException?)?.let { it.code to it.message }
    }

    /**
     * A complete intent for a saved method; each missing-extra case removes exactly one extra from
     * it.
     */
    private fun stripeIntent() = Intent(RuntimeEnvironment.getApplication(), StripeActivity::class.java)
        .putExtra("token", "pk_test_stand_in").putExtra("orderId", "tx-9").putExtra("launch", true)
        .putExtra("params", ConfirmPaymentIntentParams.createWithPaymentMethodId("pm_card_visa", "pi_secret"))

    @Test
    fun stripeActivityReportsEachOutcome() {
        assertEquals(null, confirm(PaymentResult.Completed))
        assertEquals(ErrorCode.PAYMENT_CANCEL, confirm(PaymentResult.Canceled)!!.first)
        // The decline code chooses the text: expired_card gives the expired message even though
        // the code is card_declined.
        assertEquals(
            ErrorCode.PAYMENT_FAILED to "Your card has expired",
            confirm(PaymentResult.Failed(CardException(null, "card_declined", "expired_card")))
        )
        // With no decline code, the card error code itself, incorrect_cvc here, chooses the text.
        assertEquals(
            ErrorCode.PAYMENT_FAILED to "Your card information is incorrect",
            confirm(PaymentResult.Failed(CardException(null, "incorrect_cvc", null)))
        )
        assertEquals(ErrorCode.NETWORK_ERROR, confirm(PaymentResult.Failed(APIConnectionException("down")))!!.first)
        assertEquals(ErrorCode.PAYMENT_TOO_MANY_REQUEST, confirm(PaymentResult.Failed(RateLimitException("slow")))!!.first)
        assertEquals(ErrorCode.PAYMENT_FAILED to "boom", confirm(PaymentResult.Failed(APIException("boom"))))
        // An API failure without a message falls back to the generic localized text.
        assertEquals(ErrorCode.PAYMENT_FAILED to "Payment failed", confirm(PaymentResult.Failed(APIException(null))))
        // A failure that is not a Stripe exception becomes INTERNAL_SERVER_ERROR.
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, confirm(PaymentResult.Failed(IllegalStateException()))!!.first)

        // Each missing extra is reported with a message naming it, and no confirmation result is
        // needed for these cases.
        assertEquals("publishableKey is null", confirm(null, stripeIntent().apply { removeExtra("token") })!!.second)
        assertEquals("orderId is null", confirm(null, stripeIntent().apply { removeExtra("orderId") })!!.second)
        assertEquals("ConfirmPaymentIntentParams is null", confirm(null, stripeIntent().apply { removeExtra("params") })!!.second)
    }

    @Test
    fun errorConvertExplainsEachGroupOfCodes() {
        val convert = StripeErrorConvert()
        val expected = mapOf(
            "fraudulent" to "Your card was declined",
            "new_account_information_available" to "Your card is no longer valid",
            "currency_not_supported" to "Your card does not support this currency",
            "invalid_expiry_year" to "Your card has expired",
            "card_velocity_exceeded" to "Your card has insufficient funds",
            "invalid_number" to "Your card information is incorrect",
            "pin_try_exceeded" to "The payment was declined because of unusual activity",
            "testmode_decline" to "A test card can't be used for a live payment",
            "Generic_Decline" to "Payment failed",
        )
        // Each key stands for a group of Stripe codes sharing one text. The mixed-case
        // "Generic_Decline" gets the general "Payment failed" text.
        expected.forEach { (code, text) -> assertEquals(code, text, convert.explain(null, code)) }
    }

    @Test
    fun processPaymentChecksTheParamsAndPaysASavedMethod() {
        val payment = KoinJavaComponent.get<IPayment>(IPayment::class.java, named(PaymentMethods.STRIPE))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Registering gives the payment the host activity it starts StripeActivity from.
        payment.register(host)
        fun process(vararg params: Pair<String, String>): PaymentException? {
            // preparePayment runs before every processPayment, as the checkout does.
            payment.preparePayment()
            val json = buildJsonObject { params.forEach { (key, value) -> put(key, value) } }
            // The payment runs on Main so that waitUntil can pump the main looper, where both the
            // activity start and the result are delivered.
            val result = CoroutineScope(Dispatchers.Main).async {
                payment.processPayment(TapTapTransaction("tx-9"), ProcessPaymentParamsBean(json, "stripe_saved_card"))
            }
            // Rejected params finish without starting anything, so the wait ends on whichever
            // comes first.
            waitUntil { result.isCompleted || shadowOf(host).peekNextStartedActivity() != null }
            shadowOf(host).nextStartedActivity?.let {
                assertEquals("pm_card_visa", it.getParcelableExtra<ConfirmPaymentIntentParams>("params")!!.paymentMethodId)
                // Reporting null on the shared callback plays a completed confirmation, after
                // checking that the saved method id was passed on.
                getStripeResultCallback()!!.onResult(null)
                waitUntil { result.isCompleted }
            }
            return runBlocking { result.await() }.exceptionOrNull() as PaymentException?
        }

        // An "error" from the server fails as PAYMENT_FAILED, with the message explained from that
        // code.
        val failed = process("error" to "insufficient_funds")!!
        assertEquals(ErrorCode.PAYMENT_FAILED to "Your card has insufficient funds", failed.code to failed.message)
        // A missing payment_intent or payment_method_id fails with PAYMENT_PARAMS_ERROR before any
        // activity starts. Only all three keys together lead to a confirmation and success.
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, process("publishable_key" to "pk")!!.code)
        assertEquals(ErrorCode.PAYMENT_PARAMS_ERROR, process("publishable_key" to "pk", "payment_intent" to "pi_secret")!!.code)
        assertEquals(null, process("publishable_key" to "pk", "payment_intent" to "pi_secret", "payment_method_id" to "pm_card_visa"))
    }
}
