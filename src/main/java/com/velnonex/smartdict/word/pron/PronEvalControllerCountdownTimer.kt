/*
 * Counts down five seconds for a PronEvalController, writing the remaining seconds to its time
 * button and ending the recording when time runs out.
 */
package com.velnonex.smartdict.word.pron

import android.os.CountDownTimer
import com.velnonex.smartdict.R
import com.velnonex.smartdict.word.ise.IseEngine

/** 倒计时器。 */
internal class PronEvalControllerCountdownTimer(
    private val controller: PronEvalController
) : CountDownTimer(5000, 1000) {
    override fun onFinish() {
        controller.btnTime.text = controller.activity.getString(R.string.pron_eval_btn_time, 0)
        // The recording is finished and the engine stopped only while still recording; otherwise
        // the label simply resets to 0.
        if (controller.state == PronEvalController.State.RECORDING) {
            controller.finishRecording()
            IseEngine.stopEvaluation()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        val sec = (millisUntilFinished / 1000).toInt()
        controller.btnTime.text = controller.activity.getString(R.string.pron_eval_btn_time, sec)
    }
}
