package com.taptap.payment.core.initializer

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.initializer.api.InitOptions
import com.taptap.sdk.initializer.api.ModuleInitializer
import org.koin.java.KoinJavaComponent

/**
 * On SDK init, hands the context, the payment server's address and the region to the SDK manager.
 */
class TapPaymentCoreInitializer : ModuleInitializer {
    override fun init(context: Context, options: InitOptions) {
        (KoinJavaComponent.get<ITapSDKManager>(ITapSDKManager::class.java) as TapSDKManager).apply {
            this.context = context
            serverUrl = options.serverUrl
            region = options.region
        }
    }
}
