/*
 * Turns an ErrorCode into user-facing text. Known codes map to localized string resources, and
 * every other code falls back to the message the caller passes in.
 */
@file:JvmName("ErrorCodeKt")

package com.taptap.payment.protocol.error

import android.content.Context
import com.taptap.payment.protocol.R

/**
 * The Context is used only for resource lookup, and msg only in the fallback branch. A null msg
 * yields an empty string, so ITEM_NOT_FOUND with a null msg returns an empty string.
 */
fun ErrorCode.toErrorText(msg: String?, context: Context): String {
    return when (this) {
        ErrorCode.NETWORK_ERROR -> context.getString(R.string.page_purchase_on_network_error)
        // Parameter errors show the same wording as server errors.
        ErrorCode.INTERNAL_SERVER_ERROR, ErrorCode.PAYMENT_PARAMS_ERROR -> context.getString(R.string.page_purchase_on_internal_server_error)
        ErrorCode.PAYMENT_TOO_MANY_REQUEST -> context.getString(R.string.page_purchase_on_too_many_request)
        ErrorCode.TIME_NOT_SYNC -> context.getString(R.string.page_purchase_on_time_not_sync)
        ErrorCode.SANDBOX_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_sandbox_not_support)
        // An unapproved order is shown to the user as an ordinary payment failure.
        ErrorCode.PAYMENT_FAILED, ErrorCode.ORDER_NOT_APPROVED -> context.getString(R.string.page_purchase_on_payment_failed)
        ErrorCode.PAYMENT_CURRENCY_CODE_NOT_SUPPORT -> context.getString(R.string.page_purchase_on_payment_currency_code_not_support)
        ErrorCode.PAYMENT_CANCEL -> context.getString(R.string.page_purchase_on_payment_canceled)
        ErrorCode.PAYMENT_DOUBLE_CONFIRM_ERROR -> context.getString(R.string.double_confirm_payment_error)
        ErrorCode.PAYMENT_WECHAT_NOT_INSTALLED -> context.getString(R.string.wechat_pay_not_install)
        else -> msg ?: ""
    }
}
