// Stand-in for the payment server, which can't be had here: a JDK HttpServer on loopback at a port
// of the caller's choice (0 picks a free one), serving the orders of orders.json beside it.
//   GET  /checkout/v1/info?order_id=    the order's goods, app and payment methods
//   POST /checkout/v1/trade             {order_id, method, device, result_url} -> a new transaction
//                                       and the provider's params built from it
//   GET  /cashier/<provider>            the web cashier page that a wechat/alipay_cn normal_url opens
// Errors answer {"code", "msg"} with the SDK's ErrorCode numbers.
package com.taptap.payment.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PaymentServer(port: Int = 0) {
    private val data = Json.parseToJsonElement(
        PaymentServer::class.java.getResource("orders.json")!!.readText()
    ).jsonObject
    private val orders = data.getValue("orders").jsonObject
    private val transactions = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/checkout/v1/info") { exchange ->
            val orderId = exchange.query()["order_id"]
            val order = orders[orderId] ?: return@createContext exchange.error(404, ORDER_NOT_FOUND, "order $orderId not found")
            exchange.reply(200, order.toString())
        }
        server.createContext("/checkout/v1/trade") { exchange ->
            val body = Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject
            val orderId = body.string("order_id")
            val order = orders[orderId]?.jsonObject
                ?: return@createContext exchange.error(404, ORDER_NOT_FOUND, "order $orderId not found")
            val method = order.getValue("methods").jsonArray.map { it.jsonObject }
                .firstOrNull { it.string("method") == body.string("method") }
                ?: return@createContext exchange.error(400, NOT_SUPPORT_PAYMENT, "method ${body.string("method")} not supported")
            val transactionId = "tx-${transactions.incrementAndGet()}"
            val provider = method.string("provider")
            val params = buildJsonObject {
                when (provider) {
                    "wechat", "alipay_cn" -> put(
                        "normal_url",
                        "$url/cashier/$provider?transaction_id=$transactionId&redirect_url=" +
                            URLEncoder.encode(body.string("result_url").orEmpty(), "UTF-8")
                    )
                    "stripe" -> {
                        put("publishable_key", data.string("publishable_key"))
                        put("payment_intent", "pi_${transactionId}_secret")
                        put("payment_method_id", method.string("payment_method_id"))
                    }
                }
            }
            exchange.reply(200, buildJsonObject {
                put("transaction", buildJsonObject { put("transaction_id", transactionId) })
                put("params", params)
            }.toString())
        }
        server.createContext("/cashier/") { exchange ->
            val provider = exchange.requestURI.path.substringAfterLast('/')
            val appLink = if (provider == "wechat") "weixin://wap/pay?" else "alipays://platformapi/startApp?"
            val link = appLink + exchange.requestURI.rawQuery
            exchange.reply(200, "<html><body><a href=\"$link\">Pay</a><script>location.href='$link'</script></body></html>", "text/html")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    private fun HttpExchange.query() = requestURI.rawQuery.orEmpty().split('&').associate {
        it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun HttpExchange.error(status: Int, code: Int, msg: String) =
        reply(status, buildJsonObject { put("code", code); put("msg", msg) }.toString())

    private fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "$type; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        // ErrorCode.ORDER_NOT_FOUND and ErrorCode.NOT_SUPPORT_PAYMENT
        const val ORDER_NOT_FOUND = 100004
        const val NOT_SUPPORT_PAYMENT = 5
    }
}

fun main(args: Array<String>) {
    val server = PaymentServer(args.firstOrNull()?.toInt() ?: 8089).start()
    println("Payment server stand-in on ${server.url}")
}
