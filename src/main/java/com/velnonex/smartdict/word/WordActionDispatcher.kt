/*
 * Packs four single-argument callbacks into one function object and picks one by mode. Mode 0
 * loads a file into a MediaPlayer through WordAudioPlayer. Mode 1 binds advanced content to a
 * card's TextView. Mode 2 applies a study record. Any other mode plays an audio path once per
 * shared flag. first and second are cast differently in each mode, so they must match the mode
 * they were built with.
 */
package com.velnonex.smartdict.word

import android.media.MediaPlayer
import android.widget.TextView
import com.velnonex.smartdict.network.model.StudyRecordActionDto
import com.velnonex.smartdict.network.model.WordAdvancedDto
import kotlin.jvm.internal.Ref
import java.io.File

/** 单词播放与上报相关单参 lambda。 */
class WordActionDispatcher(
    private val first: Any?,
    private val mode: Int,
    private val second: Any?,
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> (second as WordAudioPlayer).loadFromFile(first as File, arg as MediaPlayer)
            1 -> WordCardFragment.bindAdvancedContent(first as TextView, second as WordCardFragment, arg as WordAdvancedDto?)
            2 -> {
                val activity = first as WordLearnActivity
                val word = second as WordView
                val dto = arg as StudyRecordActionDto
                // runOnUiThread runs the update immediately when already on the main thread and
                // posts it otherwise, so this callback may be invoked from any thread.
                activity.runOnUiThread { activity.applyStudyRecord(word.wordId, dto) }
            }
            else -> {
                val ref = first as Ref.BooleanRef
                val activity = second as WordLearnActivity
                val path = arg as String
                // The flag is set before playback is posted, so later calls sharing this ref skip
                // it; two paths delivered back to back play only the first.
                if (!ref.element) {
                    ref.element = true
                    activity.runOnUiThread { activity.audio.playFile(path) }
                }
            }
        }
    }
}
