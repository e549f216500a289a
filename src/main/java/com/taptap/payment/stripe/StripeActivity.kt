/*
 * Runs a Stripe payment confirmation inside a short-lived activity and reports the outcome as a
 * single Throwable, where null means success. onCreate reads the publishable key and order id from
 * the intent extras or from saved state, builds a PaymentLauncher, and confirms the parcelled
 * ConfirmPaymentIntentParams when the launch flag is set. Stripe calls back into onPaymentResult,
 * which maps completion, cancellation or failure to a PaymentException through
 * getPaymentException. returnResult then hands that on and finishes the activity. Each cancel or
 * failure path also records an end type on the optional tech tracker.
 */
package com.taptap.payment.stripe

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack

import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

internal class StripeActivity : AppCompatActivity() {
    companion object {
        const val ARG_TOKEN_KEY = "token"
        const val ARG_PARAMS_KEY = "params"
        const val ARG_ERROR_KEY = "error"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_ORDER_ID_KEY = "orderId"
    }

    /**
     * Resolved lazily through Koin on first access; because the declared types are nullable, every
     * use goes through ?.
     */
    private val techTrack: ITapPayTechTrack? by KoinJavaComponent.inject(ITapPayTechTrack::class.java)
    private val tapSDKManager: ITapSDKManager? by KoinJavaComponent.inject(ITapSDKManager::class.java)
    /**
     * Stripe-specific converter picked by qualifier; it turns a card decline code or error code
     * into message text.
     */
    private val paymentErrorConvert: IPaymentErrorConvert by KoinJavaComponent.inject(
        IPaymentErrorConvert::class.java,
        named(PaymentErrorConvertNames.STRIPE_ERROR_CONVERT)
    )
    /**
     * Assigned only after both ids pass their null checks; the early-return paths leave it
     * uninitialised, and nothing after them reads it.
     */
    private lateinit var launcher: PaymentLauncher
    private var publishableKey: String? = null
    private var orderId: String? = null

    /**
     * Null signals success; the callback from getStripeResultCallback() may be absent, but the
     * activity finishes either way, so every outcome closes the screen.
     */
    private fun returnResult(result: Throwable?) {
        getStripeResultCallback()?.onResult(result)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the key is stored, so a recreated activity whose intent lacks the extra can still
        // read the key back from this bundle.
        outState.putString(ARG_TOKEN_KEY, publishableKey)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any check, so it runs on every onCreate, including recreations and the
        // early-return failures below.
        techTrack?.setPaymentDurationOpenUrlTime()
        // The intent extra wins, and saved state is used only when the extra is missing.
        publishableKey =
            intent.extras?.getString(ARG_TOKEN_KEY)
                ?: savedInstanceState?.getString(ARG_TOKEN_KEY)
        orderId =
            intent.extras?.getString(ARG_ORDER_ID_KEY)
                ?: savedInstanceState?.getString(ARG_ORDER_ID_KEY)

        // A missing key or order id ends the flow at once with PAYMENT_FAILED, after logging a
        // distinct end type for each case.
        if (publishableKey == null) {
            techTrack?.setPaymentDurationEndType(
                "stripe_publishable_key_is_null",
                "publishableKey is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "publishableKey is null"
                )
            )
            return
        }

