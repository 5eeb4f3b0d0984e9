/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.profile.api;

public final class R$dimen {
}
