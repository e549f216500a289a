// Stand-in for the Stripe SDK's card failure (billing SDK, not rebuilt).
package com.stripe.android.exception

import com.stripe.android.core.exception.StripeException

class CardException(
    message: String?,
    val code: String?,
    val declineCode: String?,
) : StripeException(message)
