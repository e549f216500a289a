/*
 * Runs Braintree payments. setParams builds a BraintreeClient from the client token and starts
 * device-data collection, which completes a deferred that getTradeCreationParams waits on for up
 * to three seconds. processPayment first checks the provider params, then starts a Braintree
 * activity on the main thread, then hands this instance and the transaction to
 * braintreeProcessPayment on the IO dispatcher. A result callback registered at construction
 * completes asyncResult, so preparePayment has to install a fresh deferred before each payment.
 * The activity from register is held weakly.
 */
package com.taptap.payment.braintree

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.DataCollector
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapJsonUtils
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.inject

class BraintreePayment : IPayment {
    companion object {
        private const val TAG = "BraintreePayment"

        /**
         * Value that getProvider returns.
         */
        const val PROVIDER = "braintree"

        /**
         * Intent extra keys; processPayment sets the token, order, launch and methodType extras.
         */
        const val ARG_TOKEN_KEY = "token"

        const val ARG_ORDER_KEY = "order"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_METHOD_TYPE_KEY = "methodType"
        const val ARG_AMOUNT_KEY = "amount"
        const val ARG_CURRENCY_CODE_KEY = "currencyCode"
        const val ARG_ERROR_KEY = "error"
    }

    /**
     * Cached device data from the last collection; setParams clears it and getTradeCreationParams
     * refills it.
     */
    private var deviceData: String? = null

    private var clientToken: String? = null

    private var braintreeClient: BraintreeClient? = null

    private var dataCollector: DataCollector? = null

    private val payErrorConvert: IPaymentErrorConvert by inject(
        IPaymentErrorConvert::class.java, named(
            PaymentErrorConvertNames.BRAIN_TREE_ERROR_CONVERT
        )
    )

    private val tapSDKManager: ITapSDKManager? by inject(ITapSDKManager::class.java)

    /**
     * Held weakly so that a destroyed activity is not kept alive; a cleared reference makes
     * getFailedException fail the payment.
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    /**
     * Completed with the Throwable passed to the result callback, which may be null.
     */
    internal var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

    /**
     * Renewed by each setParams call, so getTradeCreationParams awaits the latest collection.
     */
    private var collectDeviceDataDeferred = CompletableDeferred<String?>()

    private val techTrack by inject<ITapPayTechTrack?>(clazz = ITapPayTechTrack::class.java)

    init {
        // The callback reads the asyncResult field when it fires, so it completes whichever
        // deferred preparePayment installed last; completing an already completed deferred has no
        // effect.
        setBraintreeResultCallback(object : BraintreeResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    override fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {
        deviceData = null
        // A new deferred for each call, so a waiter never receives device data collected with an
        // earlier token.
        collectDeviceDataDeferred = CompletableDeferred()
        clientToken = params.clientToken
        val application = tapSDKManager?.context
        // Without a token or an application context, the deferred is completed with null right
        // away so that getTradeCreationParams does not wait out its timeout.
        if (clientToken != null && application != null) {
            val dataBraintreeClient = BraintreeClient(application, clientToken ?: "")
            val dataCollector = DataCollector(dataBraintreeClient)
            this.dataCollector = dataCollector
            // The collection error is ignored; the deferred is completed with whatever device data
            // arrives, which may be null.
            dataCollector.collectDeviceData(application) { deviceData, error ->
                this@BraintreePayment.deviceData = deviceData
                collectDeviceDataDeferred.complete(deviceData)
            }
            this.braintreeClient = dataBraintreeClient
        } else {
            collectDeviceDataDeferred.complete(null)
        }
    }

    override fun getProvider(): String {
        return PROVIDER
    }

    override fun register(activity: Activity) {
        this.context = WeakReference(activity)
    }

    override fun preparePayment() {
        super.preparePayment()
        // The old deferred is cancelled before it is replaced; cancelling one that has already
        // completed changes nothing.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    /**
     * If the cached device data is null or empty, it waits up to 3000 ms for collection; for
     * example, data that arrives after 1 s is returned, while a timeout returns null.
     */
    override suspend fun getTradeCreationParams(): TradeCreationParams {
        var userOrderDeviceData = deviceData
        if (TextUtils.isEmpty(userOrderDeviceData)) {
            userOrderDeviceData =
                withTimeoutOrNull(3_000L) { collectDeviceDataDeferred.await() }
            deviceData = userOrderDeviceData
        }
        return TradeCreationParams(deviceData, null)
    }

    private fun getFailedException(
        paymentMethodType: PaymentMethodBean.Type?,
        content: ProviderParamsBean.Braintree?
    ): PaymentException? {
        // Checks run in order, and each failing one records a provider_error end type: AUTO_DEBIT
        // fails even when the content is valid, then missing content, then a provider error, then
        // a lost activity. Null means the payment may go ahead.
        return when {
            paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT -> {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal AUTO DEBIT paid failed")
                PaymentException(ErrorCode.PAYMENT_FAILED, "paypal AUTO DEBIT paid failed")
            }
            content == null -> {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal CONTENT is null")
                PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "paypal CONTENT is null")
            }
            content.error != null -> {
                techTrack?.setPaymentDurationEndType(
                    "provider_error",
                    content.error ?: ""
                )
                // The raw provider error is turned into a message by the Braintree error
                // converter.
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, payErrorConvert.explain(
                        tapSDKManager?.context, content.error ?: "unknown error"
                    )
                )
            }
            context.get() == null -> {
                techTrack?.setPaymentDurationEndType("provider_error", "paypal context is null")
                PaymentException(ErrorCode.PAYMENT_FAILED, "paypal context is null")
            }
            else -> {
                null
            }
        }
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val tokenProviderParams = TapJsonUtils.convert<ProviderParamsBean.Braintree>(
            processInfo.providerParams
        )

        val failedException = getFailedException(processInfo.paymentMethodType, tokenProviderParams)
        if (failedException != null) {
            return Result.failure(failedException)
        }
        // Building the intent and starting the activity are done on the main thread.
        withContext(Dispatchers.Main) {
            val packageName = context.get()?.applicationContext?.packageName ?: ""
            // If the activity reference has been cleared by now, nothing is launched, but control
            // still goes on to braintreeProcessPayment.
            context.get()?.let { activity ->
                val intent = if (packageName.lowercase(Locale.ROOT) == packageName) {
                    techTrack?.setBrainIntentType("braintreeIntent")
                    Intent(this@BraintreePayment.context.get(), BraintreeActivity::class.java)
                } else {
                    techTrack?.setBrainIntentType("braintreeWebIntent")
                    Intent(this@BraintreePayment.context.get(), BraintreeWebActivity::class.java)
                }
                // The token from the provider params wins; the token from setParams is the
                // fallback.
                intent.putExtra(ARG_TOKEN_KEY, tokenProviderParams?.clientToken ?: clientToken)
                intent.putExtra(ARG_ORDER_KEY, transaction.transactionId)
                intent.putExtra(ARG_LAUNCH_KEY, true)
                intent.putExtra(ARG_METHOD_TYPE_KEY, processInfo.paymentMethodType?.name)
                activity.startActivity(intent)
            }
        }
        return withContext(Dispatchers.IO) {
            braintreeProcessPayment(this@BraintreePayment, transaction)
        }
    }

}
