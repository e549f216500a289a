/*
 * Supplies a Koin module for the payment core that registers one shared network request
 * implementation, one SDK manager and the payment core initializer.
 */
package com.taptap.payment.core.di

import com.taptap.payment.core.initializer.TapPaymentCoreInitializer
import com.taptap.payment.core.initializer.TapSDKManager
import com.taptap.payment.core.net.impl.IPayNetReqDefaultImpl
import com.taptap.payment.protocol.INetReq
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleFactory
import com.taptap.sdk.initializer.api.ModuleInitializer
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.core.qualifier.named

class PaymentCoreModuleFactory : ModuleFactory {

    override fun create(): Module = module {
        single<INetReq> { IPayNetReqDefaultImpl() } // 单例 - 网络库
        single<ITapSDKManager> { TapSDKManager() } // 单例 - SdkManager
        // The named qualifier keeps this ModuleInitializer apart from other initializer bindings,
        // so it can only be resolved with the same Initializers.PAYMENT_CORE name.
        single<ModuleInitializer>(named(Initializers.PAYMENT_CORE)) { TapPaymentCoreInitializer() }
    }
}
