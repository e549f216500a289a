// Stand-in for the Alipay SDK's H5 pay result (billing SDK, not rebuilt).
package com.alipay.sdk.util

class H5PayResultModel(val resultCode: String?)
