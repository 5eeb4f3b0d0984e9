/*
 * Casts the single argument to MediaPlayer and sets the stored string as its data source; any
 * other argument type throws.
 */
package com.velnonex.smartdict.word

import android.media.MediaPlayer

/** 为 MediaPlayer 设置数据源。 */
class MediaSourceLoader(
    private val dataSource: String,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(mediaPlayer: Any?) {
        val mp = mediaPlayer as MediaPlayer
        when (mode) {
            0 -> mp.setDataSource(dataSource)
            else -> mp.setDataSource(dataSource)
        }
    }
}
