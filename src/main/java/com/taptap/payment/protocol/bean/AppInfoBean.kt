package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class AppInfoBean(
    var id: Long? = null,
    var title: String? = null,
    @SerialName("title_labels")
    var titleLabels: List<String>? = null,
    var icon: ImageBean = ImageBean(),
)
