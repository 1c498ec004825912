/*
 * Generic outcome holder; success needs no error and a non-null value.
 */
package com.ixvolix.cargo.core

data class ApiResult<T>(
    val value: T? = null,
    val error: String? = null,
    val status: Int = 200
) {
    val isSuccess: Boolean get() = error == null && value != null
}
