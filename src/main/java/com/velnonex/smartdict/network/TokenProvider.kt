/*
 * Declares one call that returns a token as a plain string.
 */
package com.velnonex.smartdict.network

interface TokenProvider {
    fun getToken(): String
}