        if (orderId == null) {
            techTrack?.setPaymentDurationEndType(
                "stripe_order_id_is_null",
                "orderId is null"
            )
            returnResult(
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    "orderId is null"
                )
            )
            return
        }

        // Created on every onCreate, including recreation, so a result delivered after the
        // activity is rebuilt still reaches onPaymentResult; the !! holds because of the null
        // check above.
        launcher =
            PaymentLauncher.create(
                this,
                publishableKey!!,
                null,
                ::onPaymentResult
            )

        // Confirmation starts only when the caller set the launch flag; without the flag the
        // activity only waits for a result.
        if (intent.extras?.getBoolean(ARG_LAUNCH_KEY) == true) {
            val params =
                intent.extras?.getParcelable<ConfirmPaymentIntentParams>(ARG_PARAMS_KEY)
            // Missing params after the flag is set is treated like a missing id: tracked,
            // PAYMENT_FAILED, finish.
            if (params == null) {
                techTrack?.setPaymentDurationEndType(
                    "stripe_data_is_null",
                    "ConfirmPaymentIntentParams is null"
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "ConfirmPaymentIntentParams is null"
                    )
                )
                return
            }
            // Removing the flag before confirming keeps a later onCreate that reads this same
            // intent from confirming the payment a second time.
            intent.removeExtra(ARG_LAUNCH_KEY)
            launcher.confirm(params)
        }
    }

    /**
     * Completed maps to null, which returnResult reports as success; Canceled is tagged as a user
     * cancel and returned as PAYMENT_CANCEL.
     */
    private fun onPaymentResult(result: PaymentResult) {
        val exception =
            when (result) {
                is PaymentResult.Completed -> null
                is PaymentResult.Canceled -> {
                    techTrack?.setPaymentDurationEndType(
                        "user_cancel_purchase",
                        "user_cancel_purchase"
                    )
                    PaymentException(
                        ErrorCode.PAYMENT_CANCEL,
                        "Stripe user cancel purchase"
                    )
                }
                is PaymentResult.Failed -> getPaymentException(result)
            }
        returnResult(exception)
    }

    /**
     * Each branch records an end type with the throwable's message and yields an error code paired
     * with user-facing text; the first matching type wins, so reordering the branches can change
     * which one a subclass falls into.
     */
    private fun getPaymentException(result: PaymentResult.Failed): PaymentException {
        val (errorCode, errorMessage) =
            when (val exception = result.throwable) {
                is CardException -> {
                    techTrack?.setPaymentDurationEndType(
                        "stripe_card_error",
                        result.throwable.message.orEmpty()
                    )
                    // The decline code is preferred over the general code, and an empty string is
                    // passed when both are null; tapSDKManager is nullable, so the context handed
                    // over can be null.
                    ErrorCode.PAYMENT_FAILED to
                        paymentErrorConvert.explain(
                            tapSDKManager?.context,
                            (exception.declineCode ?: exception.code).orEmpty(),
                        )
                }
                // for example, network connections that cannot be reached.
                is APIConnectionException -> {
                    techTrack?.setPaymentDurationEndType(
                        "STRIPE_API_CONNECTION_ERROR",
                        result.throwable.message.orEmpty()
                    )
                    ErrorCode.NETWORK_ERROR to getString(R.string.page_purchase_on_network_error)
                }
                is RateLimitException -> {
                    techTrack?.setPaymentDurationEndType(
                        "STRIPE_RATE_LIMIT_ERROR",
                        result.throwable.message.orEmpty()
                    )
                    ErrorCode.PAYMENT_TOO_MANY_REQUEST to
                        getString(R.string.page_purchase_on_too_many_request)
                }
                is APIException -> {
                    techTrack?.setPaymentDurationEndType(
                        "STRIPE_API_ERROR",
                        result.throwable.message.orEmpty()
                    )
                    // Uses the exception's own message, falling back to the generic payment-failed
                    // string when the message is null.
                    ErrorCode.PAYMENT_FAILED to explain(exception, this)
                }
                else -> {
                    techTrack?.setPaymentDurationEndType(
                        "STRIPE_INTERNAL_SERVER_ERROR",
                        result.throwable.message.orEmpty()
                    )
                    ErrorCode.INTERNAL_SERVER_ERROR to
                        getString(R.string.page_purchase_on_internal_server_error)
                }
            }
        return PaymentException(errorCode, errorMessage)
    }

    private fun explain(
        exception: APIException,
        context: Context,
    ): String =
        exception.message
            ?: context.getString(R.string.page_purchase_on_payment_failed)
}
