/*
 * Maps numeric payment error codes to enum constants and folds them into the coarser
 * TapPaymentResponseCode set. Callers turn a raw code into an ErrorCode with fromInt, then call
 * to() for the public response code. Small codes from 1 to 8 and server codes of 100000 and above
 * share one lookup space, so each number must stay unique across both ranges.
 */
package com.taptap.payment.protocol.error

import com.taptap.payment.protocol.bean.TapPaymentResponseCode

/**
 * code is the raw number matched by fromInt; it is private, so outside code can reach it only
 * through that lookup.
 */
enum class ErrorCode(private val code: Int) {
    /**
     * UNKNOWN carries 100000, so fromInt(100000) returns UNKNOWN rather than null.
     */
    UNKNOWN(100000),

    /**
     * 时间不同步
     */
    TIME_NOT_SYNC(1),

    /**
     * no account
     */
    NOT_LOGIN(2),

    /**
     * 支付取消
     */
    PAYMENT_CANCEL(3),

    /**
     * 网络错误
     */
    NETWORK_ERROR(4),

    /**
     * 不支持的支付方式
     */
    NOT_SUPPORT_PAYMENT(5),

    /**
     * 支付参数错误
     */
    PAYMENT_PARAMS_ERROR(6),

    /**
     * 支付二次确认时，参数错误
     */
    PAYMENT_DOUBLE_CONFIRM_ERROR(7),

    /**
     * 未安装微信
     */
    PAYMENT_WECHAT_NOT_INSTALLED(8),

    /**
     * 系统错误
     */
    INTERNAL_SERVER_ERROR(100023),

    /**
     * sandbox not support
     */
    SANDBOX_NOT_SUPPORT(100025),

    /**
     * not found
     */
    ITEM_NOT_FOUND(100001),

    /**
     * 信息已更新
     */
    ITEM_INFO_CHANGE(100017),

    /**
     * 重复购买一次性商品
     */
    REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(100002),

    /**
     * 请求过于频繁
     */
    PAYMENT_TOO_MANY_REQUEST(100003),

    /**
     * 订单不存在
     */
    ORDER_NOT_FOUND(100004),

    /**
     * 创建订单失败
     */
    ORDER_CREATE_FAILED(100005),

    /**
     * 订单超时
     */
    ORDER_TIMEOUT(100008),

    /**
     * 订单验证失败
     */
    ORDER_VERIFY_ERROR(100018),

    /**
     * 地区不可修改
     */
    REGION_NOT_EDITABLE(100007),

    /**
     * 超过限流策略
     */
    RATE_LIMIT_EXCEEDED(100029),

    /**
     * 存在未完成的购买
     */
    PRODUCT_HAS_UNFINISHED_PURCHASE(100030),

    /**
     * 支付失败
     */
    PAYMENT_FAILED(100021),

    /**
     * 账单地址跟支付方式地址不符
     */
    PAYMENT_INVALID_REGION(100020),

    /**
     * 未找到 returnUrl 参数，无法前往支付
     */
    PAYMENT_RETURN_URL_NOT_FOUND(100028),

    /**
     * 支付已完成
     */
    PAYMENT_ALREADY_PAID(100006),

    /**
     * 订单未经用户批准，无法支付
     */
    ORDER_NOT_APPROVED(100024),

    /**
     * 当前支付方式不支持您使用的货币或国家
     */
    PAYMENT_CURRENCY_CODE_NOT_SUPPORT(100026);

    /**
     * Several errors share one target: RATE_LIMIT_EXCEEDED (100029) and PAYMENT_TOO_MANY_REQUEST
     * (100003) both yield RATE_LIMIT_EXCEEDED. Any constant not listed, such as UNKNOWN or
     * TIME_NOT_SYNC, falls through to ERROR.
     */
    fun to(): TapPaymentResponseCode {
        return when (this) {
            INTERNAL_SERVER_ERROR -> TapPaymentResponseCode.SERVICE_UNAVAILABLE
            NETWORK_ERROR -> TapPaymentResponseCode.NETWORK_ERROR
            NOT_LOGIN -> TapPaymentResponseCode.NOT_LOGIN
            RATE_LIMIT_EXCEEDED, PAYMENT_TOO_MANY_REQUEST -> TapPaymentResponseCode.RATE_LIMIT_EXCEEDED
            ITEM_NOT_FOUND -> TapPaymentResponseCode.ITEM_UNAVAILABLE
            REPEAT_PURCHASE_NON_CONSUMABLE_GOODS, PRODUCT_HAS_UNFINISHED_PURCHASE -> TapPaymentResponseCode.ITEM_ALREADY_OWNED
            // All order lifecycle failures collapse into BILLING_UNAVAILABLE, so callers cannot
            // tell a timeout from a verify failure after this step.
            ORDER_NOT_FOUND, ORDER_CREATE_FAILED, ORDER_TIMEOUT, ORDER_VERIFY_ERROR -> TapPaymentResponseCode.BILLING_UNAVAILABLE
            NOT_SUPPORT_PAYMENT -> TapPaymentResponseCode.FEATURE_NOT_SUPPORTED
            PAYMENT_ALREADY_PAID -> TapPaymentResponseCode.PAYMENT_ALREADY_PAID
            // A failed double confirmation is reported as a user cancel, not as an error.
            PAYMENT_CANCEL, PAYMENT_DOUBLE_CONFIRM_ERROR -> TapPaymentResponseCode.USER_CANCELED
            else -> TapPaymentResponseCode.ERROR
        }
    }

    companion object {
        /**
         * Scans every constant in order and returns the one whose code matches, or null for an
         * unlisted value; fromInt(100022) gives null. The codes are distinct, so at most one
         * constant can match.
         */
        fun fromInt(code: Int): ErrorCode? {
            return ErrorCode.values().find { it.code == code }
        }
    }

}
