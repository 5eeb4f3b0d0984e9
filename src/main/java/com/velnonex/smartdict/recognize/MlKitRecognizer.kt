package com.velnonex.smartdict.recognize

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * On-device analysis of a photo with ML Kit: its text, and the labels of the objects in it.
 */
object MlKitRecognizer {

    class Result(val text: String, val objects: List<String>, val isChinese: Boolean)

    private val textRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.Builder().build()) }
    private val labeler by lazy { ImageLabeling.getClient(ImageLabelerOptions.Builder().build()) }

    /** One photo at a time, every object in it, each with a coarse label. */
    private val objectDetector by lazy {
        ObjectDetection.getClient(
            ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableMultipleObjects()
                .enableClassification()
                .build(),
        )
    }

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
