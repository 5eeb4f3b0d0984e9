/*
 * Empty final class in this package, with no fields or methods.
 */
package com.velnonex.smartdict.network;

public final class R$bool {}
