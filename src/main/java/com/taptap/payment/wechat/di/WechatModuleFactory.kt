/*
 * Builds a Koin module that registers the WeChat implementation of IPayment under the WECHAT
 * qualifier, so code can get it by that name.
 */
package com.taptap.payment.wechat.di

import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.payment.wechat.WechatPayment
import com.taptap.sdk.initializer.api.ModuleFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class WechatModuleFactory : ModuleFactory {
    override fun create(): Module = module {
        // 以 PaymentMethods.WECHAT 命名注册 IPayment 单例
        single<IPayment>(named(PaymentMethods.WECHAT)) {
            // Koin's single builds this instance once, on first lookup, and returns the same
            // object afterwards.
            WechatPayment()
        }
    }
}
