/*
 * Turns a Stripe decline or error code string into a localized, user-facing message. The code is
 * matched to an Android string resource, and the text is read through the context held by an SDK
 * manager that Koin injects. When that manager or its context is missing, the raw code is returned
 * unchanged.
 */
package com.taptap.payment.stripe.convert

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.stripe.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class StripeErrorConvert : IPaymentErrorConvert, KoinComponent {
    /**
     * Resolved lazily by Koin the first time explain reads it, so building this object does no
     * lookup.
     */
    private val tapSDKManager: ITapSDKManager? by inject()
    override fun name() = "stripe"

    override fun explain(context: Context?, error: String): String {
        // Matching is exact and case-sensitive. Many codes share the generic declined message,
        // while a few get specific ones. For example, "card_velocity_exceeded" maps to the
        // insufficient-funds text, and "invalid_expiry_month" or "invalid_expiry_year" map to the
        // expired-card text. Any code not listed, including an empty string or a different letter
        // case, falls through to the generic purchase-failed message.
        val stringRes = when (error) {
            "do_not_honor" -> R.string.stripe_card_exception_declined
            "generic_decline" -> R.string.stripe_card_exception_declined
            "merchant_blacklist" -> R.string.stripe_card_exception_declined
            "fraudulent" -> R.string.stripe_card_exception_declined
            "new_account_information_available" -> R.string.stripe_card_exception_not_valid
            "transaction_not_allowed" -> R.string.stripe_card_exception_declined
            "currency_not_supported" -> R.string.stripe_card_exception_currency_not_supported
            "call_issuer" -> R.string.stripe_card_exception_declined
            "card_not_supported" -> R.string.stripe_card_exception_declined
            "do_not_try_again" -> R.string.stripe_card_exception_declined
            "security_violation" -> R.string.stripe_card_exception_declined
            "pickup_card" -> R.string.stripe_card_exception_declined
            "authentication_required" -> R.string.stripe_card_exception_declined
            "not_permitted" -> R.string.stripe_card_exception_declined
            "lost_card" -> R.string.stripe_card_exception_declined
            "expired_card" -> R.string.stripe_card_exception_expired
            "approve_with_id" -> R.string.stripe_card_exception_declined
            "issuer_not_available" -> R.string.stripe_card_exception_declined
            "online_or_offline_pin_required" -> R.string.stripe_card_exception_declined
            "stop_payment_order" -> R.string.stripe_card_exception_declined
            "restricted_card" -> R.string.stripe_card_exception_declined
            "reenter_transaction" -> R.string.stripe_card_exception_declined
            "stolen_card" -> R.string.stripe_card_exception_declined
            "insufficient_funds" -> R.string.stripe_card_exception_insufficient_funds
            "service_not_allowed" -> R.string.stripe_card_exception_declined
            "no_action_taken" -> R.string.stripe_card_exception_declined
            "revocation_of_authorization" -> R.string.stripe_card_exception_declined
            "revocation_of_all_authorizations" -> R.string.stripe_card_exception_declined
            "try_again_later" -> R.string.stripe_card_exception_declined
            "offline_pin_required" -> R.string.stripe_card_exception_declined
            "invalid_account" -> R.string.stripe_card_exception_declined
            "card_velocity_exceeded" -> R.string.stripe_card_exception_insufficient_funds


            "incorrect_number" -> R.string.stripe_card_exception_information_incorrect
            "incorrect_cvc" -> R.string.stripe_card_exception_information_incorrect
            "invalid_cvc" -> R.string.stripe_card_exception_information_incorrect
            "invalid_number" -> R.string.stripe_card_exception_information_incorrect


            "incorrect_zip" -> R.string.stripe_card_exception_unusual_activity
            "invalid_pin" -> R.string.stripe_card_exception_unusual_activity
            "incorrect_pin" -> R.string.stripe_card_exception_unusual_activity
            "pin_try_exceeded" -> R.string.stripe_card_exception_unusual_activity
            "duplicate_transaction" -> R.string.stripe_card_exception_unusual_activity
            "processing_error" -> R.string.stripe_card_exception_unusual_activity


            "invalid_expiry_month" -> R.string.stripe_card_exception_expired
            "invalid_expiry_year" -> R.string.stripe_card_exception_expired


            "testmode_decline" -> R.string.stripe_card_exception_test_mode_decline

            else -> R.string.page_purchase_on_payment_failed
        }
        // The message is looked up through the injected manager's context. For example,
        // "incorrect_cvc" yields the information-incorrect text when that context exists, but
        // "incorrect_cvc" itself when the manager or its context is null.
        return tapSDKManager?.context?.getString(stringRes) ?: error
    }
}
