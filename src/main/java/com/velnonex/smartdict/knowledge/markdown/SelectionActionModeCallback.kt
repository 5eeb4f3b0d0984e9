/*
 * Adds a search item to a TextView's text-selection action menu, plus a translate item only when
 * SelectionActions supplies onTranslate, and forwards the selected text to those callbacks.
 * onCreateActionMode adds the items once. onPrepareActionMode shows translate only for phrase-like
 * selections. onActionItemClicked reads the current selection through getSelectedText, calls the
 * matching callback for non-blank text and closes the mode.
 */
package com.velnonex.smartdict.knowledge.markdown

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

/**
 * [ActionMode.Callback]：向系统选区菜单追加“搜索/翻译”项，菜单行为由 [SelectionActions] 驱动。
 */
internal class SelectionActionModeCallback(
    private val tv: TextView,
    private val actions: SelectionActions
) : ActionMode.Callback {

    /**
     * Negative offsets are clamped to 0, and any range where end is not greater than start gives
     * an empty string. For example, no selection (-1, -1) becomes (0, 0) and returns "".
     */
    fun getSelectedText(): String {
        var s = tv.selectionStart
        var e = tv.selectionEnd
        if (s < 0) s = 0
        if (e < 0) e = 0
        if (e <= s) return ""
        return tv.text.subSequence(s, e).toString()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, ID_SEARCH, 1, "搜索")
        if (actions.onTranslate != null) {
            menu.add(0, ID_TRANSLATE, 2, "翻译")
        }
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // findItem returns null when the translate item was never added because onTranslate was
        // null at create time.
        val translate = menu.findItem(ID_TRANSLATE)
        if (translate != null) {
            // 翻译入口只对短语显示：trim 后非空，且至少两个词或至少两个汉字
            translate.isVisible = actions.onTranslate != null && run {
                val s = getSelectedText().trim()
                if (s.isEmpty()) return@run false
                // 按空白拆词，至少两个词即显示入口
                val tokens = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
                if (tokens.size >= 2) return@run true
                // 某些情况下 split 会把一段长文当成 1 个 token；再用“CJK 覆盖面”兜底显示入口
                var cjk = 0
                for (ch in s) {
                    // runCatching turns any exception from the script lookup into a non-Han
                    // character, so the check never fails the menu preparation.
                    val isCjk = runCatching {
                        Character.UnicodeScript.of(ch.code) == Character.UnicodeScript.HAN
                    }.getOrElse { false }
                    if (isCjk) cjk++
                }
                // For example, "你好" has one token but two Han characters, so the entry is shown;
                // "hello" has one token and no Han characters, so it is hidden.
                cjk >= 2
            }
        }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val text = getSelectedText()
        when (item.itemId) {
            ID_SEARCH -> {
                if (text.isNotBlank()) {
                    actions.onSearch.invoke(text)
                }
                // The mode is closed even when the text is blank, so the callback is skipped but
                // the menu still goes away.
                mode.finish()
                return true
            }
            ID_TRANSLATE -> {
                if (text.isNotBlank()) {
                    actions.onTranslate?.invoke(text)
                }
                mode.finish()
                return true
            }
        }
        // Returning false for other ids lets the system handle its own items, such as copy.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) = Unit

    private companion object {
        const val ID_TRANSLATE = 4098
        const val ID_SEARCH = 4097
    }
}
