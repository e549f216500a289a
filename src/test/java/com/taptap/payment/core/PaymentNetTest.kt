package com.taptap.payment.core

import com.taptap.payment.SdkTest
import com.taptap.payment.core.net.bean.QueryPayInfoResponseBean
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.bean.AppInfoBean
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.TapJsonUtils
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.java.KoinJavaComponent

class PaymentNetTest : SdkTest() {
    private val net: INetReq get() = KoinJavaComponent.get(INetReq::class.java)

    private fun info(orderId: String) = runBlocking { net.get("/checkout/v1/info", mapOf("order_id" to orderId)) }

    private fun trade(orderId: String, method: String) = runBlocking {
        net.postJson("/checkout/v1/trade", buildJsonObject {
            put("order_id", orderId)
            put("method", method)
            put("result_url", "com.taptap.payment://app/wechat/result")
        })
    }

    private fun Result<JsonElement>.errorCode() = (exceptionOrNull() as PaymentException).code

    @Test
    fun infoGivesEachOrdersGoodsAppAndMethods() {
        val starter = info("order-starter-pack").getOrThrow().jsonObject
        assertEquals("Starter Pack", TapJsonUtils.decodeFromElement<TapTapGoodsDetail>(starter["goods"])!!.name)
        val starterMethods = TapJsonUtils.decodeFromElement<List<PaymentMethodBean>>(starter["methods"])!!
        assertEquals(listOf("wechat" to true, "alipay_cn" to false), starterMethods.map { it.provider to it.selected })

        val season = info("order-season-pass").getOrThrow().jsonObject
        assertEquals("Demo Racer", TapJsonUtils.decodeFromElement<AppInfoBean>(season["app"])!!.title)
        val seasonMethods = TapJsonUtils.decodeFromElement<List<PaymentMethodBean>>(season["methods"])!!
        assertEquals(listOf("9.99", "10.49", "72.00"), seasonMethods.map { it.price.amount })
    }

    @Test
    fun tradeCreatesATransactionWithItsProvidersParams() {
        val wechat = TapJsonUtils.decodeFromElement<QueryPayInfoResponseBean>(
            trade("order-starter-pack", "wechat_h5").getOrThrow()
        )!!
        val wechatUrl = TapJsonUtils.decodeFromElement<ProviderParamsBean.WechatH5>(wechat.providerParams)!!.normalUrl!!
        assertTrue(wechatUrl.startsWith(server.url + "/cashier/wechat?transaction_id=" + wechat.transaction.transactionId))

        val stripe = TapJsonUtils.decodeFromElement<QueryPayInfoResponseBean>(
            trade("order-season-pass", "stripe_saved_card").getOrThrow()
        )!!
        assertNotEquals(wechat.transaction, stripe.transaction)
        val params = TapJsonUtils.decodeFromElement<ProviderParamsBean.Stripe>(stripe.providerParams)!!
        assertEquals("pk_test_stand_in", params.publishableKey)
        assertEquals("pi_${stripe.transaction.transactionId}_secret", params.paymentIntent)
        assertEquals("pm_card_visa", params.paymentMethodId)
    }

    @Test
    fun serverAndNetworkErrorsReachTheCallerAsErrorCodes() {
        assertEquals(ErrorCode.ORDER_NOT_FOUND, info("no-such-order").errorCode())
        assertEquals(ErrorCode.ORDER_NOT_FOUND, trade("no-such-order", "wechat_h5").errorCode())
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, trade("order-starter-pack", "stripe_card").errorCode())
        // an error page without an error body
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, runBlocking { net.get("/no-such-path") }.errorCode())

        server.stop()
        assertEquals(ErrorCode.NETWORK_ERROR, info("order-starter-pack").errorCode())
    }
}
