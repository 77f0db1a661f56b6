/*
 * Splits a local video into consecutive segments of about 20 seconds each and sends them together
 * in one share intent. onCreate reads the path and id extras and measures the duration with
 * getVideoLength. It then either refuses the video or calls trimIt, which plans the segment bounds
 * and passes each segment to trimVideo. Each segment's result URI is added to share_uri, and the
 * segment flagged as last triggers the share.
 */
package com.lanrevex.trim

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrevex.R
import com.lanrevex.utils.Constants

import java.io.File
import kotlin.math.ceil

class TrimVideo : AppCompatActivity() {
    private var loop = 0
    private val TAG = this::class.java.name
    private var title = ""
    private var filePath = ""
    private var name = ""

    /**
     * Opens a new MediaMetadataRetriever on filePath for each call, so filePath must be set first.
     * Integer division cuts the milliseconds to whole seconds; for example, 59999 ms gives 59.
     */
    @SuppressLint("WrongThread")
    fun getVideoLength(): Long {
        val m = MediaMetadataRetriever()
        m.setDataSource(this, Uri.fromFile(File(filePath)))
        val duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        m.release()
        // an unknown duration counts as 0, so only the first part is cut
        val durationMs: Long = duration?.toLong() ?: 0
        val seconds = durationMs / 1000
        Log.d(TAG, "trimVideo: $seconds")
        return seconds
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)

        checkPermissions()
        // The !! turns a missing path or id extra into a NullPointerException before any trimming
        // starts.
        filePath = intent?.getStringExtra("path")!!
        name = intent?.getStringExtra("id")!!
        Log.d("Venkat", "Length : " + getVideoLength())
        // A video of exactly 600 s is still trimmed; only 601 s or longer is refused.
        if (getVideoLength() > 600) {
            Log.d("Venkat", "Cannot Share")
            Toast.makeText(this, "Unable to share video is to long", Toast.LENGTH_SHORT).show()

        } else {
            trimIt()
        }
    }

    /**
     * For a 50 s video, parts is 2.5 and loop is 3. The segments are 1000–25000, 20000–40000 and
     * 40000–50000 ms, and only the last is flagged lastVideo.
     */
    @SuppressLint("WrongThread")
    private fun trimIt() {
        // Clearing the list means each run collects its URIs from empty.
        share_uri = ArrayList()
        val path = filePath
        val tempFolder = File(Constants.FILE_TEMP_DIR)

        if (!tempFolder.exists()) {
            tempFolder.mkdir()
        }

        val fileName = name
        // Segments go into a subfolder named after the id extra, and each file is named id_index.
        val dest = File(Constants.FILE_TEMP_DIR + fileName)
        if (!dest.exists()) {
            dest.mkdir()
        }

        val file = File(path)

        // Number of 20-second parts, rounded up
        val dur = getVideoLength().toFloat()
        val parts = dur / 20
        Log.d(TAG, "trimVideo: $parts")
        loop = ceil(parts.toDouble()).toInt()
        Log.d(TAG, "trimVideo: $loop")

        // First part runs from 1 s to 25 s; the following parts start every 20 s
        trimVideo(file, dest.absolutePath + "/", fileName + "_0", 1000, 25000, loop <= 1)
        // After the first segment, each segment starts where the previous one ended and spans
        // 20000 ms.
        var startMs: Int = 20000
        var endMs: Int = 40000
        for (i in 1 until loop) {
            Log.d(TAG, "trimVideo: inside for")
            Log.d(TAG, "trimIt: $startMs    $endMs")
            // The final segment ends at the whole-second duration, so it can be shorter than 20 s.
            if (i == loop - 1) {
                trimVideo(file, dest.absolutePath + "/", fileName + "_" + i, startMs.toLong(), 1000L * dur.toLong(), true)
            } else {
                trimVideo(file, dest.absolutePath + "/", fileName + "_" + i, startMs.toLong(), endMs.toLong(), false)
            }
            startMs = endMs
            endMs += 20000
        }
    }

    /**
     * Filled by the trimVideo callbacks; it can be read from outside the class but is reassigned
     * only inside it.
     */
    var share_uri: ArrayList<Uri> = ArrayList()
        private set

    /**
     * The catch covers only what startTrim throws while it is being called. The share is sent when
     * the lastVideo segment reports, using whatever URIs share_uri holds at that moment.
     */
    private fun trimVideo(src: File, dest: String, fileName: String, startMs: Long, endMs: Long, lastVideo: Boolean) {
        try {
            TrimVideoUtils.startTrim(src, dest, fileName, startMs, endMs, object : OnTrimVideoListener {
                override fun getResult(uri: Uri) {
                    Log.d("Venkat", "Trim Ressult $uri")
                    share_uri.add(uri)
                    if (lastVideo) {
                        Log.d("Venkat", "isLast")
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
                        // The MIME type is taken from the first URI's extension and applied to the
                        // whole set.
                        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(share_uri.get(0).toString()))
                        shareIntent.setType(type)
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, share_uri)
                        startActivity(shareIntent)
                    }
                }

            })

        } catch (e: Throwable) {
            Toast.makeText(this, "Error Trimming Video", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Both listener methods are empty, so a grant or a denial does not change what onCreate does
     * next.
     */
    private fun checkPermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                    }
                }).check()
    }
}
