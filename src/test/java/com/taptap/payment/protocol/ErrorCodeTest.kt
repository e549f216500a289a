/*
 * Pins down the error code table. It checks how ErrorCode collapses into the host-facing response
 * codes, which numbers fromInt recognises, and which codes toErrorText replaces with localized
 * text versus showing the server's message. It runs under Robolectric alone, without the SDK
 * setup, because toErrorText only needs a Context for string resources.
 */
package com.taptap.payment.protocol

import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.toErrorText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorCodeTest {

    @Test
    fun toCollapsesErrorCodesIntoResponseCodes() {
        // Several internal codes share one response code. For example, both cancel codes become
        // USER_CANCELED and both order codes become BILLING_UNAVAILABLE.
        val expected = mapOf(
            ErrorCode.INTERNAL_SERVER_ERROR to TapPaymentResponseCode.SERVICE_UNAVAILABLE,
            ErrorCode.NETWORK_ERROR to TapPaymentResponseCode.NETWORK_ERROR,
            ErrorCode.NOT_LOGIN to TapPaymentResponseCode.NOT_LOGIN,
            ErrorCode.RATE_LIMIT_EXCEEDED to TapPaymentResponseCode.RATE_LIMIT_EXCEEDED,
            ErrorCode.PAYMENT_TOO_MANY_REQUEST to TapPaymentResponseCode.RATE_LIMIT_EXCEEDED,
            ErrorCode.ITEM_NOT_FOUND to TapPaymentResponseCode.ITEM_UNAVAILABLE,
            ErrorCode.REPEAT_PURCHASE_NON_CONSUMABLE_GOODS to TapPaymentResponseCode.ITEM_ALREADY_OWNED,
            ErrorCode.PRODUCT_HAS_UNFINISHED_PURCHASE to TapPaymentResponseCode.ITEM_ALREADY_OWNED,
            ErrorCode.ORDER_NOT_FOUND to TapPaymentResponseCode.BILLING_UNAVAILABLE,
            ErrorCode.ORDER_VERIFY_ERROR to TapPaymentResponseCode.BILLING_UNAVAILABLE,
            ErrorCode.NOT_SUPPORT_PAYMENT to TapPaymentResponseCode.FEATURE_NOT_SUPPORTED,
            ErrorCode.PAYMENT_ALREADY_PAID to TapPaymentResponseCode.PAYMENT_ALREADY_PAID,
            ErrorCode.PAYMENT_CANCEL to TapPaymentResponseCode.USER_CANCELED,
            ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR to TapPaymentResponseCode.USER_CANCELED,
            ErrorCode.PAYMENT_FAILED to TapPaymentResponseCode.ERROR,
            ErrorCode.UNKNOWN to TapPaymentResponseCode.ERROR,
        )
        // The code name is the assertion message, so a failure names the entry that broke.
        expected.forEach { (code, response) -> assertEquals(code.name, response, code.to()) }
    }

    @Test
    fun fromIntFindsOnlyListedCodes() {
        assertEquals(ErrorCode.ORDER_NOT_FOUND, ErrorCode.fromInt(100004))
        assertEquals(ErrorCode.NOT_SUPPORT_PAYMENT, ErrorCode.fromInt(5))
        assertEquals(ErrorCode.UNKNOWN, ErrorCode.fromInt(100000))
        // A number outside the table gives null, not UNKNOWN, so callers must handle the null case
        // themselves.
        assertNull(ErrorCode.fromInt(100099))
    }

    @Test
    fun toErrorTextLocalizesListedCodesAndShowsTheMessageOfOthers() {
        val context = RuntimeEnvironment.getApplication()
        // A listed code shows its localized text and drops the passed message entirely.
        assertEquals("Payment failed", ErrorCode.PAYMENT_FAILED.toErrorText("card declined", context))
        assertEquals(
            "Network error, please check your connection and try again",
            ErrorCode.NETWORK_ERROR.toErrorText(null, context)
        )
        // PAYMENT_PARAMS_ERROR shares the internal server error text, so the raw "bad params"
        // never reaches the user.
        assertEquals(
            ErrorCode.INTERNAL_SERVER_ERROR.toErrorText(null, context),
            ErrorCode.PAYMENT_PARAMS_ERROR.toErrorText("bad params", context)
        )
        assertEquals("WeChat is not installed", ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED.toErrorText(null, context))
        // Codes without their own text show the message as given, or the empty string when it is
        // null.
        assertEquals("order gone", ErrorCode.ORDER_NOT_FOUND.toErrorText("order gone", context))
        assertEquals("", ErrorCode.ORDER_NOT_FOUND.toErrorText(null, context))
    }
}
