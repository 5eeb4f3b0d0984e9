/*
 * Server response envelope; isSuccess holds only when code is 0.
 */
package com.velnonex.smartdict.network

data class ApiResponse<T>(
    val code: Int = -1,
    val msg: String? = null,
    val data: T? = null
) {
    val isSuccess: Boolean get() = code == 0
}
