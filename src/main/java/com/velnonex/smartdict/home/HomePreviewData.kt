/*
 * Declares an empty singleton with no members.
 */
package com.velnonex.smartdict.home

object HomePreviewData
