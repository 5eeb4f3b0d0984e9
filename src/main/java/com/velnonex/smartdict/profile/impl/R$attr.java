/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnonex.smartdict.profile.impl;

public final class R$attr {
}
