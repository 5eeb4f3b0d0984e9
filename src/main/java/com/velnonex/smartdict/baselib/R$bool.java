/*
 * Declares a final class with an empty body and no members.
 */
package com.velnonex.smartdict.baselib;

public final class R$bool {}
