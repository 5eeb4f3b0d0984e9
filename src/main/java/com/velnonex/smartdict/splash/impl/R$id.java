/*
 * Declares an empty final class; no fields, constructors or methods.
 */
package com.velnonex.smartdict.splash.impl;

public final class R$id {
}
