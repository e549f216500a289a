// Stand-in for the TapSDK kit's dimension helper: dp to px with the display's density.
package com.taptap.sdk.kit.internal.utils

import android.content.res.Resources

val Int.dip: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
