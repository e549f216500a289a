/*
 * Wraps the Koin-injected LoginService to read the current account's openid, check login state and
 * start a basic_info login.
 */
package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.api.LoginService
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

object TapPaymentLoginUtils {
    const val OPEN_ID_PARAMS_KEY = "openid"

    /**
     * Resolved lazily from the global Koin context on first access, so Koin must be started before
     * any method here runs.
     */
    private val loginService by KoinJavaComponent.inject<LoginService>(LoginService::class.java)

    fun getOpenId(): String {
        loginService.getAccount()?.let {
            try {
                // The account string is parsed as JSON; optString returns an empty string when the
                // openid key is absent.
                return JSONObject(it).optString(OPEN_ID_PARAMS_KEY)
            } catch (e: Exception) {
                // A malformed account string is reported and falls through to the empty result
                // below.
                report(e)
            }
        }
        return ""
    }

    fun hasLogin(): Boolean {
        val account = loginService.getAccount()
        // A blank account string counts as logged out, the same as null.
        return account != null && account.isNotBlank()
    }

    fun login(activity: Activity, loginCallback: TapTapCallback<String>) {
        // Requests only the basic_info scope and skips the confirmation step; the outcome is
        // delivered through loginCallback.
        loginService.loginWithScope(
            activity = activity,
            scopes = arrayOf("basic_info"),
            isRequireConfirmation = false,
            callback = loginCallback
        )
    }
}
