/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.storage;

public final class R$color {
}
