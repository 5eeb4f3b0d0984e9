package com.velnonex.smartdict.word

import com.velnonex.smartdict.network.PronunciationAudioCache

/**
 * 等待 PronunciationAudioCache 给出可播放的本地路径。
 */
internal suspend fun WordLearnActivity.offlineAudioPath(url: String): String? =
    PronunciationAudioCache.awaitPlayablePath(url)
