/*
 * Screen height in pixels, and dp converted at system density: 8 dp at density 2.0 gives 16 px.
 */
package com.taptap.payment.checkout.utils

import android.content.Context
import android.content.res.Resources

object DensityUtils {
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
