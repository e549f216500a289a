/*
 * Turns a payment provider name and a raw purchase-creation error code into a message for the
 * user. A lazily built map holds a built-in "generic" converter plus one converter fetched from
 * Koin for each PaymentErrorConvertNames value. explain picks the converter by provider and passes
 * it the starter's context.
 */
package com.taptap.payment.core.exception

import android.content.Context
import com.taptap.payment.core.R
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named

object PaymentCreatePurchaseErrorConvert : KoinComponent {

    /**
     * Lazy, so Koin lookups run on the first explain call; Koin must be started by then.
     */
    private val convertMap: Map<String, IPaymentErrorConvert> by lazy {
        mutableMapOf<String, IPaymentErrorConvert>("generic" to GenericErrorConvert()).apply {
            // Each value is resolved through its Koin qualifier, so a value with no matching
            // definition makes Koin throw when the map is first built.
            PaymentErrorConvertNames.values().map {
                get<IPaymentErrorConvert>(named(it))
            }.forEach {
                // Keyed by name(), so a registered converter named "generic" replaces the built-in
                // one.
                this[it.name()] = it
            }
        }
    }

    /**
     * An unknown provider, or a null result, yields the raw error string unchanged.
     */
    fun explain(provider: String, error: String): String {
        // For example, provider "generic" with "RISK_REJECT" looks up the built-in converter and
        // returns the account-anomaly string.
        return convertMap[provider]?.explain(
            TapPaymentCoreStarter.context,
            error
        ) ?: error

    }

    private class GenericErrorConvert : IPaymentErrorConvert {

        override fun name(): String {
            return "generic"
        }

        /**
         * The inner return exits explain straight from the let block, so the trailing elvis only
         * applies when the starter context is null.
         */
        override fun explain(context: Context?, error: String): String {
            // Ignores the context argument; with no starter context the raw error is returned.
            return TapPaymentCoreStarter.context?.let { con ->
                return when (error) {
                    "PAYMENT_COUNT_EXCEED_LIMIT" -> {
                        // Several codes share one message: the two count and amount limit codes
                        // both map to the transaction-limit text.
                        con.getString(R.string.payment_error_account_transaction_limit_exceeded)
                    }
                    "USER_PAYMENT_VERIFICATION_FAILED" -> {
                        con.getString(R.string.payment_error_account_anomaly)
                    }
                    "USER_STATUS_ABNORMAL" -> {
                        con.getString(R.string.payment_error_account_anomaly)
                    }
                    "USER_AMOUNT_EXCEED_LIMIT" -> {
                        con.getString(R.string.payment_error_account_transaction_limit_exceeded)
                    }
                    "USER_BALANCE_NOT_ENOUGH" -> {
                        con.getString(R.string.payment_error_balance_is_insufficient)
                    }
                    "RISK_REJECT" -> {
                        con.getString(R.string.payment_error_account_anomaly)
                    }
                    "PAYMENT_AMOUNT_EXCEED_LIMIT" -> {
                        con.getString(R.string.payment_error_account_transaction_limit_exceeded)
                    }
                    "USER_KYC_NOT_QUALIFIED" -> {
                        con.getString(R.string.payment_error_account_anomaly)
                    }
                    else -> {
                        // Once a context exists, unrecognized codes get the general
                        // purchase-failed text, so the raw code is not shown.
                        con.getString(R.string.page_purchase_on_payment_failed)
                    }
                }
            } ?: error


        }
    }
}
