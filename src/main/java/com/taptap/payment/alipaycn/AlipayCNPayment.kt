/*
 * Pays a trade through the Alipay CN web cashier. processPayment reads the order URL from the
 * provider params and starts AlipayCNWebActivity with it on the main thread, then suspends until
 * the file-level alipayCNResultCallback completes asyncResult. Constructing an AlipayCNPayment
 * points that global callback at itself, so the newest instance receives every report. Callers
 * must call register first, so that an activity is held, and preparePayment before each payment,
 * so that an earlier result does not end the new wait at once.
 */
package com.taptap.payment.alipaycn

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapJsonUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent

interface AlipayCNResultInternalCallback {
    fun onResult(result: Throwable?)
}

/**
 * Set by [AlipayCNPayment]; [AlipayCNWebActivity] reports through it, null meaning paid.
 */
internal var alipayCNResultCallback: AlipayCNResultInternalCallback? = null

/**
 * Alipay CN web payment: opens the cashier page of the trade in [AlipayCNWebActivity] and waits
 * for what it reports.
 */
class AlipayCNPayment : IPayment {
    companion object {
        const val PROVIDER = "alipay_cn"
        const val PROVIDER_ERROR_END_TYPE = "provider_error"
    }

    /**
     * Held weakly so this provider does not keep a finished activity alive; once the activity is
     * collected, processPayment fails with PAYMENT_FAILED.
     */
    private var context: WeakReference<Activity> = WeakReference(null)
    /**
     * Completed with null when paid or with a throwable on failure; a CompletableDeferred
     * completes only once, so later reports are dropped until preparePayment replaces it.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)

    init {
        alipayCNResultCallback = object : AlipayCNResultInternalCallback {
            override fun onResult(result: Throwable?) {
                // Reads the property when the report arrives, so the report goes to whichever
                // deferred preparePayment installed last.
                asyncResult.complete(result)
            }
        }
    }

    override fun getProvider(): String = PROVIDER

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        // Cancelling ends any wait still suspended on the old deferred with a cancellation, before
        // a fresh one is installed for this payment.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    /**
     * Neither a device nor a result URL is sent when the trade is created.
     */
    override suspend fun getTradeCreationParams() = TradeCreationParams(device = null, resultUrl = null)

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        val url = TapJsonUtils.decodeFromElement<ProviderParamsBean.AlipayCN>(processInfo.providerParams)?.orderUrl
        val activity = context.get()
        // The URL is checked first, so when both are missing the error is PAYMENT_PARAMS_ERROR.
        val failure = when {
            url == null -> PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "ALIPAY_CN normal_url is null")
            activity == null -> PaymentException(ErrorCode.PAYMENT_FAILED, "ALIPAY_CN context is null")
            else -> null
        }
        if (failure != null) {
            // Records the end type with the failure message before returning; this is skipped when
            // no tracker is bound.
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, failure.message.orEmpty())
            return Result.failure(failure)
        }
        withContext(Dispatchers.Main) {
            // activity is non-null here, because failure is null only when both checks passed.
            activity!!.startActivity(
                Intent(activity, AlipayCNWebActivity::class.java)
                    .putExtra(AlipayCNWebActivity.EXTRA_ALIPAY_PAY_URL, url)
            )
        }
        // A null result means paid and returns the same transaction unchanged; any throwable
        // becomes the failure.
        val result = asyncResult.await() ?: return Result.success(transaction)
        return Result.failure(result)
    }
}
