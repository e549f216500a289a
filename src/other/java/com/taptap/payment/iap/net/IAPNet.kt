/*
 * Builds and sends the payment backend's HTTP requests for products and orders, and turns server
 * errors into PaymentException results. Each request takes the shared lazy client, adds a path and
 * its query or JSON body, and becomes a call through newPaymentCall. That call decodes the
 * response into the reified type and sends failures through handleFailedResult. retry and the
 * Orders.get timeout wrap such suspend calls to add repeat attempts or a total deadline.
 */
package com.taptap.payment.iap.net

import android.text.TextUtils
import com.taptap.payment.checkout.net.bean.CreateOrderRequestBean
import com.taptap.payment.checkout.net.bean.UnfinishedOrderListBean
import com.taptap.payment.iap.api.bean.ProductDetailListBean
import com.taptap.payment.protocol.bean.PurchaseInternalBean
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.bean.TapHttpResponseError
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.ITapHttpResponseHandler
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.http.param.AbsTapHttpParam
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import java.io.IOException

internal object IAPNet {

    /**
     * Built on first access; LazyThreadSafetyMode.NONE means the initializer runs without a lock.
     */
    val httpClient: TapHttp by lazy(mode = LazyThreadSafetyMode.NONE) {
        return@lazy createHttpClient()
    }

