/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.home.impl;

public final class R$plurals {}
