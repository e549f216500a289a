package com.taptap.payment.protocol.track

/**
 * Times of one payment: when its page opened, when the provider returned, and how it ended.
 */
interface ITapPayTechTrack {
    fun setPaymentDurationOpenUrlTime()

    fun setPaymentDurationReturnUrlTime()

    fun setPaymentDurationEndType(endType: String, message: String)
}
