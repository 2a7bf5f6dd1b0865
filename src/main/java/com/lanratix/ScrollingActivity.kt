/*
 * Shows one treatment category's three package prices and descriptions, selected by the "catId"
 * extra, over a muted looping background video. The MediaPlayer is created in setupVideo, bound to
 * the TextureView once its surface exists, and released in onDestroy. Tapping a package card opens
 * EmirateActivity with the category and the chosen option. An OK result from that screen is passed
 * back and closes this one.
 */
package com.lanratix

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Build
import android.view.Surface
import android.view.TextureView
import android.view.View

import com.lanratix.models.Order
import com.yqritc.scalablevideoview.ScalableVideoView

import kotlinx.android.synthetic.main.activity_scrolling.*

import java.io.IOException

class ScrollingActivity : BasicActivity() {

    /**
     * Created in setupVideo and released and nulled in onDestroy, so the safe-call in the surface
     * callback does nothing after destruction.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set from the intent in onCreate and forwarded unchanged to EmirateActivity by clickCategory,
     * together with catName.
     */
    var catId = 0

    var catName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scrolling)
        setSupportActionBar(toolbar)

        // Falls back to 1 when the caller passed no "catId".
        catId = intent.getIntExtra("catId", 1)
        // Throws if the caller did not pass "catName".
        catName = intent.getStringExtra("catName")!!

        // Each row asks Order for this category's price at one tier and shows its toString form.
        txvPrice1.setText(Order.getPrice(catId, Order.BASIC).toString())
        txvPrice2.setText(Order.getPrice(catId, Order.PREMIUM).toString())
        txvPrice3.setText(Order.getPrice(catId, Order.VIP).toString())

        // Only these four Order ids change the texts. Any other id keeps the layout's default
        // texts but still shows prices.
        if (catId == Order.VENEERS) {
            txvBasicText.setText(R.string.subcategory11)
            txvBasicText2.setText(R.string.subcategory21)
            txvBasicText3.setText(R.string.subcategory31)
            txv.setText(R.string.category1)
            txvTitleSubtext.setText(R.string.category11)
        } else if (catId == Order.CROWNS) {
            txvBasicText.setText(R.string.subcategory12)
            txvBasicText2.setText(R.string.subcategory22)
            txvBasicText3.setText(R.string.subcategory32)
            txv.setText(R.string.category2)
            txvTitleSubtext.setText(R.string.category22)
        } else if (catId == Order.IMPLANTS) {
            txvBasicText.setText(R.string.subcategory13)
            txvBasicText2.setText(R.string.subcategory23)
            txvBasicText3.setText(R.string.subcategory33)
            txv.setText(R.string.category3)
            txvTitleSubtext.setText(R.string.category33)
        } else if (catId == Order.ELIGNERS) {
            // Category 4 has only the basic package
            txvBasicText.setText(R.string.subcategory14)
            // With both cards gone, clickCategory can only be reached from the basic card for this
            // category.
            cvCategory2.visibility = View.GONE
            cvCategory3.visibility = View.GONE
            txv.setText(R.string.category4)
            txvTitleSubtext.setText(R.string.category44)
        }

        if (catName != null) {
            toolbar.title = catName
            setTitle(catName)
        }
        setupVideo()
    }

    private fun setupVideo() {
        // The player is created before the listener is attached, so it already exists when
        // onSurfaceTextureAvailable runs.
        mediaPlayer = MediaPlayer()
        val videoView = findViewById<ScalableVideoView>(R.id.videoView)

        try {
            videoView.setRawData(R.raw.video_tooth)
        } catch (ioe: IOException) {
        }

        // The player is configured only once the TextureView's SurfaceTexture is ready, because
        // setSurface needs a Surface wrapping it.
        videoView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                val s = Surface(surface)
                try {
                    mediaPlayer?.let {
                        it.setSurface(s)
                        // Addresses the raw video through an android.resource URI built from the
                        // package name and the resource id.
                        val uri: Uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.video_tooth)
                        // Below API level N the player gets the surface but no data source, so
                        // nothing plays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Muted, looping background video
                            it.setDataSource(this@ScrollingActivity, uri)
                            it.isLooping = true
                            it.setVolume(0.0f, 0.0f)
                            // prepareAsync returns at once, and the listener set just after it
                            // starts playback when preparation finishes.
                            it.prepareAsync()
                            it.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                                override fun onPrepared(mp: MediaPlayer?) {
                                    mediaPlayer!!.start()
                                }
                            })
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Package cards call this from the layout. cvCategory2 maps to PREMIUM, cvCategory3 maps to
     * VIP, and any other view, including the first card, maps to BASIC.
     */
    fun clickCategory(view: View) {
        var optionName = Order.BASIC
        when (view.id) {
            R.id.cvCategory2 -> optionName = Order.PREMIUM
            R.id.cvCategory3 -> optionName = Order.VIP
        }
        val intent = Intent(this, EmirateActivity::class.java)
        intent.putExtra("catId", catId)
        intent.putExtra("catName", catName)
        intent.putExtra("optionName",  optionName)
        // onActivityResult looks only at the result code, not at request code 1.
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On OK this screen also reports OK and closes, so a completed order unwinds the chain
        // back to its starter. Any other result leaves it open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
