/*
 * An exception that carries an ErrorCode next to its message.
 */
package com.taptap.payment.protocol.error

class PaymentException(val code: ErrorCode, message: String?) : Exception(message)
