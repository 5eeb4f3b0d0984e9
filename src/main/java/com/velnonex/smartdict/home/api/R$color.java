/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.home.api;

public final class R$color {}
