package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.PronunciationAudioCache

/**
 * 读取已缓存的发音文件路径。
 */
internal fun cachedAudioPath(url: String): String? = PronunciationAudioCache.getCachedPath(url)
