/*
 * User record whose id is read from and written to the JSON key "ID".
 */
package com.velnonex.smartdict.network.model

import com.google.gson.annotations.SerializedName

data class SysUserDto(
    @SerializedName("ID")
    val id: Int = 0,
    val nickName: String = "",
    val username: String = "",
)
