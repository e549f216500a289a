/*
 * Declares three error-convert keys as plain constants with no attached behavior.
 */
package com.taptap.payment.protocol.di

enum class PaymentErrorConvertNames {
    ALIPAY_PLUS_ERROR_CONVERT,
    BRAIN_TREE_ERROR_CONVERT,
    STRIPE_ERROR_CONVERT
}
