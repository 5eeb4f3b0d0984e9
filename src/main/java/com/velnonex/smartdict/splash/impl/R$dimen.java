/*
 * Declares an empty final class; it holds no fields or methods.
 */
package com.velnonex.smartdict.splash.impl;

public final class R$dimen {
}
