/*
 * Declares only an empty singleton object, with no members.
 */
package com.velnonex.smartdict.baselib.util

object NetworkConnectivity
