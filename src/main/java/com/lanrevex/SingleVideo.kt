/*
 * Shows one audio item passed in by intent extras and lets the user play, download, convert, trim,
 * share or set it. onCreate first builds the local .mp3 path from the id and title. If that file
 * exists, it is played and the share controls appear; otherwise a Retrofit call fetches a download
 * URL and hands the reply to SingleVideoGetDataClosure. A download saves an .m4a with
 * PRDownloader, converts it to MP3 and then shows the share controls; sharing copies the file into
 * a temp directory on a background task before launching a share intent. The fields filePath,
 * title, url and isLoaded carry state between these steps, so their order matters.
 */
package com.lanrevex

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrevex.trim.TrimVideo
import com.lanrevex.utils.Api
import com.lanrevex.utils.Constants
import com.lanrevex.utils.Network

import java.io.File
import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.single_video_view.*

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SingleVideo : AppCompatActivity() {

    /**
     * Created in loadAds from onCreate; reading it before then throws because it is lateinit.
     */
    internal lateinit var mInterstitialAd: InterstitialAd
    /**
     * Empty when the intent has no "id" extra, which onCreate treats as invalid data and skips all
     * loading.
     */
    private var videoId = ""
    /**
     * checkFileExists and startDownload sanitize this in place, so after onCreate it holds the
     * underscore form used in file names; setTitle runs earlier and shows the raw text.
     */
    private var title = ""
    internal lateinit var sheetBehavior: BottomSheetBehavior<View>
    /**
     * No code in this class assigns it; initDownloadButtons and startDownload read it as the
     * stream and download source.
     */
    internal var url = ""
    /**
     * Becomes true only in the MediaPlayer prepared listener; until then taps on the player only
     * show a wait message.
     */
    private var isLoaded = false
    /**
     * Holds the expected .mp3 path after checkFileExists. startDownload switches it to the
     * downloaded .m4a path, and shareFull switches it back to an .mp3 path when that file exists.
     */
    internal var filePath = ""
    /**
     * Set by the first share button and read in CopyFileAsync.onPostExecute to pick the share
     * target; startWhatsAppShare resets it.
     */
    private var isWhatsappshare = false
    /**
     * Released in onDestroy, after which it must not be used.
     */
    val mediaPlayer = MediaPlayer()
    private val mHandler = Handler()
    /**
     * When true, checkFileExists builds the file name from extra instead of the title.
     */
    private var hasExtra = false
    /**
     * Stays empty if the "main" extra is absent.
     */
    private var extra = ""
    /**
     * Replaced on every showLoading call, so hideLoading only dismisses the most recent dialog.
     */
    private var progressDialog: ProgressDialog? = null
    private var api: Api? = null
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private var call: Call<ResponseBody>? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Logs a select-content event whose item id and name are fixed strings, not the current item.
     */
    private fun logFirebaseEvent() {
        //Firebase logging
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Single Tone")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Single Tone")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Exceptions from super.onCreate are printed rather than thrown, and setup continues.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContentView(R.layout.single_video_view)
        setSupportActionBar(toolbar)
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        // The sheet starts hidden, and nothing in this class expands it.
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        logFirebaseEvent()
        setBackToolbar()
        loadAds()

        // Requested on every launch, whether or not a download will need storage access.
        requestPermission()
        videoId = intent?.getStringExtra("id") ?: ""
        // A missing "title" extra throws here, unlike the id, which defaults to empty.
        title = intent?.getStringExtra("title")!!

        hasExtra = intent?.getBooleanExtra("hasExtra", false)!!

        val temp = intent?.getStringExtra("main")
        if (temp != null)
            extra = temp

        Log.w("Arjun", "FileName Check Exists ---$extra")

        initShare()
        initSetAs()

        // Hidden up front; the button appears only when initDownloadButtons runs.
        hideVideoDownload()
        if (videoId != "") {
            setTitle()
            // Must run before anything reads filePath, because this call is what fills it.
            if (checkFileExists()) {
                hideVideoDownload()
                showShare()
                // Passing true selects the blocking prepare() for the local file.
                setupVideoView(filePath, true)
            } else {
                hideShare()
                // Without a connection nothing is fetched, and no download or stream controls
                // appear.
                if (Network.isConnected(this)) {
                    prepareNetwork()
                    getData()
                }
            }
        } else {
            Toast.makeText(this, "Invalid Data.", Toast.LENGTH_SHORT).show()
        }

        // Toggles playback and the rotating cover together, with isRotating serving as the playing
        // flag.
        playerView.setOnClickListener {
            if(isLoaded) {
                if (playerView.isRotating) {
                    playerView.stop()
                    mediaPlayer.pause()
                } else {
                    playerView.start()
                    mediaPlayer.start()
                }
            }else{
                Toast.makeText(this, "Loading Audio Please wait...",Toast.LENGTH_SHORT).show()
            }
        }


    }

    private fun initSetAs() {
        audio_set_as.setOnClickListener(SingleVideoInitSetAsClosure(this))
    }

    /**
     * Only when the app cannot modify system settings, a dialog offers to open that system screen;
     * no result is awaited, so the user must retry the action afterwards.
     */
    internal fun writeSettings() {
        if (!Settings.System.canWrite(this)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Need Permissions")
            builder.setMessage("This app needs permission to use this feature. You can grant them in app Click on App Icon > Check Allow modifying system settings.")
            builder.setPositiveButton("GOTO SETTINGS") { dialog, which ->
                dialog.cancel()
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                startActivity(intent)
            }

            builder.show()

        }
    }

    /**
     * Loads the banner and starts loading an interstitial whose unit id comes from string
     * resources.
     */
    private fun loadAds() {
        val adRequest = AdRequest.Builder()
            .build()
        adView.loadAd(adRequest)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.IntestititalID)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }

    /**
     * Shows the interstitial now if it is ready. If it is still loading, a listener shows it once
     * loaded; if loading failed or never started, nothing is shown.
     */
    internal fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            if (mInterstitialAd.isLoading) {
                mInterstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        mInterstitialAd.show()
                    }
                }
            }
        }
    }

    private fun setBackToolbar() {
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun hideVideoDownload() {
        video_download.visibility = View.GONE
    }

    private fun showProgress() {
        downloadProgress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        downloadProgress.visibility = View.GONE

    }

    private fun showVideoDownload() {
        video_download.isEnabled = true
        video_download.visibility = View.VISIBLE
    }

    private fun hideShare() {
        shareView.visibility = View.GONE
    }

    private fun showShare() {
        shareView.visibility = View.VISIBLE
    }

    fun showLoading(message: String) {
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(message)
        progressDialog?.setCancelable(false)
        progressDialog?.show()

    }

    fun hideLoading() {
        try {
            if (progressDialog != null) {
                if (progressDialog?.isShowing!!) {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun showError() {
        AlertDialog.Builder(this)
            .setMessage("Error getting data. Please check your internet.")
            .setPositiveButton("OK") { dialog, _ ->
                dialog?.dismiss()
            }
            .show()
    }

    /**
     * Builds the Api against Constants.BASE_URL with Gson conversion. It must run before getData,
     * which otherwise sees a null api and sends nothing.
     */
    private fun prepareNetwork() {
        val client = OkHttpClient()

        val retrofit = Retrofit.Builder()
            .client(client)
            .baseUrl(Constants.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        api = retrofit.create(Api::class.java)

    }

    private fun getData() {
        // The reply goes to SingleVideoGetDataClosure; the Call is kept for cancellation.
        call = api?.getAudioDownloadUrl(videoId)
        call?.enqueue(SingleVideoGetDataClosure(this))
    }

    private fun setTitle() {
        video_title.text = title
    }

    /**
     * On API 23 and above, only READ_EXTERNAL_STORAGE is checked. If it is missing, permission is
     * requested and the download is not retried automatically.
     */
    internal fun checkAndDownload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val res = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (res == PackageManager.PERMISSION_GRANTED)
                startDownload()
            else
                requestPermission()
        } else {
            startDownload()
        }

    }

    /**
     * Shows the download button, asks for confirmation in a dialog, and streams url with
     * prepareAsync so it can play before any download.
     */
    internal fun initDownloadButtons() {
        showVideoDownload()
        video_download.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("Do you want to download the video?")
                .setPositiveButton("Ok", SingleVideoDownloadDialogOkClosure(this))
                .setNegativeButton("Cancel", SingleVideoDownloadDialogCancelClosure)
                .create()
                .show()
        }

        setupVideoView(url, false)


    }

    /**
     * Builds Constants.FILE_DIR/<id>.<name>.mp3, creating the directory if needed, and reports
     * whether that file exists. Example: id abc with title "My Song: It's" becomes
     * abc.My_Song__It_s.mp3, or abc.<extra>.mp3 when hasExtra is set.
     */
    private fun checkFileExists(): Boolean {
        val videoDir = File(Constants.FILE_DIR)
        if (!videoDir.exists()) {
            // mkdir creates only the last directory level.
            videoDir.mkdir()
        }
        title = title.replace(" ", "_")
        title = title.replace(":", "_")
        title = title.replace("'", "_")
        var fileName = "$videoId.$title"
        if (hasExtra) {
            fileName = "$videoId.$extra"
        }
        filePath = videoDir.absolutePath + "/" + fileName + ".mp3"
        val f = File(filePath)


        return f.exists()
    }

    /**
     * If the file at filePath already exists, the download is skipped and the trim screen opens.
     * Otherwise the item is saved as <id>.<title>.m4a in a Ringtones2018 folder on external
     * storage. filePath is pointed at that file before the download starts, so the completion
     * handler converts the right file.
     */
    private fun startDownload() {
        val sdcard = Environment.getExternalStorageDirectory()
        val rootDir = sdcard.absoluteFile.toString() + "/Ringtones2018"
        val videoDir = File(rootDir)
        if (!videoDir.exists()) {
            videoDir.mkdir()
        }
        title = title.replace(" ", "_")
        title = title.replace(":", "_")
        title = title.replace("'", "_")
        val fileName = "$videoId.$title.m4a"
        // filePath here is still the .mp3 path from checkFileExists, not the .m4a name built
        // above.
        val f = File(filePath)
        if (f.exists()) {
            goTrim()
        } else {
            filePath = videoDir.absolutePath + "/" + fileName
            PRDownloader.download(url, videoDir.absolutePath, fileName)
                .build()
                .setOnStartOrResumeListener(SingleVideoDownloadStartClosure)
                .setOnPauseListener(SingleVideoDownloadPauseClosure)
                .setOnCancelListener(SingleVideoDownloadCancelClosure)
                .setOnStartOrResumeListener(SingleVideoDownloadStartClosure)
                .setOnProgressListener(object : OnProgressListener {
                    override fun onProgress(progress: Progress?) {
                        hideVideoDownload()
                        showProgress()

                        // Example: 512 KB of 2048 KB gives 0.25 × 100 = 25. The percentage is
                        // computed only when the total is positive.
                        var progPercent: Int? = null
                        val current = byteToKb(progress?.currentBytes)
                        val total = byteToKb(progress?.totalBytes)
                        if (current != null && total!! > 0) {
                            progPercent = ((current / total!!) * 100.0).roundToInt()
                        }
                        downloadProgressText.text = "$progPercent %"

                    }
                })
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        Log.d("Arjun", "Download Complete")
                        // Converts from filePath, the .m4a path set before the download began.
                        convert(filePath)
                    }

                    override fun onError(error: Error) {
                        Log.d("Arjun", "Download Error ")
                        hideProgress()
                        Toast.makeText(applicationContext, "Download Failed", Toast.LENGTH_SHORT)
                            .show()
                    }
                })
        }
    }

    /**
     * Converts a byte count to kilobytes as a Double, so 2048 becomes 2.0; null stays null.
     */
    private fun byteToKb(l: Long?): Double? {
        var ret: Double? = null
        if (l != null) {
            ret = l.toDouble() / 1024
        }
        return ret
    }

    /**
     * Passes the current filePath and id to TrimVideo.
     */
    private fun goTrim() {
        val trimActivity = Intent(this, TrimVideo::class.java)
        trimActivity.putExtra("path", filePath)
        trimActivity.putExtra("id", videoId)
        startActivity(trimActivity)
    }

    /**
     * Prefers the converted .mp3 over the .m4a source: if swapping the extension names an existing
     * file, filePath is updated to it. Then the copy-and-share task runs, or a toast asks the user
     * to download again.
     */
    private fun shareFull() {
        var temp = filePath.replace(".m4a", ".mp3")
        filePath = if (File(temp).exists()) {
            temp
        } else {
            filePath
        }

        if (File(filePath).exists()) {
            try {
                val task = CopyFileAsync()
                task.execute()
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Error getting local file download the file again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                this,
                "Error getting local file download the file again",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shares through FileProvider with authority <package>.provider and grants read access to the
     * receiving app; failures, such as a file outside the provider's paths, are only printed.
     */
    private fun startFullShare(file: File?) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file!!)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "audio/mp3"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Share using"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Works like startFullShare but targets a single package, and clears isWhatsappshare so the
     * next share uses the general chooser.
     */
    private fun startWhatsAppShare(file: File?) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", file!!)
            isWhatsappshare = false
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "audio/mp3"
            intent.setPackage("com.whatsapp")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Share using"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initShare() {
        whatsapp_share.setOnClickListener {
            isWhatsappshare = true
            shareFull()
        }

        video_direct_share.setOnClickListener {
            shareFull()
        }
    }

    /**
     * Converts the downloaded file to MP3; the source is deleted only on success. Both outcomes
     * hide progress and show the share controls, so after a failure shareFull falls back to the
     * original file.
     */
    private fun convert(fileName: String) {
        downloadProgressText.text = "Converting..."
        val sourceFile = File(fileName)
        val callback = object : IConvertCallback {
            override fun onSuccess(convertedFile: File) {
                sourceFile.delete()
                Log.w("Arjun", convertedFile.absolutePath)
                hideProgress()
                showShare()

            }

            override fun onFailure(error: Exception) {
                hideProgress()
                showShare()
            }
        }
        AndroidAudioConverter.with(this)
            .setFile(sourceFile)
            .setFormat(AudioFormat.MP3)
            .setCallback(callback)
            .convert()
    }

    /**
     * The local url is the cover thumbnail built from videoId, shadowing the field. An async value
     * of true runs the blocking prepare(), and false runs prepareAsync().
     */
    private fun setupVideoView(path: String, async: Boolean) {
        val url = String.format(Constants.THUMBNAIL_URL, videoId)
        playerView.setCoverURL(url)
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        try {

            // If setDataSource or prepare fails, the error is printed and the player stays
            // unprepared, so isLoaded remains false.
            mediaPlayer.setDataSource(path)

            if(!async)
                mediaPlayer.prepareAsync()
            else
                mediaPlayer.prepare()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mediaPlayer.setOnPreparedListener { mp ->
            isLoaded = true
            // Duration is in milliseconds, so 185000 becomes a max of 185 seconds. A value of -1
            // means unknown and leaves the max unchanged.
            if (mp.duration != -1) {
                playerView.setMax(mp.duration / 1000)
            }
        }

        // Replaces the listener set in onCreate with the same toggle.
        playerView.setOnClickListener {
            if(isLoaded) {
                if (playerView.isRotating) {
                    playerView.stop()
                    mediaPlayer.pause()
                } else {
                    playerView.start()
                    mediaPlayer.start()
                }
            }else{
                Toast.makeText(this, "Loading Audio Please wait...",Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks for both storage permissions through Dexter. A permanent denial opens the settings
     * dialog; any other denial asks again at once, so the request repeats until granted or
     * permanently denied.
     */
    private fun requestPermission() {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // check if all permissions are granted
                    if (!report.areAllPermissionsGranted()) {
                        // show alert dialog navigating to Settings
                        if (report.isAnyPermissionPermanentlyDenied) {
                            showSettingsDialog()
                        } else {
                            requestPermission()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Goes straight to the system prompt without showing a rationale.
                    token.continuePermissionRequest()
                }
            }).withErrorListener { error ->
                Toast.makeText(
                    applicationContext,
                    "Error occurred! $error",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onSameThread()
            .check()
    }

    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings > Permissions > enable Storage.")
        builder.setPositiveButton("GOTO SETTINGS") { dialog, which ->
            dialog.cancel()
            openSettings()
        }

        builder.show()

    }

    // navigating user to app settings
    private fun openSettings() {
        // Opens this app's details page; result code 101 is not handled in this class.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    override fun onDestroy() {
        // Cancels any pending request and dismisses the dialog so neither outlives the activity.
        // The player is paused and then released last.
        call?.cancel()
        hideLoading()
        mediaPlayer.pause()
        mediaPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        mediaPlayer.pause()
        super.onPause()
    }

    /**
     * Copies the current file to Constants.FILE_TEMP_DIR as <id>.mp3 off the main thread, behind a
     * non-cancelable "Preparing..." dialog, then shares it to the target chosen by
     * isWhatsappshare.
     */
    inner class CopyFileAsync : AsyncTask<Void, Void, File>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showLoading("Preparing...")
        }

        override fun doInBackground(vararg p0: Void?): File {
            val source = File(filePath)
            val tempDir = File (Constants.FILE_TEMP_DIR)
            if(!tempDir.exists()){
                tempDir.mkdir()
            }
            val tempFileName = "$videoId.mp3"
            // The directory constant is joined without a separator, so it must end with one.
            val destFile = Constants.FILE_TEMP_DIR + tempFileName
            val dest = File(destFile)
            if (!dest.exists()) {
                dest.mkdir()
            }
            // With overwrite set to true, an earlier copy for the same id is replaced.
            source.copyTo(dest, true)
            return dest
        }

        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            hideLoading()
            if (isWhatsappshare) {
                startWhatsAppShare(result)
            } else {
                startFullShare(result)
            }

        }
    }

}
