package com.taptap.payment.protocol.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 国家信息
 * 只有 editable == true 才能进行编辑
 */
@Serializable
data class RegionBean(
    var id: String? = null,
    var name: String? = null,
    var icon: String? = null,
    @SerialName("editable") var regionEditable: Boolean = false,
)
