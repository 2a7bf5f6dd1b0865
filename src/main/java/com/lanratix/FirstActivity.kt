/*
 * Shows a muted, looping background video and a set of category cards, and starts
 * ScrollingActivity for the card the user taps. The video plays through a MediaPlayer that is
 * attached to the ScalableVideoView's surface once that surface exists; onDestroy releases the
 * player and sets the field to null. The card handler sends a category id and display name, and a
 * RESULT_OK from that chain is passed to this activity's caller, which then closes.
 */
package com.lanratix

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.lanratix.models.Order
import com.yqritc.scalablevideoview.ScalableVideoView
import java.io.IOException
import android.content.Intent

class FirstActivity : BasicActivity() {

    /**
     * Shared between the surface listener, which configures and starts it, and onDestroy, which
     * releases it and sets it to null.
     */
    var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setupVideo()
    }

    private fun setupVideo() {
        mediaPlayer = MediaPlayer()
        val myVideoView = findViewById<ScalableVideoView>(R.id.videoView)
        try {
            // An IOException here is ignored; the visible playback comes from the separate
            // MediaPlayer set up in the surface listener.
            myVideoView.setRawData(R.raw.video_tooth)
        } catch (ioe: java.io.IOException) { }

        myVideoView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                val mySurface = Surface(surfaceTexture)
                try
                {
                    // The null check skips setup when onDestroy has already released and cleared
                    // the player.
                    if (mediaPlayer != null) {
                        mediaPlayer!!.setSurface(mySurface)
                        val myUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.video_tooth)
                        // The player is configured and started only on API 24 (N) and later; on
                        // older versions the surface is attached but no video plays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mediaPlayer!!.setDataSource(this@FirstActivity, myUri)
                            mediaPlayer!!.isLooping = true
                            mediaPlayer!!.setVolume(0f, 0f)
                            // Preparation runs in the background, and the prepared listener starts
                            // playback once it finishes.
                            mediaPlayer!!.prepareAsync()
                            mediaPlayer!!.setOnPreparedListener { mediaPlayer!!.start() }
                        }
                    }
                }
                catch (ioe: IOException) { ioe.printStackTrace() }
            }
            // Returning false tells the TextureView not to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { return false }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun clickCategory(view: View) {
        // cvCategory4 and any unknown id both map to Order.ELIGNERS.
        val catId = when(view.id) {
            R.id.cvCategory1 -> Order.VENEERS
            R.id.cvCategory2 -> Order.CROWNS
            R.id.cvCategory3 -> Order.IMPLANTS
            else -> Order.ELIGNERS
        }

        // An unknown id gets category1's name, while the id mapping above gives it Order.ELIGNERS.
        val catName = when(view.id) {
            R.id.cvCategory1 -> getString(R.string.category1)
            R.id.cvCategory2 -> getString(R.string.category2)
            R.id.cvCategory3 -> getString(R.string.category3)
            R.id.cvCategory4 -> getString(R.string.category4)
            else -> getString(R.string.category1)
        }

        val intent = Intent(this@FirstActivity, ScrollingActivity::class.java)
        intent.putExtra("catId", catId)
        intent.putExtra("catName", catName)
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is passed up; any other result leaves this screen open.
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
