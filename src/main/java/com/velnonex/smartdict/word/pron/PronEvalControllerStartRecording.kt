/*
 * Begins a recording round: takes a round number and audio path from the repository, stores them,
 * enters RECORDING, starts the panel, animations and countdown, then starts the engine writing to
 * that path.
 */
package com.velnonex.smartdict.word.pron

import com.velnonex.smartdict.word.ise.IseEngine

/** 启动录音流程：分配 round、启动引擎和 UI。 */
internal suspend fun PronEvalController.startRecording(word: String) {
    val (round, path) = PronEvalRepository.nextAudioPath(word, activity)
    currentRound = round
    currentAudioPath = path
    state = PronEvalController.State.RECORDING
    showPanel(recordingPanel)
    startWaveAnimation()
    startMicPulse()
    startCountdown()
    updateButtons()
    IseEngine.startEvaluation(activity, word, path, engineListener)
}
