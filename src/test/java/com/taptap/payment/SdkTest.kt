/*
 * Base class for Robolectric tests that drive the SDK end to end. Before each test it starts its
 * own PaymentServer and a full SDK. After each test it stops Koin and the server and restores the
 * Stripe and Alipay hooks that tests overwrite, so no state leaks into the next test. The helpers
 * open the checkout from a host activity, reach the current page and its rows, click, and wait by
 * idling the main looper.
 */
package com.taptap.payment

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.fragment.app.Fragment
import com.alipay.sdk.app.PayTask
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.taptap.payment.alipaycn.di.AlipayCNModuleFactory
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.page.PaymentActivity
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.core.di.PaymentCoreModuleFactory
import com.taptap.payment.core.initializer.TapSDKManager
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.di.PaymentBaseModuleFactory
import com.taptap.payment.server.PaymentServer
import com.taptap.payment.stripe.di.StripeModuleFactory
import com.taptap.payment.wechat.di.WechatModuleFactory
import com.taptap.sdk.initializer.api.InitOptions
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.login.api.LoginModuleFactory
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the payment server stand-in and initialises the SDK with all its modules, as a host does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var server: PaymentServer
    /**
     * Every result the host callback receives in this test, in order.
     */
    val results = mutableListOf<CheckoutResult>()
    /**
     * Passed to init; subclasses may override it.
     */
    open val region = 1

    @Before
    fun initSdk() {
        server = PaymentServer().start()
        Initializers.init(
            RuntimeEnvironment.getApplication(),
            InitOptions(region = region, serverUrl = server.url),
            listOf(
                PaymentBaseModuleFactory(), PaymentCoreModuleFactory(), WechatModuleFactory(),
                AlipayCNModuleFactory(), StripeModuleFactory(), LoginModuleFactory()
            )
        )
    }

    @After
    fun stopSdk() {
        // Stopping Koin lets the next test's init start a new container.
        stopKoin()
        server.stop()
        // Tests assign these global hooks, so the values captured at class load are put back for
        // the next test.
        PaymentLauncher.confirmation = defaultStripeConfirmation
        PayTask.answer = defaultAlipayAnswer
    }

    /**
     * Opens the checkout for [orderId] from a host activity, as README's example does.
     */
    fun openCheckout(orderId: String): ActivityController<PaymentActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric only records the started intent, so the next line builds PaymentActivity
        // from that captured intent.
        TapCheckoutStarter.start(host, TapTapCheckOutParams(orderId)) { results += it }
        return Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /**
     * The page that the checkout's navigation shows now.
     */
    fun ActivityController<PaymentActivity>.page(): Fragment =
        get().supportFragmentManager.fragments.single().childFragmentManager.fragments.last()

    /**
     * A row of the checkout list, bound by the page's own adapter.
     */
    fun CheckOutPage.row(position: Int): View {
        // Creates and binds a fresh holder, so the row exists whether or not the list has laid it
        // out.
        val holder = paymentMethodAdapter.onCreateViewHolder(paymentDetailsView!!, paymentMethodAdapter.getItemViewType(position))
        paymentMethodAdapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    fun Fragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        // Runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun ActivityController<*>.end() {
        get().finish()
        // Driving the lifecycle through to destroy runs the activity's teardown, after which tests
        // expect the host result.
        pause().stop().destroy()
    }

    /**
     * Cast to the implementation so tests can change region and serverUrl while running.
     */
    val sdkManager: TapSDKManager
        get() = KoinJavaComponent.get(ITapSDKManager::class.java) as TapSDKManager

    /**
     * Gives up after about five seconds of 5 ms sleeps plus main looper work, then fails the test.
     */
    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            // Posted callbacks only run when the looper is idled, so work posted to the main
            // thread could not change the condition otherwise.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not met")
    }

    /**
     * A request of the payment page (the main frame) or of one of its images or scripts.
     */
    fun request(mainFrame: Boolean) = object : WebResourceRequest {
        // The tests vary only isForMainFrame; the other answers are fixed.
        override fun getUrl() = Uri.parse("https://pay.example/h5")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    private companion object {
        val defaultStripeConfirmation = PaymentLauncher.confirmation
        val defaultAlipayAnswer = PayTask.answer
    }
}
