/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.buddy.impl;

public final class R$bool {}
