/*
 * Implements the Alipay+ payment provider. For trade creation it supplies a JSON device
 * description and a deep-link result URL. For payment it validates the provider parameters, opens
 * AlipayPlusActivity with the returned URL, and suspends until a result arrives through the
 * callback set in init. The registered Activity is held weakly and is used both for screen size
 * and for launching. preparePayment must run before each processPayment so that asyncResult is a
 * fresh deferred.
 */
package com.taptap.payment.alipay

import android.app.Activity
import android.content.Intent
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.utils.TapDeviceUtils
import com.taptap.payment.protocol.utils.TapJsonUtils
import java.lang.ref.WeakReference
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

class AlipayPlusPayment : IPayment {
    companion object {
        const val TAG = "AlipayPlusPayment"
        const val PROVIDER = "alipay_plus"
        const val PROVIDER_ERROR_END_TYPE = "provider_error"
        const val ARG_ERROR_KEY = "error"
        const val ARG_METHOD_KEY = "method"
        const val ARG_NEED_AUTH_CODE_KEY = "needAuthCode"
        const val ARG_TRANSACTION_KEY = "transaction"
        const val ARG_URL_KEY = "url"
        val tapSDKManager: ITapSDKManager? by KoinJavaComponent.inject(ITapSDKManager::class.java)
        fun createResultUrl(): String {
            return "com.taptap.payment://${tapSDKManager?.getPackageName()}/$PROVIDER/result"
        }
    }

    private val payErrorConvert: IPaymentErrorConvert by KoinJavaComponent.inject(
        IPaymentErrorConvert::class.java, named(PaymentErrorConvertNames.ALIPAY_PLUS_ERROR_CONVERT)
    )

    /**
     * Held weakly so this object does not keep the Activity alive, which means every use must
     * handle get() returning null.
     */
    private var context: WeakReference<Activity> = WeakReference(null)

    /**
     * A null value means the payment succeeded and a Throwable means it failed. The init callback
     * completes whichever instance is stored here when the result arrives. Completing an
     * already-completed deferred has no effect, so only the first result counts.
     */
    internal var asyncResult = CompletableDeferred<Throwable?>()

    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)

    init {
        // Registered once per instance. The callback reads the asyncResult property at call time
        // rather than capturing it, so it keeps working after preparePayment replaces the
        // deferred.
        setAlipayPlusResultCallback(object : AlipayPlusResultInternalCallback {
            override fun onResult(result: Throwable?) {
                asyncResult.complete(result)
            }
        })
    }

    /**
     * Produces a flat JSON object of strings. The device token falls back to an empty string when
     * no manager is injected. Screen height and width come from indexes 0 and 1 of getDeviceSize,
     * and they are added only while the Activity is still reachable.
     */
    private fun deviceData(): String {
        val deviceInfo = HashMap<String, String>().apply {
            put("osType", "ANDROID")
            put("deviceTokenId", tapSDKManager?.geDeviceID() ?: "")
            put("timeZone", TimeZone.getDefault().id)
            put("deviceBrand", TapDeviceUtils.deviceBrand)
            put("deviceModel", TapDeviceUtils.deviceModel)
            context.get()?.let {
                put("screenHeight", TapDeviceUtils.getDeviceSize(it)[0].toString())
                put("screenWidth", TapDeviceUtils.getDeviceSize(it)[1].toString())
            }
        }
        return Json.encodeToString(deviceInfo)
    }

    override fun getProvider(): String {
        return PROVIDER
    }

    override fun register(activity: Activity) {
        context = WeakReference(activity)
    }

    override fun preparePayment() {
        super.preparePayment()
        // Cancelling the old deferred makes any coroutine still awaiting it fail with a
        // CancellationException, so a stale result cannot leak into the new payment.
        asyncResult.cancel()
        asyncResult = CompletableDeferred()
    }

    override suspend fun getTradeCreationParams(): TradeCreationParams {
        return TradeCreationParams(
            device = deviceData(),
            resultUrl = createResultUrl()
        )
    }

    override suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction> {
        // The provider-specific parameters are decoded here, and a null result is reported as a
        // parameter error. After that, the checks run in order: error, url, Activity. Each check
        // records the end type on techTrack before returning, so the first failing check decides
        // the message.
        val alipayContent = TapJsonUtils.decodeFromElement<ProviderParamsBean.AlipayPlus>(
            processInfo.providerParams
        )
        if (alipayContent == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE, "ALIPAY CONTENT is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_PARAMS_ERROR, "ALIPAY CONTENT is null"
                )
            )
        }
        if (alipayContent.error != null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE, alipayContent.error ?: ""
            )
            // The provider error code is turned into readable text by the Alipay+ error converter,
            // with "unknown" used when the code is missing.
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, payErrorConvert.explain(
                        tapSDKManager?.context, alipayContent.error ?: "unknown"
                    )
                )
            )
        }
        if (alipayContent.url == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE, "ALIPAY open_url is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "ALIPAY open_url is null"
                )
            )
        }
        if (context.get() == null) {
            techTrack?.setPaymentDurationEndType(
                PROVIDER_ERROR_END_TYPE, "ALIPAY context is null"
            )
            return Result.failure(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED, "ALIPAY context is null"
                )
            )
        }

        // The Activity is started on the main thread. The weak reference is read again here
        // because it may have been cleared after the earlier check.
        withContext(Dispatchers.Main) {
            val intent: Intent = Intent(
                context.get(), AlipayPlusActivity::class.java
            )//新建Intent对象
            context.get()?.let {
                intent.putExtra(ARG_URL_KEY, alipayContent.url)
                intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
                intent.putExtra(ARG_METHOD_KEY, processInfo.paymentMethod)
                // An auth code is requested only when the method type is AUTO_DEBIT_ADD.
                intent.putExtra(
                    ARG_NEED_AUTH_CODE_KEY,
                    processInfo.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
                )
                it.startActivity(intent)
            }
        }

        // Wait for the result reported back by AlipayPlusActivity
        return withContext(Dispatchers.IO) {
            // This suspends until the Activity reports back through the callback. On success, the
            // transaction passed in is returned unchanged.
            val error = asyncResult.await()
            if (error == null) {
                Result.success(transaction)
            } else {
                Result.failure(error)
            }
        }
    }

}
