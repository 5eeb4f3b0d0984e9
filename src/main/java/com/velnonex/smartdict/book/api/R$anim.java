/*
 * Declares a public final class with no members beyond the implicit constructor.
 */
package com.velnonex.smartdict.book.api;

public final class R$anim {}
