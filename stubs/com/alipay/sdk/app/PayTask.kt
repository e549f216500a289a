// Stand-in for the Alipay SDK's H5 pay interceptor (billing SDK, not rebuilt). It takes the
// Alipay app links that a cashier page opens and, with no Alipay app to pay in, answers unpaid
// (result code 4000) on the main thread; any other url is not taken.
package com.alipay.sdk.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.util.H5PayResultModel

interface H5PayCallback {
    fun onPayResult(result: H5PayResultModel?)
}

class PayTask(activity: Activity) {

    fun payInterceptorWithUrl(url: String, isShowPayLoading: Boolean, callback: H5PayCallback): Boolean {
        if (!url.startsWith("alipays://") && !url.startsWith("alipay://")) return false
        val resultCode = answer(url)
        Handler(Looper.getMainLooper()).post { callback.onPayResult(H5PayResultModel(resultCode)) }
        return true
    }

    companion object {
        /**
         * The result code for a taken link: unpaid. Only tests replace it.
         */
        var answer: (url: String) -> String = { "4000" }
    }
}
