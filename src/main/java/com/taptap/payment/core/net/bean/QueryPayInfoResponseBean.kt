/*
 * Deserializes a payment query response into the transaction plus optional provider parameters.
 * The parameters stay raw JSON and are null when the response has no "params" field.
 */
package com.taptap.payment.core.net.bean

import com.taptap.payment.protocol.bean.TapTapTransaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class QueryPayInfoResponseBean(
    val transaction: TapTapTransaction,
    @SerialName(value = "params") val providerParams: JsonElement? = null,
)
