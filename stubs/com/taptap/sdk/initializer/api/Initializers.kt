// Stand-in for the TapSDK's init bootstrap (the host SDK that loads the payment modules): starts
// Koin with the modules of the given factories, then runs every registered initializer.
package com.taptap.sdk.initializer.api

import android.content.Context
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.java.KoinJavaComponent

interface ModuleFactory {
    fun create(): Module
}

/**
 * What the host hands the SDK at init: its region and the payment server's address.
 */
data class InitOptions(val region: Int, val serverUrl: String)

interface ModuleInitializer {
    fun init(context: Context, options: InitOptions)
}

object Initializers {
    const val PAYMENT_CORE = "payment_core"

    fun init(context: Context, options: InitOptions, factories: List<ModuleFactory>) {
        startKoin { modules(factories.map { it.create() }) }
        KoinJavaComponent.getKoin().getAll<ModuleInitializer>().forEach {
            it.init(context.applicationContext, options)
        }
    }
}
