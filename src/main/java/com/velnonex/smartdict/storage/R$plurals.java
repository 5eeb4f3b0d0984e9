/*
 * Declares an empty final class; no fields, constructors or methods.
 */
package com.velnonex.smartdict.storage;

public final class R$plurals {
}
