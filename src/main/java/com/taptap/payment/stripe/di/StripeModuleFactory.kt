/*
 * Builds the Koin module that registers the Stripe payment implementation, its capacity object and
 * its error converter as singletons.
 */
package com.taptap.payment.stripe.di

import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.di.PaymentErrorConvertNames
import com.taptap.payment.protocol.di.PaymentMethods
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.stripe.StripePayment
import com.taptap.payment.stripe.capacity.StripeCapacity
import com.taptap.payment.stripe.convert.StripeErrorConvert
import com.taptap.sdk.initializer.api.ModuleFactory
import org.koin.core.qualifier.named
import org.koin.dsl.module

class StripeModuleFactory : ModuleFactory {
    override fun create() = module {
        // The payment and the converter are registered under names, so lookups must use the
        // matching qualifier. The capacity object is registered by its type alone.
        single<IPayment>(named(PaymentMethods.STRIPE)) { StripePayment() }
        single<IStripeCapacity> { StripeCapacity() }
        single<IPaymentErrorConvert>(named(PaymentErrorConvertNames.STRIPE_ERROR_CONVERT)) {
            StripeErrorConvert()
        }
    }
}
