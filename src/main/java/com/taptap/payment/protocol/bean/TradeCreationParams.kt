package com.taptap.payment.protocol.bean

/**
 * What a provider adds to the trade that the server creates: its device data and the URL that its
 * payment page returns to.
 */
data class TradeCreationParams(val device: String?, val resultUrl: String?)
