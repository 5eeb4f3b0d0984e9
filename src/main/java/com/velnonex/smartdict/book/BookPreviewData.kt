/*
 * Declares an empty singleton object with no members.
 */
package com.velnonex.smartdict.book

object BookPreviewData
