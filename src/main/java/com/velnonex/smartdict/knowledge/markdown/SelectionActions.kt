package com.velnonex.smartdict.knowledge.markdown

/**
 * 长按文本后触发“翻译/搜索”的选区行为回调。
 */
class SelectionActions(
    val onSearch: (String) -> Unit,
    val onTranslate: ((String) -> Unit)?
)
