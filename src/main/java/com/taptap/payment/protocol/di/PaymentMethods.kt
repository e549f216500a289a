/*
 * Enumerates the five payment methods as plain constants with no data.
 */
package com.taptap.payment.protocol.di

enum class PaymentMethods {
    ALIPAY_PLUS,
    ALIPAY_CN,
    BRAIN_TREE,
    STRIPE,
    WECHAT;
}
