// Stand-in for the TapSDK kit's callback type.
package com.taptap.sdk.kit.internal.callback

interface TapTapCallback<T> {
    fun onSuccess(result: T)
}
