/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.search.api;

public final class R$style {
}
