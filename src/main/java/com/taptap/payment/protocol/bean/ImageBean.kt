/*
 * An image URL that travels in Android parcels and decodes from JSON.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ImageBean(var url: String? = null) : Parcelable
