/*
 * Serializable model of a list of payment providers, each pairing a provider string with params
 * holding an optional client token and publishable key.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProviderParamsListBean(var list: List<ProviderParamsBean> = emptyList()) {
    @Serializable
    data class ProviderParamsBean(
        @SerialName("provider")
        var provider: String = "",
        @SerialName("params")
        var params: Params = Params()
    ) {

        /**
         * Both keys are nullable, so a provider entry may carry either, both or neither.
         */
        @Serializable
        data class Params(
            @SerialName("client_token")
            var clientToken: String? = null,
            @SerialName("publishable_key")
            var publishableKey: String? = null
        )
    }
}
