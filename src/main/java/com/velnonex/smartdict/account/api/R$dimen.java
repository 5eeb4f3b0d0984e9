/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.velnonex.smartdict.account.api;

public final class R$dimen {}
