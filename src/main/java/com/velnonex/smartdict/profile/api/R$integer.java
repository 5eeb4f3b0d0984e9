/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package com.velnonex.smartdict.profile.api;

public final class R$integer {
}
