// Stand-in for the yqritc ScalableVideoView library, which no registry serves: the surface that the app's
// own MediaPlayer plays the video on. Only the members that the app calls.
package com.yqritc.scalablevideoview

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.TextureView
import java.io.IOException

class ScalableVideoView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs) {
    /** Opens the raw resource as the video to show; IOException when it can't be opened. */
    @Throws(IOException::class)
    fun setRawData(rawId: Int) {
        try {
            resources.openRawResourceFd(rawId).close()
        } catch (e: Resources.NotFoundException) {
            throw IOException("Can't open raw resource $rawId", e)
        }
    }
}
