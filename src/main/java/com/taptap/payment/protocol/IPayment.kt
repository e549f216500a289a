package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams

/**
 * One payment provider: the pay page finds it by [getProvider], hands it the activity, asks it for
 * the trade parameters and then lets it pay the transaction that the server created.
 */
interface IPayment {
    fun getProvider(): String

    fun register(activity: Activity)

    /**
     * Called before each payment; providers reset the result of the previous one here.
     */
    fun preparePayment() {}

    suspend fun getTradeCreationParams(): TradeCreationParams

    suspend fun processPayment(
        transaction: TapTapTransaction,
        processInfo: ProcessPaymentParamsBean
    ): Result<TapTapTransaction>
}
