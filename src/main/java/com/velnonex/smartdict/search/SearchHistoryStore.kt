/*
 * Keeps recent search words in the activity's private SharedPreferences as one newline-joined
 * string. addHistory reads the current list through loadHistory, drops any case-insensitive
 * duplicate of the new word, puts the word first, trims the list to MAX and writes it back.
 */
package com.velnonex.smartdict.search

import android.content.Context

object SearchHistoryStore {
    private const val PREF = "smartdict_search"

    private const val KEY = "search_history"

    private const val MAX = 10

    fun loadHistory(activity: SearchActivity): List<String> {
        val p = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = p.getString(KEY, "") ?: ""
        // Padded or blank lines are trimmed away, so stray newlines never become entries.
        if (raw.isEmpty()) return emptyList()
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** 记录一次搜索，去重并置顶，最多 [MAX] 条 */
    fun addHistory(activity: SearchActivity, word: String) {
        val w = word.trim()
        if (w.isEmpty()) {
            loadHistory(activity)
            return
        }
        val cur = loadHistory(activity).filterNot { it.equals(w, ignoreCase = true) }.toMutableList()
        cur.add(0, w)
        // For example, with 10 words stored and a new word added, the oldest word (the last one)
        // is dropped, which leaves 10.
        while (cur.size > MAX) cur.removeAt(cur.size - 1)
        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, cur.joinToString("\n"))
            .apply()
    }
}
