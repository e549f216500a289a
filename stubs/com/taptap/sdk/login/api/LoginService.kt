// Stand-in for the TapSDK sign-in service: the account is kept in memory, and a login signs in at
// once as a new local account with its own openid.
package com.taptap.sdk.login.api

import android.app.Activity
import com.taptap.sdk.initializer.api.ModuleFactory
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import java.util.UUID
import org.json.JSONObject
import org.koin.dsl.module

interface LoginService {
    /**
     * The signed-in account as JSON, or null when logged out.
     */
    fun getAccount(): String?

    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        isRequireConfirmation: Boolean,
        callback: TapTapCallback<String>
    )
}

class LocalLoginService : LoginService {
    private var account: String? = null

    override fun getAccount(): String? = account

    override fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        isRequireConfirmation: Boolean,
        callback: TapTapCallback<String>
    ) {
        val signedIn = JSONObject()
            .put("openid", UUID.randomUUID().toString())
            .put("scopes", scopes.joinToString(","))
            .toString()
        account = signedIn
        callback.onSuccess(signedIn)
    }
}

class LoginModuleFactory : ModuleFactory {
    override fun create() = module {
        single<LoginService> { LocalLoginService() }
    }
}
