/*
 * The server's transaction id, read from transaction_id and empty when absent.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapTapTransaction(
    @SerialName("transaction_id")
    val transactionId: String = "",
)
