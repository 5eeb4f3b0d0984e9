/*
 * An empty class with no fields, so no value can be read.
 */
package com.velnonex.smartdict.browser.impl;

public final class R$bool {
}
