/*
 * Holds an app's id, title, title labels and icon, serializable with kotlinx.serialization and
 * passable between Android components as a Parcelable.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class AppInfoBean(
    var id: Long? = null,
    var title: String? = null,
    @SerialName("title_labels")
    var titleLabels: List<String>? = null,
    var icon: ImageBean = ImageBean(),
) : Parcelable
