/*
 * Runs a WeChat H5 payment by opening its page in WechatH5PayActivity and suspending until that
 * activity reports. The trade is created with a result URL, so the page has somewhere to return
 * to. processPayment then checks the decoded params, launches the page and awaits asyncResult,
 * which the callback set in init completes. register must come first and preparePayment must run
 * before each payment, since the deferred completes only once.
 */
package com.taptap.payment.wechat

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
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

interface WechatResultInternalCallback {
    fun onResult(result: Throwable?)
}

/**
 * Set by [WechatPayment]; [WechatH5PayActivity] reports through it, null meaning paid.
 */
internal var wechatResultCallback: WechatResultInternalCallback? = null

/**
 * WeChat H5 payment: opens the cashier page of the trade in [WechatH5PayActivity] and waits for
 * what it reports.
 */
class WechatPayment : IPayment {
    companion object {
        const val PROVIDER = "wechat"
        const val PROVIDER_ERROR_END_TYPE = "provider_error"

        /**
         * The host app's package name becomes the link's host and the path ends in /wechat/result,
         * so each app gets its own return link.
         */
        fun createResultUrl(): String {
            // The manager is looked up on every call, so Koin must already be started.
            val tapSDKManager = KoinJavaComponent.get<ITapSDKManager>(ITapSDKManager::class.java)
            return "com.taptap.payment://${tapSDKManager.getPackageName()}/$PROVIDER/result"
        }
    }

    private var context: WeakReference<Activity> = WeakReference(null)
    internal var asyncResult = CompletableDeferred<Throwable?>()
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)

    init {
        wechatResultCallback = object : WechatResultInternalCallback {
            override fun onResult(result: Throwable?) {
                // The property is read at call time, so this completes the deferred made by the
                // latest preparePayment.
                asyncResult.complete(result)
            }
        }
    }

    override fun getProvider(): String = PROVIDER

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        // Any caller still awaiting the old deferred gets a CancellationException.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    /**
     * The result URL goes into the trade that the server creates for this payment.
     */
    override suspend fun getTradeCreationParams() = TradeCreationParams(device = null, resultUrl = createResultUrl())

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // The result is null for absent or malformed params, which then fails below as a missing
        // normal_url.
        val content = TapJsonUtils.decodeFromElement<ProviderParamsBean.WechatH5>(processInfo.providerParams)
        val error = content?.error
        val url = content?.normalUrl
        val activity = context.get()
        // Order matters: a server error wins over a missing URL, which wins over a missing
        // activity.
        val failure = when {
            error != null -> PaymentException(ErrorCode.PAYMENT_FAILED, error)
            url == null -> PaymentException(ErrorCode.PAYMENT_PARAMS_ERROR, "WECHAT normal_url is null")
            activity == null -> PaymentException(ErrorCode.PAYMENT_FAILED, "WECHAT context is null")
            else -> null
        }
        if (failure != null) {
            // For a server error, the message is the error text itself.
            techTrack?.setPaymentDurationEndType(PROVIDER_ERROR_END_TYPE, failure.message.orEmpty())
            return Result.failure(failure)
        }
        withContext(Dispatchers.Main) {
            // The page URL travels under the "url" extra.
            activity!!.startActivity(Intent(activity, WechatH5PayActivity::class.java).putExtra("url", url))
        }
        val result = asyncResult.await() ?: return Result.success(transaction)
        // A PaymentException passes through with its code; any other throwable becomes
        // PAYMENT_FAILED with its message.
        return Result.failure(result as? PaymentException ?: PaymentException(ErrorCode.PAYMENT_FAILED, result.message))
    }
}
