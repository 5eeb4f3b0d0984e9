/*
 * Declares an empty final class; it holds no fields or methods.
 */
package com.velnonex.smartdict.storage;

public final class R$dimen {
}
