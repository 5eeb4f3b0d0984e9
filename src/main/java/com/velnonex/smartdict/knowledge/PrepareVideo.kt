/*
 * Signs the content URL; a null or blank result leaves the placeholder showing a message,
 * otherwise the VideoView replaces it and loads the URL with prepared and error listeners.
 */
package com.velnonex.smartdict.knowledge

import android.net.Uri
import android.view.View
import com.velnonex.smartdict.network.CosSigner

internal suspend fun KnowledgeDetailActivity.prepareVideo(contentUrl: String) {
    val videoUrl = CosSigner.sign(contentUrl)
    if (videoUrl.isNullOrBlank()) {
        videoPlaceholder.text = getString(2131821169)
        return
    }
    videoPlaceholder.visibility = View.GONE
    videoView.visibility = View.VISIBLE
    videoView.setVideoURI(Uri.parse(videoUrl))
    videoView.setOnPreparedListener(VideoPreparedListener(this))
    videoView.setOnErrorListener(MediaErrorListener(this, 1))
}
