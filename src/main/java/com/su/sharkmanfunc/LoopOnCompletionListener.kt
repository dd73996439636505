/*
 * Restarts the given VideoView each time playback completes, so the video loops.
 */
package com.su.sharkmanfunc

import android.media.MediaPlayer
import android.widget.VideoView

class LoopOnCompletionListener(
    private val videoView: VideoView
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        videoView.start()
    }
}
