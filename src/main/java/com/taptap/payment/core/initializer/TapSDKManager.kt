/*
 * Holds the values that TapPaymentCoreInitializer sets at SDK init; before then, context is null
 * and getPackageName returns null.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager

class TapSDKManager : ITapSDKManager {
    override var context: Context? = null
    override var serverUrl: String = ""
    override var region: Int = 0

    override fun getPackageName(): String? = context?.packageName
}
