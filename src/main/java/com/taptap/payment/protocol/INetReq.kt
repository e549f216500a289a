package com.taptap.payment.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The SDK's HTTP to the payment server. Every failure is a
 * [com.taptap.payment.protocol.error.PaymentException].
 */
interface INetReq {
    suspend fun get(path: String, query: Map<String, String> = emptyMap()): Result<JsonElement>

    suspend fun postJson(path: String, body: JsonObject): Result<JsonElement>
}
