/*
 * Calls the network layer directly and checks that each failure comes back as a failed Result
 * carrying a PaymentException code. Server error bodies map to their own codes, an error page
 * without a body maps to INTERNAL_SERVER_ERROR, and an unreachable server maps to NETWORK_ERROR.
 */
package com.taptap.payment.core

import com.taptap.payment.SdkTest
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.java.KoinJavaComponent

class PaymentNetTest : SdkTest() {
    /**
     * Resolved from Koin on each access, so it uses whatever instance the SdkTest setup
     * registered.
     */
    private val net: INetReq get() = KoinJavaComponent.get(INetReq::class.java)

    private fun info(orderId: String) = runBlocking { net.get("/checkout/v1/info", mapOf("order_id" to orderId)) }

    private fun trade(orderId: String, method: String) = runBlocking {
        net.postJson("/checkout/v1/trade", buildJsonObject {
            put("order_id", orderId)
            put("method", method)
            put("result_url", "com.taptap.payment://app/wechat/result")
        })
    }

    /**
     * Fails with a cast error if the Result succeeded or holds a different exception type.
     */
    private fun Result<JsonElement>.errorCode() = (exceptionOrNull() as PaymentException).code

    @Test
    fun serverAndNetworkErrorsReachTheCallerAsErrorCodes() {
        assertEquals(ErrorCode.ORDER_NOT_FOUND, info("no-such-order").errorCode())
        assertEquals(ErrorCode.ORDER_NOT_FOUND, trade("no-such-order", "wechat_h5").errorCode())
        // A known order with an unsupported method fails with NOT_SUPPORT_PAYMENT, separate from a
        // missing order.
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, trade("order-starter-pack", "stripe_card").errorCode())
        // an error page without an error body
        assertEquals(ErrorCode.INTERNAL_SERVER_ERROR, runBlocking { net.get("/no-such-path") }.errorCode())

        // Stopping the server must come last, since every request after it fails with
        // NETWORK_ERROR.
        server.stop()
        assertEquals(ErrorCode.NETWORK_ERROR, info("order-starter-pack").errorCode())
    }
}
