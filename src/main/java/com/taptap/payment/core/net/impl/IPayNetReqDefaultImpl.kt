/*
 * Every request goes through request, which runs a blocking HttpURLConnection on the IO dispatcher
 * against the serverUrl held by the SDK manager. get encodes the query into the path, and postJson
 * sends the object as a JSON body. A 2xx body is parsed into a JsonElement and any other status
 * goes through errorOf. IO and parse errors become PaymentExceptions.
 */
package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.java.KoinJavaComponent

/**
 * HTTP to the payment server at the init options' address. A failure is a PaymentException:
 * NETWORK_ERROR when the server can't be reached, the error body's code (INTERNAL_SERVER_ERROR
 * when unknown) when it answers an error.
 */
class IPayNetReqDefaultImpl : INetReq {
    private val tapSDKManager: ITapSDKManager by KoinJavaComponent.inject(ITapSDKManager::class.java)

    override suspend fun get(path: String, query: Map<String, String>): Result<JsonElement> {
        // Only values are URL-encoded and keys are sent as given; an order_id of "a b" becomes
        // order_id=a+b.
        val queryString = query.entries.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value, "UTF-8")
        }
        return request("GET", if (queryString.isEmpty()) path else "$path?$queryString", null)
    }

    override suspend fun postJson(path: String, body: JsonObject): Result<JsonElement> =
        request("POST", path, body.toString())

    private suspend fun request(method: String, path: String, body: String?): Result<JsonElement> =
        withContext(Dispatchers.IO) {
            try {
                // Trailing slashes are trimmed from the server address, so a base ending in a
                // slash and a path starting with one join with a single slash.
                val connection = URL(tapSDKManager.serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body has to be written before responseCode is read, because reading the
                    // code sends the request.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // An error status reads errorStream, which can be null; the text is then empty.
                val success = connection.responseCode in 200..299
                val text = (if (success) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // An empty or non-JSON success body throws a SerializationException, which the
                // catch below turns into INTERNAL_SERVER_ERROR.
                if (success) Result.success(Json.parseToJsonElement(text)) else Result.failure(errorOf(text))
            } catch (e: IOException) {
                Result.failure(PaymentException(ErrorCode.NETWORK_ERROR, e.message))
            } catch (e: SerializationException) {
                Result.failure(PaymentException(ErrorCode.INTERNAL_SERVER_ERROR, e.message))
            }
        }

    private fun errorOf(text: String): PaymentException {
        val error = try {
            // A body that is not a JSON object leaves error null. The code then falls back to
            // INTERNAL_SERVER_ERROR and the message to the raw body.
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            null
        }
        val code = error?.get("code")?.jsonPrimitive?.intOrNull?.let { ErrorCode.fromInt(it) }
        return PaymentException(
            code ?: ErrorCode.INTERNAL_SERVER_ERROR,
            error?.get("msg")?.jsonPrimitive?.content ?: text
        )
    }

    private companion object {
        /**
         * Used for both the connect and the read timeout, in milliseconds.
         */
        const val TIMEOUT_MS = 15_000
    }
}
