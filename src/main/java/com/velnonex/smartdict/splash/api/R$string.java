/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package com.velnonex.smartdict.splash.api;

public final class R$string {
}
