/*
 * Keeps the timing of one payment in memory and logs each step. Opening the page restarts the
 * record, so the logged return time is measured from the latest open.
 */
package com.taptap.payment.protocol.track

import android.os.SystemClock
import android.util.Log

class TapPayTechTrackImpl : ITapPayTechTrack {
    private var openUrlTime = 0L
    private var returnUrlTime = 0L
    private var endType: String? = null

    override fun setPaymentDurationOpenUrlTime() {
        openUrlTime = SystemClock.elapsedRealtime()
        returnUrlTime = 0L
        endType = null
        Log.i(TAG, "payment url opened")
    }

    override fun setPaymentDurationReturnUrlTime() {
        returnUrlTime = SystemClock.elapsedRealtime()
        // If open was never called, openUrlTime is 0 and the logged figure is the whole time since
        // boot.
        Log.i(TAG, "payment returned after ${returnUrlTime - openUrlTime} ms")
    }

    override fun setPaymentDurationEndType(endType: String, message: String) {
        this.endType = endType
        Log.i(TAG, "payment ended: $endType $message")
    }

    private companion object {
        const val TAG = "TapPayTechTrack"
    }
}
