/*
 * Declares no members; code cannot read any value from it.
 */
package com.velnonex.smartdict.browser.api;

public final class R$attr {
}
