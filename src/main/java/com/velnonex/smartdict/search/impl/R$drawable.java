/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.search.impl;

public final class R$drawable {
}