    /**
     * 多次重试请求 HTTP,规则如下:
     * - 只针对网络异常进行重试
     * - 若传入重试错误码,即同时针对指定该错误码的 PaymentException 重试
     * - 重试时间间隔 1、2、2、2 ... ...
     * - 最多重试 4 次
     * - 如果所有重试的全部为 IOException,返回最后一次的结果
     */
    suspend fun <T> retry(
        retryError: ErrorCode? = null,
        httpExecuteFunc: suspend () -> Result<T>
    ): Result<T> {
        // The function runs at most four times in all, so there are three re-attempts after the
        // first call.
        val maxRetry = 4
        var retryDuration = 1000L
        val maxRetryDuration = 2000L
        var lastResult: Result<T>? = null

        for (index in 0 until maxRetry) {
            val result = httpExecuteFunc()
            lastResult = result
            result.onSuccess {
                return result
            }.onFailure {
                // && binds tighter than ||, so an IOException always qualifies for another
                // attempt. A PaymentException qualifies only when retryError is given and its code
                // matches.
                if (retryError != null && it is PaymentException && it.code == retryError || it is IOException) {
                    // The wait also happens after the fourth failure, before the loop exits. With
                    // IOExceptions only, the waits are 1000, 2000, 2000 and 2000 ms, about 7 s
                    // before the last failure is returned.
                    delay(retryDuration)
                    retryDuration = (retryDuration * 2).coerceAtMost(maxRetryDuration)
                    return@onFailure
                } else {
                    // onSuccess and onFailure are inline, so these returns leave retry itself, not
                    // just the lambda.
                    return result
                }
            }
        }
        // Reached after four retryable failures, and it returns the last one.
        return lastResult
            ?: Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, "Network error"))
    }

    /**
     * reified lets the decoder lambda know T at each call site. NoneRetry turns off the client's
     * own retrying, so repeat attempts come only from wrapping the call in retry.
     */
    inline fun <reified T> AbsTapHttpParam<*>.newPaymentCall(): TapHttpCall<T> {
        return TapHttpCall(
            this,
            TapHttpParser.SdkDefaultParser(
                object : ITapHttpResponseHandler {
                    override fun handleFailedResult(resultErrorData: TapHttpResponseError?): Throwable {
                        return IAPNet.handleFailedResult(resultErrorData)
                    }
                },
                { json: JsonElement -> Json.decodeFromJsonElement<T>(json) }
            ),
            TapHttpRetry.NoneRetry()
        )
    }

    fun handleFailedResult(resultErrorData: TapHttpResponseError?): Throwable {
        // A null error body is taken to mean the response could not be parsed, and it is reported
        // as INTERNAL_SERVER_ERROR.
        if (resultErrorData == null) {
            return PaymentException(
                ErrorCode.INTERNAL_SERVER_ERROR,
                "Serialization exception, " +
                        "perhaps you should upgrade your version of TapPayment SDK."
            )
        }

        val errCode = when (resultErrorData.error) {
            "invalid_time" -> ErrorCode.TIME_NOT_SYNC
            "access_denied" -> ErrorCode.NOT_LOGIN
            "business_code_error" -> {
                // A missing numeric code is looked up as -1. If fromInt finds no match, the result
                // is NETWORK_ERROR.
                ErrorCode.fromInt(resultErrorData.code ?: -1) ?: ErrorCode.NETWORK_ERROR
            }

            else -> ErrorCode.INTERNAL_SERVER_ERROR
        }

        // A missing message becomes an empty string, so the exception always carries a non-null
        // message.
        return PaymentException(errCode, resultErrorData.msg.orEmpty())
    }

    object Products {
        /**
         * Ids are sent as one comma-joined value, for example ["a","b"] becomes "a,b". A null
         * clientId is sent as an empty string.
         */
        suspend fun query(ids: Array<String>, clientId: String?): Result<ProductDetailListBean> {
            return httpClient
                .get("/iap/v1/products")
                .addQuery("product_ids", ids.joinToString(","))
                .addQuery("client_id", clientId.orEmpty())
                .addQuery("open_id", TapPaymentLoginUtils.getOpenId())
                .newPaymentCall<ProductDetailListBean>()
                .enqueueResult()
        }
    }

    /**
     * 订单相关的网络请求
     */
    object Orders {
        suspend fun create(
            createOrderRequestBean: CreateOrderRequestBean
        ): Result<PurchaseInternalBean> {
            val body = JSONObject().apply {
                put("goods_open_id", createOrderRequestBean.item)
                // The extra field is added only when it is non-empty, so null and "" leave the key
                // out of the body entirely.
                if (!TextUtils.isEmpty(createOrderRequestBean.extra)) {
                    put("extra", createOrderRequestBean.extra.orEmpty())
                }
            }

            return httpClient
                .postJson("/order/v2/create")
                .addBody(body)
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

        suspend fun queryUnfinished(
            clientId: String?,
            openId: String?
        ): Result<UnfinishedOrderListBean> {
            // Unlike query, a null clientId or openId is passed to addQuery unchanged.
            return httpClient
                .get("/order/v1/unfinished-list")
                .addQuery("client_id", clientId)
                .addQuery("open_id", openId)
                .newPaymentCall<UnfinishedOrderListBean>()
                .enqueueResult()
        }

        suspend fun finish(id: String, purchaseToken: String): Result<PurchaseInternalBean> {
            return httpClient
                .postJson("/order/v1/finish")
                .addBody(JSONObject().apply {
                    put("order_id", id)
                    put("purchase_token", purchaseToken)
                })
                .newPaymentCall<PurchaseInternalBean>()
                .enqueueResult()
        }

        suspend fun get(
            orderId: String,
            totalTimeout: Long = 10000L,
        ): Result<PurchaseInternalBean> {
            // withTimeoutOrNull cancels orderGetBlock once totalTimeout ms (10 s by default) have
            // passed, and yields null. That null is mapped to ORDER_VERIFY_ERROR.
            return withTimeoutOrNull(totalTimeout) {
                orderGetBlock(orderId)
            } ?: Result.failure(
                PaymentException(ErrorCode.ORDER_VERIFY_ERROR, "Confirm Purchase timeout")
            )
        }

        /**
         * The response is decoded as a raw JsonElement, so any JSON body shape on success is
         * accepted without a typed bean.
         */
        suspend fun close(orderId: String): Result<JsonElement> {
            return httpClient
                .postJson("/order/v1/close")
                .addBody(JSONObject().apply {
                    put("order_id", orderId)
                })
                .newPaymentCall<JsonElement>()
                .enqueueResult()
        }
    }
}
