// Stand-in for the Stripe SDK's exceptions (billing SDK, not rebuilt): the failure kinds that a
// confirmation can report.
package com.stripe.android.core.exception

open class StripeException(message: String?) : Exception(message)

class APIException(message: String?) : StripeException(message)

class APIConnectionException(message: String?) : StripeException(message)

class RateLimitException(message: String?) : StripeException(message)
