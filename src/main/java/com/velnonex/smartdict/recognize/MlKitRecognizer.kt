package com.velnonex.smartdict.recognize

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.text.TextRecognizer
import com.velnonex.smartdict.profile.ApiProviderFactory
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * On-device analysis of a photo with ML Kit: its text, and the labels of the objects in it.
 */
object MlKitRecognizer {

    class Result(val text: String, val objects: List<String>, val isChinese: Boolean)

    private val textRecognizer by lazy { ApiProviderFactory(4).invoke() as TextRecognizer }
    private val labeler by lazy { ApiProviderFactory(5).invoke() as ImageLabeler }
    private val objectDetector by lazy { ApiProviderFactory(6).invoke() as ObjectDetector }

    /** Throws when any of the three fails. Objects: the detected objects' labels, then the image labels, once each. */
    suspend fun analyze(bitmap: Bitmap): Result {
        val image = InputImage.fromBitmap(bitmap, 0)
        val text = textRecognizer.process(image).await().text.trim()
        val objects = objectDetector.process(image).await().flatMap { o -> o.labels.map { it.text } } +
            labeler.process(image).await().map { it.text }
        val isChinese = text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        return Result(text, objects.filter { it.isNotBlank() }.distinct(), isChinese)
    }

    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        addOnFailureListener { cont.resumeWithException(it) }
    }
}
