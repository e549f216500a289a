// Stand-in for the TapSDK kit's language setting: the SDK here speaks the system's language, so
// the context is handed on as it is.
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context

object TapLocalizeUtil {
    fun wrapperContext(context: Context): Context = context
}
