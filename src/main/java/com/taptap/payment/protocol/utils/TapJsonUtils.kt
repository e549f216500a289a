/*
 * Shared JSON decoding that turns absent or malformed input into null and logs the cause.
 */
package com.taptap.payment.protocol.utils

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

object TapJsonUtils {
    /**
     * It is public because the public inline decoder below reads it. Unknown keys from the server
     * are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Null when the element is absent or does not decode into T.
     */
    inline fun <reified T> decodeFromElement(element: JsonElement?): T? {
        if (element == null) return null
        return try {
            json.decodeFromJsonElement<T>(element)
        } catch (e: Exception) {
            report(e)
            null
        }
    }
}

fun report(e: Throwable) {
    Log.w("TapPayment", e)
}
