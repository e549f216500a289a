/*
 * Builds a Koin module that binds the payment IAP initializer as a ModuleInitializer.
 */
package com.taptap.payment.iap.di

import com.taptap.payment.iap.initializers.TapIAPInitializers
import com.taptap.sdk.initializer.api.Initializers
import com.taptap.sdk.initializer.api.ModuleFactory
import com.taptap.sdk.initializer.api.ModuleInitializer
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class PaymentIAPModuleFactory : ModuleFactory {
    override fun create(): Module {
        return module {
            // The named qualifier keeps this binding apart from other ModuleInitializer bindings;
            // single creates one instance on first request and reuses it.
            single<ModuleInitializer>(named(Initializers.PAYMENT_IAP)) {
                TapIAPInitializers()
            }
        }
    }
}
