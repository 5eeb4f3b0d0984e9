/*
 * Declares an empty final class with no members to initialize.
 */
package com.velnonex.smartdict.storage;

public final class R$layout {
}
