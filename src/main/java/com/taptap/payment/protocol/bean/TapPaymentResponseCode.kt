package com.taptap.payment.protocol.bean

/**
 * The result codes that a host app sees.
 */
enum class TapPaymentResponseCode {
    ERROR,
    SERVICE_UNAVAILABLE,
    NETWORK_ERROR,
    NOT_LOGIN,
    RATE_LIMIT_EXCEEDED,
    ITEM_UNAVAILABLE,
    ITEM_ALREADY_OWNED,
    BILLING_UNAVAILABLE,
    FEATURE_NOT_SUPPORTED,
    PAYMENT_ALREADY_PAID,
    USER_CANCELED,
    ILLEGAL_ARGUMENT,
}
