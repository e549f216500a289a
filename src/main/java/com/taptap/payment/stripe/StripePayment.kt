/*
 * Runs a Stripe card payment through a separate activity and hands the outcome back to a suspended
 * caller. processPayment checks the decoded provider params, starts StripeActivity with the
 * confirm params, then awaits asyncResult. The activity completes it through the file-level
 * callback that each StripePayment installs on creation, with null meaning paid. register must
 * supply the activity first, and preparePayment must run before every payment, because a
 * CompletableDeferred completes only once.
 */
package com.taptap.payment.stripe

import android.app.Activity
import android.content.Intent
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapJsonUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

interface StripeResultInternalCallback {
    fun onResult(result: Throwable?)
}

/**
 * This is a single slot: the newest StripePayment replaces any earlier one's callback.
 */
private var stripeResultCallback: StripeResultInternalCallback? = null

/**
 * [StripeActivity] reports through this callback, null meaning paid.
 */
internal fun getStripeResultCallback(): StripeResultInternalCallback? = stripeResultCallback

internal fun setStripeResultCallback(callback: StripeResultInternalCallback?) {
    stripeResultCallback = callback
}

/**
 * Stripe card payment: confirms the trade's payment intent, with the new card or the saved
 * payment method, in [StripeActivity] and waits for what it reports.
 */
class StripePayment : IPayment {
    companion object {
        const val PROVIDER = "stripe"
        const val PROVIDER_ERROR_END_TYPE = "provider_error"
    }

    /**
     * The reference is weak, so holding the payment does not keep the activity alive; once the
     * activity is collected, processPayment fails with "context is null".
     */
    private var context: WeakReference<Activity> = WeakReference(null)
    /**
     * Holds null for paid or the throwable of a failure, and is replaced by preparePayment.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()
    /**
     * Koin resolves these lazily on first use. Tracking and the manager may be missing, while the
     * error converter is declared non-null.
     */
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)
    private val tapSDKManager: ITapSDKManager? by KoinJavaComponent.inject(ITapSDKManager::class.java)
    private val payErrorConvert: IPaymentErrorConvert by KoinJavaComponent.inject(
        IPaymentErrorConvert::class.java,
        named(PaymentErrorConvertNames.STRIPE_ERROR_CONVERT)
    )

    init {
        setStripeResultCallback(object : StripeResultInternalCallback {
            override fun onResult(result: Throwable?) {
                // The property is read when the callback runs, so after preparePayment the report
                // lands in the fresh deferred; a second complete on a finished one is ignored.
                asyncResult.complete(result)
            }
        })
    }

    override fun getProvider(): String = PROVIDER

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        // Cancelling wakes any caller still awaiting the old deferred with a
        // CancellationException.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    /**
     * Stripe adds nothing to the trade: no device data and no return URL.
     */
    override suspend fun getTradeCreationParams() = TradeCreationParams(device = null, resultUrl = null)

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // The result is null when params are absent or malformed, which then fails below as a
        // missing key or secret.
        val content = TapJsonUtils.decodeFromElement<ProviderParamsBean.Stripe>(processInfo.providerParams)
        val error = content?.error
        val publishableKey = content?.publishableKey
        val clientSecret = content?.paymentIntent
        val newCard = processInfo.stripeNewCardParams as? PaymentMethodCreateParams
        val paymentMethodId = content?.paymentMethodId
        val activity = context.get()
        // The first match wins: a server error beats missing fields, so an error together with no
        // publishable key still reports the explained error.
        val failure = when {
            error != null -> PaymentException(
                ErrorCode.PAYMENT_FAILED,
                payErrorConvert.explain(tapSDKManager?.context, error)
            )
            publishableKey == null || clientSecret == null ->
                PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "STRIPE publishable_key or payment_intent is null")
            newCard == null && paymentMethodId == null ->
                PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "STRIPE card and payment_method_id are null")
            activity == null -> PaymentException(ErrorCode.PAYMENT_FAILED, "STRIPE context is null")
            else -> null
        }
        if (failure != null) {
            // Tracks the raw provider error when there is one, otherwise the failure message.
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, error ?: failure.message.orEmpty())
            return Result.failure(failure)
        }
        // A card typed on the new-card page takes precedence over a saved payment method id.
        val confirmParams = if (newCard != null) {
            // The when above has already ruled out a null secret, and a missing card together with
            // a missing method id.
            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(newCard, clientSecret!!)
        } else {
            ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId!!, clientSecret!!)
        }
        // Activities are started on the main thread, while the caller may be on any dispatcher.
        withContext(Dispatchers.Main) {
            activity!!.startActivity(
                Intent(activity, StripeActivity::class.java)
                    .putExtra(StripeActivity.ARG_TOKEN_KEY, publishableKey)
                    .putExtra(StripeActivity.ARG_PARAMS_KEY, confirmParams)
                    .putExtra(StripeActivity.ARG_LAUNCH_KEY, true)
                    .putExtra(StripeActivity.ARG_ORDER_ID_KEY, transaction.transactionId)
            )
        }
        // Suspends until StripeActivity reports; a failure is returned as it came, without
        // wrapping.
        val result = asyncResult.await() ?: return Result.success(transaction)
        return Result.failure(result)
    }
}
