/*
 * Deserializes the payment configuration: a map from each method key to its provider name and its
 * generic flag, read from "is_generic".
 */
package com.taptap.payment.core.net.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentConfigBean(
    var methods: Map<String, ProviderInfo>,
) {

    @Serializable
    data class ProviderInfo(
        val provider: String,
        @SerialName(value = "is_generic") val isGeneric: Boolean,
    )
}
