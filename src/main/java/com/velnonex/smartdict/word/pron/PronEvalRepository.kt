/*
 * Scores recorded pronunciations of a word through a remote endpoint and keeps a local history of
 * scored rounds, keyed by the trimmed, lowercased word. A caller first gets a round number and WAV
 * path from nextAudioPath and records into that path. It then passes the result and that same
 * round to save. Saving inserts the row and trims the word's rows to MAX_ROUNDS, then trims the
 * whole table to a configurable limit. Removed rows have their audio files deleted, and the word's
 * refreshed history is returned.
 */
package com.velnonex.smartdict.word.pron

import android.content.Context
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictIseApi
import com.velnonex.smartdict.network.NetworkModule
import com.velnonex.smartdict.storage.PageCacheStore
import com.velnonex.smartdict.storage.PropertyStorage
import com.velnonex.smartdict.storage.cache.PronEvalEntity
import com.velnonex.smartdict.word.ise.PronEvalResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

object PronEvalRepository {

    /**
     * Built through NetworkModule on first use, not when the object is loaded.
     */
    private val iseApi: SmartDictIseApi by lazy { NetworkModule.create(SmartDictIseApi::class.java) }

    // ── 远程 API 评测 ──

    suspend fun evaluateViaWebApi(
        audioPath: String,
        word: String
    ): PronEvalResult? = withContext(Dispatchers.IO) {
        val file = File(audioPath)
        // 录音文件过小视为无效
        if (!file.exists() || file.length() <= 1024) return@withContext null
        // Exceptions while building or sending the request, and responses that are not successful,
        // all end as null.
        suspendRunCatching {
            // The text part is only trimmed, not lowercased like the storage key.
            val textBody = word.trim().toRequestBody("text/plain".toMediaType())
            val audioBody = file.asRequestBody("audio/wav".toMediaType())
            val audioPart = MultipartBody.Part.createFormData("audio", file.name, audioBody)
            val response = iseApi.evaluateForMiniApp(textBody, audioPart)
            // On success, the DTO fields are copied into PronEvalResult with an empty rawXml.
            if (response.isSuccess) response.data else null
        }.getOrNull()?.let { dto ->
            PronEvalResult(
                overall = dto.overall,
                accuracy = dto.accuracy,
                fluency = dto.fluency,
                integrity = dto.integrity,
                standard = dto.standard,
                tip = dto.tip,
                weakSyllable = dto.weakSyllable,
                rawXml = ""
            )
        }
    }

    // ── CRUD ──

    suspend fun history(word: String) = withContext(Dispatchers.IO) {
        // Because lookups use the normalized key, " Apple" and "apple" share one history.
        PageCacheStore.pronEvalDao.getRoundsDescending(normalizeWord(word))
    }

    suspend fun touchWord(word: String): Unit = withContext(Dispatchers.IO) {
        // Any failure is swallowed, so touching never throws to the caller.
        suspendRunCatching {
            PageCacheStore.pronEvalDao.touchByWordKey(normalizeWord(word), System.currentTimeMillis())
        }
    }

    suspend fun nextAudioPath(word: String, context: Context): Pair<Int, String> = withContext(Dispatchers.IO) {
        val key = normalizeWord(word)
        // If the highest stored round is 3, this returns round 4 and file 4.wav. Nothing is
        // reserved until save inserts, so two calls before a save yield the same round and path.
        val round = PageCacheStore.pronEvalDao.getMaxRoundIndex(key) + 1
        // Only a–z and 0–9 of the key are kept as-is and every other character becomes '_'
        // followed by its four-digit hex code, so each key gets its own folder.
        val wordDir = File(context.filesDir, "pron_eval/" + key.map { ch ->
            if (ch in 'a'..'z' || ch in '0'..'9') ch.toString() else "_%04x".format(ch.code)
        }.joinToString(""))
        // The mkdirs result is ignored. For example, the key "o'neil" maps to folder o_0027neil.
        wordDir.mkdirs()
        val audioFile = File(wordDir, "${round}.wav")
        round to audioFile.absolutePath
    }

    suspend fun save(
        word: String,
        round: Int,
        result: PronEvalResult,
        audioPath: String
    ): List<PronEvalEntity> = withContext(Dispatchers.IO) {
        val key = normalizeWord(word)
        val now = System.currentTimeMillis()
        // Null fluency or integrity is stored as -1. Both timestamps share one clock reading.
        val entity = PronEvalEntity(
            wordKey = key,
            word = word.trim(),
            roundIndex = round,
            lastUsedAt = now,
            createdAt = now,
            overall = result.overall,
            accuracy = result.accuracy,
            fluency = result.fluency ?: -1,
            integrity = result.integrity ?: -1,
            standard = result.standard,
            tip = result.tip,
            weakSyllable = result.weakSyllable,
            audioPath = audioPath,
            rawXml = result.rawXml
        )
        PageCacheStore.pronEvalDao.insert(entity)
        // The per-word prune runs first, so the global count already excludes that word's surplus
        // rounds.
        pruneWord(key)
        pruneGlobal()
        PageCacheStore.pronEvalDao.getRoundsDescending(key)
    }

    // ── 清理 ──

    const val MAX_ROUNDS = 10

    private suspend fun pruneWord(wordKey: String) {
        val total = PageCacheStore.pronEvalDao.countForWord(wordKey)
        // With 12 rows for a word, excess is 2, so two rows from getRoundsAscending lose their
        // files and rows.
        val excess = total - MAX_ROUNDS
        if (excess > 0) {
            val oldest = PageCacheStore.pronEvalDao.getRoundsAscending(wordKey, excess)
            oldest.forEach { deleteFile(it.audioPath); PageCacheStore.pronEvalDao.deleteById(it.id) }
        }
    }

    private suspend fun pruneGlobal() {
        val total = PageCacheStore.pronEvalDao.countAll()
        // A stored value of zero or less falls back to 500.
        val maxLimit = PropertyStorage.getInt("pron_eval_max_records").let { if (it > 0) it else 500 }
        val excess = total - maxLimit
        if (excess <= 0) return

        // With 520 rows and a limit of 500, twenty rows from getLeastRecentlyUsed are removed.
        val oldest = PageCacheStore.pronEvalDao.getLeastRecentlyUsed(excess)
        oldest.forEach { entity ->
            deleteFile(entity.audioPath)
            PageCacheStore.pronEvalDao.deleteById(entity.id)
        }
    }

    private fun deleteFile(path: String) {
        // File errors are ignored and missing files are skipped, so the row deletion that follows
        // still runs.
        runCatching {
            val file = File(path).takeIf { it.exists() }
            file?.delete()
        }
    }

    /**
     * "  Hello " becomes "hello".
     */
    fun normalizeWord(word: String) = word.trim().lowercase()
}
