// Stand-in for the maker's crash-handler library, which no registry serves: it only keeps the
// crash screen's video address that App hands it.
package com.su.appcrashhandler

object CrashActivityImpl {
    private var videoUrl: String? = null

    fun setVideoUrl(url: String) {
        videoUrl = url
    }

    fun videoUrl(): String? = videoUrl
}
