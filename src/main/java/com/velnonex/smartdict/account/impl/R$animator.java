/*
 * Declares an empty final class; it holds no fields or methods at all.
 */
package com.velnonex.smartdict.account.impl;

public final class R$animator {}
