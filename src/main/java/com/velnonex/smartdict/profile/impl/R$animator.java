/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package com.velnonex.smartdict.profile.impl;

public final class R$animator {
}
