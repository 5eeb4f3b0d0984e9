/*
 * Exposes one read-only string of extra debug details.
 */
package com.velnonex.smartdict.profile

interface IDebugExtrasProvider {
    val debugExtras: String
}
