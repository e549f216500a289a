/*
 * Gives Koin one shared AlipayCNPayment as the IPayment registered under the
 * PaymentMethods.ALIPAY_CN name, so lookups by that qualifier get this payment method.
 */
package com.taptap.payment.alipaycn.di

import com.taptap.payment.alipaycn.AlipayCNPayment
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.sdk.initializer.api.ModuleFactory
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

class AlipayCNModuleFactory: ModuleFactory {

    override fun create(): Module {
        return module {
            single<IPayment>(named(PaymentMethods.ALIPAY_CN)) { AlipayCNPayment() }
        }
    }
}
