/*
 * Defines serializable shapes for provider-specific payment parameters, one nested class per
 * payment channel, decoded with kotlinx.serialization where @SerialName maps snake_case JSON keys
 * to Kotlin property names. Every property is nullable with a null default, so a missing key
 * leaves that field null instead of failing decoding. Two classes pick a launch URL from several
 * candidates in a fixed order, and one checks its signing fields before use.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("PropertyName")
class ProviderParamsBean {
    @Serializable
    data class Stripe(
        var error: String? = null,
        var customer: String? = null,
        @SerialName("payment_method_id")
        var paymentMethodId: String? = null,
        @SerialName("ephemeral_key")
        var ephemeralKey: String? = null,
        @SerialName("payment_intent")
        var paymentIntent: String? = null,
        @SerialName("payment_intent_id")
        var paymentIntentId: String? = null,
        @SerialName("publishable_key")
        var publishableKey: String? = null,
    )

    @Serializable
    data class PayPal(
        var id: String? = null,
        var link: String? = null,
        var clientId: String? = null,
    )

    @Serializable
    class Braintree {
        @SerialName("client_token")
        var clientToken: String? = null
        var error: String? = null
    }

    @Serializable
    class AlipayCN {
        /**
         * The key pay_info fills orderStr and normal_url fills orderUrl, so property names differ
         * from their keys.
         */
        @SerialName("pay_info")
        var orderStr: String? = null
        @SerialName("normal_url")
        var orderUrl: String? = null
    }

    @Serializable
    data class AlipayPlus(
        var error: String? = null,
        @SerialName("msg")
        var message: String? = null,
        @SerialName("schema_url")
        var schemaUrl: String? = null,
        @SerialName("applink_url")
        var applinkUrl: String? = null,
        @SerialName("normal_url")
        var normalUrl: String? = null
    ) {
        /**
         * Prefers the app link: applinkUrl null and normalUrl "x" gives "x"; both null gives null.
         * This getter has no backing field, so it is not serialized.
         */
        val url: String?
            get() = applinkUrl ?: normalUrl
    }

    @Serializable
    data class WechatApp(
        var error: String? = null,
        @SerialName("appid")
        var appId: String? = null,
        @SerialName("partnerid")
        var partnerId: String? = null,
        @SerialName("prepayid")
        var prepayId: String? = null,
        @SerialName("noncestr")
        var nonceStr: String? = null,
        var timestamp: String? = null,
        @SerialName("package")
        var packageValue: String? = null,
        var sign: String? = null
    ) {
        /**
         * True only when all seven signing fields are non-null; error is not checked, and empty
         * strings still count as present.
         */
        fun dataAvailable(): Boolean {
            return appId != null && partnerId != null && prepayId != null && nonceStr != null && timestamp != null && packageValue != null && sign != null
        }
    }


    @Serializable
    data class WechatH5(
        var error: String? = null,
        @SerialName("normal_url")
        var normalUrl: String? = null
    )


    @Serializable
    data class Generic(
        var error: String? = null,
        @SerialName("msg")
        var message: String? = null,
        @SerialName("applink_url")
        var appLinkUrl: String? = null,
        @SerialName("normal_url")
        var normalUrl: String? = null,
        @SerialName("payment_url")
        var paymentUrl: String? = null,
        @SerialName("auth_code_field")
        var authCodeField: String? = null,
    ) {
        /**
         * Returns the first non-null of appLinkUrl, normalUrl, paymentUrl in that order, and null
         * only when all three are null.
         */
        val url: String?
            get() = appLinkUrl ?: normalUrl ?: paymentUrl
    }
}
