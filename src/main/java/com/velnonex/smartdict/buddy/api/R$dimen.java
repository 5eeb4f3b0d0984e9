/*
 * Declares no fields or members, so nothing here can be referenced.
 */
package com.velnonex.smartdict.buddy.api;

public final class R$dimen {
}
