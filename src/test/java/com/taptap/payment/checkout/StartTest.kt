/*
 * Checks the README flow and the login helpers. Opening a checkout lists the payment methods, and
 * leaving it without paying gives the host a single Cancel. The login helpers report no account
 * until login succeeds, then expose the openid from the account JSON passed to the callback.
 */
package com.taptap.payment.checkout

import android.app.Activity
import com.taptap.payment.SdkTest
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.page.checkout.CheckOutPage
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : SdkTest() {

    @Test
    fun readmeExampleOpensCheckOutPageAndHostGetsTheResult() {
        val checkout = openCheckout("order-starter-pack")
        val page = checkout.page() as CheckOutPage
        // The order offers exactly three payment methods once loading completes.
        waitUntil { page.paymentMethodAdapter.dataList.size == 3 }

        // Finishing the activity and running it down to destroy, with no payment made, is what
        // yields Cancel.
        checkout.get().finish()
        checkout.pause().stop().destroy()
        assertTrue(results.single() is CheckoutResult.Cancel)
    }

    @Test
    fun loginUtilsFollowTheSignIn() {
        // Before any login, the open id is the empty string rather than null.
        assertFalse(TapPaymentLoginUtils.hasLogin())
        assertEquals("", TapPaymentLoginUtils.getOpenId())

        var account = ""
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapPaymentLoginUtils.login(activity, object : TapTapCallback<String> {
            override fun onSuccess(result: String) {
                account = result
            }
        })

        assertTrue(TapPaymentLoginUtils.hasLogin())
        // The callback's result is a JSON string whose openid field is what getOpenId returns
        // afterwards.
        assertEquals(JSONObject(account).getString("openid"), TapPaymentLoginUtils.getOpenId())
    }
}
