/*
 * Supplies a Koin module for the payment protocol that binds ITapPayTechTrack to one shared
 * TapPayTechTrackImpl, created lazily on first request.
 */
package com.taptap.payment.protocol.di

import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.protocol.track.TapPayTechTrackImpl
import com.taptap.sdk.initializer.api.ModuleFactory
import org.koin.core.module.Module
import org.koin.dsl.module

class PaymentBaseModuleFactory(): ModuleFactory {
    override fun create(): Module = module {
        single<ITapPayTechTrack> { TapPayTechTrackImpl() }
    }
}
