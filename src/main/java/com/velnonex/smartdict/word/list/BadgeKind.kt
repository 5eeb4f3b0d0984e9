/*
 * Lists the badge categories a word list row can display.
 */
package com.velnonex.smartdict.word.list

enum class BadgeKind { MASTERED, MULTI, ONCE, FAVORITE, WRONG, NEW }
