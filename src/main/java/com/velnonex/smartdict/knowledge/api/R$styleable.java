/*
 * Empty final class in this package, with no fields or methods.
 */
package com.velnonex.smartdict.knowledge.api;

public final class R$styleable {}
