package com.taptap.payment.protocol

import android.content.Context

/**
 * What the SDK's init hands the payment core: the application context, the payment server's
 * address and the region.
 */
interface ITapSDKManager {
    val context: Context?
    val serverUrl: String
    val region: Int

    fun getPackageName(): String?
}
