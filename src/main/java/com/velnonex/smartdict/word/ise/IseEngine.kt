/*
 * Wraps the speech evaluation SDK to score one spoken word. startEvaluation initialises the SDK
 * once under a lock, then creates and configures a fresh evaluator and starts recording. The SDK
 * listener then forwards either a parsed PronEvalResult or an error message to the caller's
 * Listener. The latest evaluator sits in a volatile field, so stopEvaluation and cancelEvaluation
 * act on the instance from the most recent start. Before any start, both do nothing.
 */
package com.velnonex.smartdict.word.ise

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.iflytek.cloud.EvaluatorListener
import com.iflytek.cloud.EvaluatorResult
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechEvaluator
import com.iflytek.cloud.SpeechUtility
import com.velnonex.smartdict.baselib.util.ClientContext

/**
 * 讯飞语音评测引擎封装（单词朗读评测）。
 *
 * SDK 只初始化一次；[evaluator] 保存当前评测实例。
 *
 * ### 评测关键参数
 * - engine_type = "cloud"    → 云端引擎
 * - category = "read_word"   → 词模式
 * - result_level = "complete"
 * - language = "en_us"       → 美式英文发音
 * - plev = "0"
 * - audio_format = "wav"     → 录音保存到 audioSavePath
 *
 * ## 停止方式
 * - [IseEngine.stopEvaluation]：停止录音并等待结果
 * - [IseEngine.cancelEvaluation]：取消评测
 */
object IseEngine {

    /** 讯飞 SDK 是否已初始化（只初始化一次） */
    @Volatile
    private var initialized = false

    /** 当前 SpeechEvaluator 实例；每次开始评测时创建 */
    @Volatile
    private var evaluator: SpeechEvaluator? = null

    /**
     * A null evaluator makes this a no-op, and runCatching discards any exception the SDK throws.
     */
    @JvmStatic
    fun cancelEvaluation() {
        runCatching { evaluator?.cancel() }
    }

    /**
     * Exceptions from the SDK are discarded; with no evaluator yet, nothing happens.
     */
    @JvmStatic
    fun stopEvaluation() {
        runCatching { evaluator?.stopEvaluating() }
    }

    fun startEvaluation(
        context: AppCompatActivity,
        word: String,
        audioSavePath: String,
        listener: Listener,
    ) {
        // 懒初始化 SDK（线程安全，且是幂等的）
        val sdkReady = synchronized(this) {
            if (!initialized) {
                val appId = ClientContext.iflytekAppId
                // A blank app id leaves initialized false, so every later start retries and
                // reports the missing id again.
                if (appId.isBlank()) {
                    return@synchronized false
                }
                SpeechUtility.createUtility(context.applicationContext, "appid=$appId")
                val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                runCatching { Setting.setShowLog(debuggable) }
                // This is set only after createUtility returns. If that call throws, the flag
                // stays false and the exception propagates to the caller of startEvaluation.
                initialized = true
            }
            true
        }
        if (!sdkReady) {
            listener.onError("未配置讯飞 AppId")
            return
        }

        // If creation returns null, an error is reported and the method returns. The evaluator
        // field then keeps the previous instance, if any.
        val created = SpeechEvaluator.createEvaluator(
            context.applicationContext,
            null,
        ) ?: run {
            listener.onError("评测引擎初始化失败")
            return
        }
        evaluator = created

        created.run {
            setParameter("engine_type", "cloud")
            setParameter("language", "en_us")
            // 词模式：一次评一个单词
            setParameter("category", "read_word")
            setParameter("text_encoding", "utf-8")
            setParameter("result_level", "complete")
            setParameter("plev", "0")
            setParameter("vad_bos", "5000")
            setParameter("vad_eos", "1800")
            setParameter("speech_timeout", "5000")
            // audio_format=wav → 评测期间录到 audioSavePath
            setParameter("audio_format", "wav")
            setParameter("ise_audio_path", audioSavePath)
        }

        // The evaluation text is a fixed [word] header followed by the trimmed word on the next
        // line, so " apple " becomes "[word]\napple".
        val code = created.startEvaluating("[word]\n${word.trim()}", null, object : EvaluatorListener {
            override fun onVolumeChanged(v: Int, data: ByteArray?) = Unit
            override fun onBeginOfSpeech() = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) = Unit

            override fun onError(error: SpeechError?) {
                listener.onError(error?.getPlainDescription(true) ?: "评测失败")
            }

            override fun onResult(result: EvaluatorResult?, isLast: Boolean) {
                // Only the final result is parsed. A null or blank result string and a parser
                // exception both end in the parse-failure error.
                if (!isLast) return
                val parsed = result?.resultString
                    ?.takeIf { it.isNotBlank() }
                    ?.runCatching { IseXmlParser.parse(this) }
                    ?.getOrNull()
                if (parsed != null) {
                    listener.onSuccess(parsed)
                } else {
                    listener.onError("评测结果解析失败")
                }
            }
        })
        // A non-zero start code is passed on inside the message; a return of 1 gives 评测启动失败（1）.
        if (code != 0) {
            listener.onError("评测启动失败（$code）")
        }
    }

    /**
     * 评测结果回调。
     */
    interface Listener {
        fun onSuccess(result: PronEvalResult)
        fun onError(message: String)
    }
}
