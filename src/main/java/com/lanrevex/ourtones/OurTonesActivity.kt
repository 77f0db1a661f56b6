/*
 * Lists ringtones whose "tag" field matches the subcategory given in the launching intent. It
 * loads them from the Firestore "ringtones" collection into a shared list and hands that list to
 * an adapter. Taps in the adapter come back through a callback. Play picks a local mp3 path, or
 * the url when no local copy exists, and runs it through the single activity-wide media player.
 * Set-as registers a file in the media store and opens a bottom sheet whose buttons make it the
 * default ringtone, notification or alarm. onCreate fixes the order: ads load, the sheet is
 * hidden, extras are read, analytics are logged, data is fetched, then storage permissions are
 * requested.
 */
package com.lanrevex.ourtones

import android.Manifest
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.QuerySnapshot
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrevex.Downloads
import com.lanrevex.R
import com.lanrevex.SearchActivity
import com.lanrevex.adapters.OurToneAdapter
import com.lanrevex.models.OurModel
import com.lanrevex.utils.Api
import com.lanrevex.utils.Constants
import com.lanrevex.utils.MediaStoreRows
import com.lanrevex.utils.Network
import com.lanrevex.utils.PlayRingtoneCallBack

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_ourtones_details.*

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OurTonesActivity : AppCompatActivity() {

    /**
     * Retrofit service built by prepareNetwork against Constants.BASE_URL; null until onCreate has
     * called prepareNetwork.
     */
    private var api: Api? = null

    /**
     * Replaced by every showLoading call and dismissed by hideLoading; null until the first
     * loading dialog is shown.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Assigned in loadAds, which onCreate runs first, so showInterstitialAd on back press depends
     * on onCreate having completed.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Drives the bottom sheet that holds the set-as buttons; it starts hidden and setAs toggles it
     * between hidden and expanded.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<View>

    /**
     * Both come from intent extras and both must be non-empty for a fetch to start; subcat is the
     * value matched against each document's tag field.
     */
    private var cat = ""
    private var subcat = ""

    /**
     * Filled only by getData's completion callback and passed as-is to OurToneAdapter; items are
     * appended without clearing, so a second fetch would add its results after the existing
     * entries.
     */
    private var data = ArrayList<OurModel>()

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Logs two SELECT_CONTENT events. The first combines the prefix with both values, so cat
     * "Movies" and subcat "Hits" give "OurTones Movies Hits" as id and name. The second carries
     * subcat alone. It must run after cat and subcat are read, or both events carry empty strings.
     */
    private fun logFirebaseEvent() {
        // Trace category
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val category = Bundle()
        category.putString(FirebaseAnalytics.Param.ITEM_ID, "OurTones " + cat + " " + subcat)
        category.putString(FirebaseAnalytics.Param.ITEM_NAME, "OurTones " + cat + " " + subcat)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, category)

        // Trace result
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, subcat)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, subcat)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ourtones_details)

        setSupportActionBar(toolbar)


        loadAds()

        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        // Both extras must be present, because a missing extra yields null and Kotlin's null check
        // on assignment to these non-null fields then throws.
        cat = intent.getStringExtra("cat")
        subcat = intent.getStringExtra("subcat")


        logFirebaseEvent()


        prepareNetwork()

        // With either value empty nothing is fetched, no dialog appears and the list stays empty;
        // when offline the error dialog replaces the fetch.
        if (cat.isNotEmpty() && subcat.isNotEmpty()) {
            if (Network.isConnected(this)) {
                showLoading("Loading...")
                getData()
            } else {
                showError()
            }

            Log.d("Alex", "$cat $subcat")
        }

        // Runs on every creation; the outcome arrives later in the Dexter listener, independent of
        // the data fetch.
        requestPermission()


        // The play/pause button stays hidden until a track finishes preparing in startAudioPlay.
        fabPlayPause.hide()

    }

    /**
     * Uses a default OkHttpClient, and Gson converts response bodies into the types declared on
     * Api.
     */
    private fun prepareNetwork() {
        val okHttpClient = OkHttpClient()

        api = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(Constants.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(Api::class.java)
    }

    /**
     * Enables snapshot timestamps and offline persistence, then queries documents whose tag equals
     * subcat. On completion each document becomes an OurModel with its url, filename, tag and
     * title fields and its document id. getValue throws for a missing key, so every document needs
     * all four fields, and a field stored as null becomes the text "null" through toString. The
     * loading dialog is then hidden and the list is bound. A failure shows the error dialog.
     */
    @SuppressWarnings("deprecation")
    private fun getData() {
        val firebaseFirestore = FirebaseFirestore.getInstance()

        val firebaseFirestoreSettings =
                FirebaseFirestoreSettings.Builder().setTimestampsInSnapshotsEnabled(true)
                        .setPersistenceEnabled(true).build()

        firebaseFirestore.firestoreSettings = firebaseFirestoreSettings

        firebaseFirestore.collection("ringtones").whereEqualTo("tag", subcat).get()
                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                    override fun onComplete(it: Task<QuerySnapshot>) {
                        // a failed task has no result; the failure listener shows the error
                        if (!it.isSuccessful) return
                        val resultSnapshot = it.result
                        // A null result or a null document list skips the loop, so the adapter is
                        // bound to an empty list and the empty view appears.
                        resultSnapshot?.documents?.forEach {
                            val ourModel = OurModel()
                            ourModel.url = it.data?.getValue("url").toString()
                            ourModel.filename = it.data?.getValue("filename").toString()
                            ourModel.tag = it.data?.getValue("tag").toString()
                            ourModel.title = it.data?.getValue("title").toString()
                            ourModel.id = it.id
                            data.add(ourModel)
                        }
                        // The dialog is dismissed before binding, so it closes even when no
                        // document matched.
                        hideLoading()

                        setListData()
                    }
                })
                .addOnFailureListener {
                    showError()
                }
    }

    /**
     * Routes adapter play taps to checkFileExists and set-as taps to setAs, then binds the
     * adapter. The no-data layout serves as the empty view, so it shows whenever the list has no
     * items.
     */
    private fun setListData() {

        val callBack = object : PlayRingtoneCallBack {
            override fun onPlay(url: String, title: String, id: String) {
                checkFileExists(url, title, id)
            }

            // The adapter passes the path its download is saved under.
            override fun onSetAs(path: String, title: String) {
                setAs(path, title)
            }
        }


        val adapter = OurToneAdapter(this, data, callBack)

        list_videos.emptyView = layout_no_data

        list_videos.adapter = adapter

        list_videos.setOnItemClickListener { adapterView, view, position, l ->
        }
    }

    /**
     * A submitted query opens SearchActivity with the text in the "query" extra. Returning false
     * leaves the SearchView's default submit handling in place, and text changes are ignored. The
     * cast to SearchView throws if the search item has no action view.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = menu?.findItem(R.id.search)?.actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                val intent = Intent(this@OurTonesActivity, SearchActivity::class.java)
                intent.putExtra("query", query)
                startActivity(intent)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })

        return true
    }

    /**
     * Only the downloads item is handled here, by opening Downloads; every item still falls
     * through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId

        if (id == R.id.action_downloads) {
            startActivity(Intent(this, Downloads::class.java))
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Each call replaces the stored reference, so hideLoading can only dismiss the most recent
     * dialog.
     */
    private fun showLoading(msg: String) {
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(msg)
        progressDialog?.show()
    }

    /**
     * Does nothing when no dialog was ever created or it is already closed; exceptions from
     * dismiss are printed and swallowed.
     */
    private fun hideLoading() {
        try {
            if (progressDialog != null) {
                if (progressDialog?.isShowing!!)
                    progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Dismisses any loading dialog first, so the alert is not left stacked under a spinner.
     */
    private fun showError() {
        hideLoading()

        AlertDialog.Builder(this)
                .setMessage("Error getting data. Please check your internet.")
                .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0?.dismiss()
                    }
                })
                .show()
    }

    /**
     * The ad call comes before finishing, and the shared player is released so audio stops when
     * leaving.
     */
    override fun onBackPressed() {
        showInterstitialAd()
        mediaPlayer.release()
        super.onBackPressed()
    }

    /**
     * Loading starts at creation so an ad has the whole visit to become ready before back is
     * pressed.
     */
    private fun loadAds() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstial_ad_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Three cases: a loaded ad shows at once; an ad still loading gets a listener that shows it
     * when loading ends; otherwise nothing is shown.
     */
    private fun showInterstitialAd() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            if (mInterstitialAd.isLoading) {
                mInterstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mInterstitialAd.show()
                    }
                }
            }

        }

    }

    /**
     * Requests storage read and write together. When all are granted nothing happens. A permanent
     * denial opens the settings dialog. Any other denial calls this method again, so the prompt
     * repeats until the user either grants or permanently denies. Rationale requests continue
     * without showing an explanation. Errors only show a toast, and onSameThread delivers
     * callbacks on the calling thread.
     */
    private fun requestPermission() {

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // act only if some permission is still missing
                        if (!report.areAllPermissionsGranted()) {

                            // check for permanent denial of any permission
                            if (report.isAnyPermissionPermanentlyDenied) {
                                // show alert dialog navigating to Settings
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
                        token.continuePermissionRequest()
                    }
                }).withErrorListener(object : PermissionRequestErrorListener {
                    override fun onError(error: DexterError?) {
                        Toast.makeText(applicationContext, "Error occurred! ", Toast.LENGTH_SHORT)
                                .show()
                    }
                })
                .onSameThread()
                .check()

    }

    /**
     * The single button closes the dialog and then sends the user to this app's details page,
     * where storage can be enabled.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings > Permissions > enable Storage.")
        builder.setPositiveButton(
                "GOTO SETTINGS",
                object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface, p1: Int) {
                        p0.cancel()
                        openSettings()
                    }
                })
        builder.show()

    }

    /**
     * The package: uri built from this app's package name opens its own details screen, started
     * with request code 101.
     */
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }


    /**
     * One player is shared by startAudioPlay, the play/pause button and the lifecycle methods;
     * onBackPressed and onStop both release it, and onRestart makes a new one.
     */
    var mediaPlayer: MediaPlayer = MediaPlayer()
        private set


    override fun onStop() {
        mediaPlayer.release()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        mediaPlayer = MediaPlayer()
    }

    /**
     * Closes a loading dialog still open when the activity goes away, for example while the
     * Firestore query is running.
     */
    override fun onDestroy() {
        hideLoading()
        super.onDestroy()
    }

    /**
     * The argument may be a local file path or a remote url. The shared player is stopped and
     * reset so a new source can be set even mid-playback. prepareAsync returns at once, and the
     * prepared listener later shows the button with the pause icon and starts playback. The button
     * then toggles between pause and play based on isPlaying. A source that can't be set is only
     * printed and not prepared.
     */
    private fun startAudioPlay(s: String) {


        Log.d("Alex", s)

        mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)

        try {
            mediaPlayer.setDataSource(s)
            mediaPlayer.prepareAsync()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(p0: MediaPlayer?) {
                fabPlayPause.show()
                fabPlayPause.setImageDrawable(
                        ContextCompat.getDrawable(
                                this@OurTonesActivity,
                                R.drawable.ic_pause
                        )
                )
                p0?.start()
            }

        })

        fabPlayPause.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (mediaPlayer.isPlaying) {
                    fabPlayPause.setImageDrawable(resources.getDrawable(R.drawable.ic_play))
                    mediaPlayer.pause()
                } else {
                    fabPlayPause.setImageDrawable(resources.getDrawable(R.drawable.ic_pause))
                    mediaPlayer.start()
                }
            }
        })
    }

    /**
     * Builds a media store entry for the file at this path. The title is the given text and the
     * size is the file length, which is 0 for a missing file. The MIME type is audio/mp3, and the
     * entry is flagged as a ringtone but not a notification, alarm or music. The duration is read
     * from a separate local player, prepared and then released. The entry is inserted into the
     * audio collection for that path unless a row for the file exists, and that uri is captured by
     * all three sheet buttons; a refused insert is told by a toast and the sheet stays as it was.
     */
    private fun setAs(path: String, title: String) {

        val file = File(path)

        Log.d("Alex", file.absolutePath)

        val mediaPlayer = MediaPlayer()

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)

        try {
            mediaPlayer.setDataSource(file.absolutePath)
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

        Log.d("Alex", file.absolutePath)


        val content = ContentValues()
        content.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        content.put(MediaStore.MediaColumns.TITLE, title)
        content.put(MediaStore.MediaColumns.SIZE, file.length())
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        content.put(MediaStore.Audio.Media.ARTIST, "")
        content.put(MediaStore.Audio.Media.DURATION, mediaPlayer.duration)
        mediaPlayer.release()
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
        content.put(MediaStore.Audio.Media.IS_ALARM, false)
        content.put(MediaStore.Audio.Media.IS_MUSIC, false)

        val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)
        val newUri = MediaStoreRows.rowFor(contentResolver, uri, file.absolutePath, content)
        if (newUri == null) {
            Toast.makeText(this, "Unable to set this audio", Toast.LENGTH_SHORT).show()
            return
        }

        // Tapping set-as while the sheet is open closes it instead, so repeated taps alternate
        // between open and closed.
        if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // From API 23 on, changing a default sound needs the write-settings grant checked by
        // canWrite. Without it, writeSettings sends the user to grant it and nothing is set. Below
        // 23 the uri is set directly. Success hides the sheet and shows a toast. The inner M check
        // repeats the outer one, since M is API 23.
        setAsRingtone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this@OurTonesActivity)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                this@OurTonesActivity,
                                RingtoneManager.TYPE_RINGTONE, newUri
                        )

                        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        Toast.makeText(
                                this@OurTonesActivity,
                                "Ringtone Set Successfully",
                                Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            writeSettings()
                        }
                    }
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this@OurTonesActivity,
                            RingtoneManager.TYPE_RINGTONE, newUri
                    )

                    sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    Toast.makeText(
                            this@OurTonesActivity,
                            "Ringtone Set Successfully",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }

        })

        // Same flow as the ringtone button, setting newUri as the default notification sound.
        setAsNotification.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this@OurTonesActivity)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                this@OurTonesActivity,
                                RingtoneManager.TYPE_NOTIFICATION, newUri
                        )

                        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        Toast.makeText(
                                this@OurTonesActivity,
                                "Notification Set Successfully",
                                Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            writeSettings()
                        }
                    }
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this@OurTonesActivity,
                            RingtoneManager.TYPE_NOTIFICATION, newUri
                    )

                    sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    Toast.makeText(
                            this@OurTonesActivity,
                            "Notification Set Successfully",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }

        })

        // Same flow again, setting newUri as the default alarm sound.
        setAsAlarm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this@OurTonesActivity)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                this@OurTonesActivity,
                                RingtoneManager.TYPE_ALARM, newUri
                        )

                        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        Toast.makeText(
                                this@OurTonesActivity,
                                "Alarm Set Successfully",
                                Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            writeSettings()
                        }
                    }
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            this@OurTonesActivity,
                            RingtoneManager.TYPE_ALARM, newUri
                    )

                    sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    Toast.makeText(
                            this@OurTonesActivity,
                            "Alarm Set Successfully",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }

        })

    }

    /**
     * Looks for a downloaded copy under Constants.FILE_DIR, creating the directory if absent;
     * mkdir creates only the last level, so parent directories must already exist. The name is
     * "No.", then the title with spaces turned into underscores, then "." and the id, then ".mp3".
     * For example, title "Happy Song" and id "a1" give ".../No.Happy_Song.a1.mp3".
     */
    private fun checkFileExists(url: String, title: String, id: String) {
        val dir = Constants.FILE_DIR
        val direct = File(dir)

        if (!direct.exists()) {
            direct.mkdir()
        }

        val fileName = "No." + title.replace(" ", "_") + "." + id

        val rootDir = direct.absolutePath

        val path = rootDir + "/" + fileName + ".mp3"


        // Play the downloaded copy if present, otherwise stream from the url
        val file = File(path)
        if (file.exists()) {
            startAudioPlay(path)
        } else {
            startAudioPlay(url)
        }

    }

    /**
     * Acts only when the write-settings grant is missing. The button closes the dialog and opens
     * the system screen where this app can be allowed to modify settings. canWrite exists only
     * from API 23, which is why callers check the version first.
     */
    private fun writeSettings() {
        if (!Settings.System.canWrite(this)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Need Permissions")
            builder.setMessage("This app needs permission to use this feature. You can grant them in app Click on App Icon > Check Allow modifying system settings.")
            builder.setPositiveButton(
                    "GOTO SETTINGS",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface, p1: Int) {
                            p0.cancel()
                            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            startActivity(intent)
                        }
                    })
            builder.show()
        }
    }
}
