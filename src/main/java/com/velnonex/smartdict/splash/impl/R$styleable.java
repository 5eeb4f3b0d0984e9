/*
 * Declares an empty final class with no members to initialize.
 */
package com.velnonex.smartdict.splash.impl;

public final class R$styleable {
}
