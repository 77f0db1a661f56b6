/*
 * Binds a list of OurModel tones to list rows, each with play, download, set-as and two share
 * buttons. Play and set-as requests are passed to the PlayRingtoneCallBack supplied by the host.
 * Downloads go through PRDownloader into a "Ringtones2018" folder on external storage. Whether a
 * row shows the download icon or the share panel depends on whether a file exists at the path
 * built by getFilePath. When a download completes, notifyDataSetChanged reruns getView so that
 * check can flip. The file name rule, "No.<title>.<id>.mp3" with spaces, colons and apostrophes
 * turned into underscores, is written out in startDownload, getFilePath and getFile. The download
 * folder comes from external storage while lookups use Constants.FILE_DIR, so the two must name
 * the same directory for a row to switch to sharing.
 */
package com.lanrevex.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.lanrevex.R
import com.lanrevex.models.OurModel
import com.lanrevex.utils.Constants
import com.lanrevex.utils.PlayRingtoneCallBack

import java.io.File
import java.util.ArrayList

import kotlin.math.roundToInt

class OurToneAdapter(activity: Activity, data: ArrayList<OurModel>, playRingtoneCallBack: PlayRingtoneCallBack) : BaseAdapter() {

    /**
     * Held by reference: getView reads it by position, and getCount returns its size.
     */
    private var data: ArrayList<OurModel>
    private val inflater: LayoutInflater
    /**
     * Receives play and set-as requests. What happens with them is up to the implementer.
     */
    internal var playRingtoneCallBack: PlayRingtoneCallBack
    internal var context: Context
    private val fileAll: File

    init {
        context = activity
        this.data = data
        this.playRingtoneCallBack = playRingtoneCallBack

        val folder = Environment.getExternalStorageDirectory()
        val path = folder.getAbsoluteFile().toString() + "/Ringtones2018"
        fileAll = File(path)

        // Row inflation uses the context's layout inflater service.
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    }

    override fun getCount(): Int {
        return if (data.size > 0) data.size else 0
    }

    override fun getItem(i: Int): Any {
        return data[i]
    }

    /**
     * The row id is just the position, so ids shift whenever the list changes.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Reuses convertView and the ViewHolder stored in its tag when one is given; otherwise it
     * inflates a row and attaches a new holder. Every listener is set again on each bind and
     * captures this position's itemData, so a recycled row acts on the tone it now shows.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val itemview: View
        val viewHolder: ViewHolder
        if (convertView != null) {
            itemview = convertView
            viewHolder = itemview.tag as ViewHolder
        } else {
            itemview = inflater.inflate(R.layout.our_tone_item, null)
            viewHolder = ViewHolder(itemview)
            itemview.tag = viewHolder
        }

        val itemData = data[position]

        viewHolder.categoryTitle?.setText(itemData.title)

        if (null != viewHolder.playTone) {
            viewHolder.playTone!!.setOnClickListener { playRingtoneCallBack.onPlay(itemData.url, itemData.title, itemData.id) }
        }

        if (null != viewHolder.downloadTone) {

            viewHolder.downloadTone!!.setOnClickListener {
                // The toast appears as soon as the download is queued, before any bytes arrive.
                startDownload(itemData.title, itemData.id, itemData.url, viewHolder.downloadTone!!, viewHolder.shareView!!)
                Toast.makeText(context, "Downloading Audio..", Toast.LENGTH_SHORT).show()
            }
        }


        if (viewHolder.audioSetAs != null) {
            viewHolder.audioSetAs!!.setOnClickListener {
                // Set-as receives the expected local path whether or not the file exists. For
                // example, title "Don't Stop" with id "7" gives ".../No.Don_t_Stop.7.mp3".
                val filepath = getFilePath(itemData.title, itemData.id)
                playRingtoneCallBack.onSetAs(filepath, itemData.title)
            }

        }


        if (viewHolder.whatsappShare != null) {
            // If the file is not on disk yet, tapping this button does nothing.
            viewHolder.whatsappShare!!.setOnClickListener { if (checkFileExists(itemData.title, itemData.id)) startWhatsAppShare(getFile(itemData.title, itemData.id)) }
        }



        if (viewHolder.directShare != null) {
            viewHolder.directShare!!.setOnClickListener {
                if (checkFileExists(itemData.title, itemData.id)) {
                    startFullShare(getFile(itemData.title, itemData.id))
                }
            }
        }



        // Visibility is set in both branches on every bind, so a recycled row never keeps the
        // previous tone's state. The !! here requires the row layout to contain both downloadTone
        // and shareView.
        if (checkFileExists(itemData.title, itemData.id)) {
            showShare(viewHolder.downloadTone!!, viewHolder.shareView!!)
        } else {
            viewHolder.downloadTone!!.visibility = View.VISIBLE
            viewHolder.shareView!!.visibility = View.GONE
        }


        return itemview


    }

    /**
     * Creates the Ringtones2018 folder if needed, names the file by the same rule as getFilePath,
     * and queues the download at url. mkdir creates only the last folder level.
     */
    private fun startDownload(title: String, id: String, url: String, downloadTone: ImageView, shareView: LinearLayout) {

        val folder = Environment.getExternalStorageDirectory()
        Log.d("RingtoneLog", folder.getAbsoluteFile().toString())

        val sdCard = Environment.getExternalStorageDirectory()
        val dir = File(sdCard.getAbsoluteFile().toString() + "/Ringtones2018")
        if (!dir.exists()) {
            dir.mkdir()
        }

        val dirPath = dir.getAbsolutePath()
        var name = title
        // For example, "Rock: It's On" with id "12" becomes "No.Rock__It_s_On.12.mp3". The colon
        // and the space after it each become an underscore.
        name = name.replace(" ", "_").replace(":", "_").replace("'", "_")
        name = "No.$name.$id.mp3"


        PRDownloader.download(url, dirPath, name).build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener { }
                .setOnStartOrResumeListener { }
                // Computes the download percentage; the value is not used
                .setOnProgressListener(OnProgressListener { progress -> (if (progress?.currentBytes == null || progress.totalBytes <= 0) null else byteToKb(progress?.currentBytes)?.div(byteToKb(progress?.totalBytes)!!)?.times(100)?.roundToInt()) })
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        Log.d("RingtoneLog", "Download Complete")
                        // rows are bound again, as the row's views may show another tone by now
                        notifyDataSetChanged()
                    }

                    // Only a log line and a toast are produced, so the row keeps showing the
                    // download icon.
                    override fun onError(error: com.downloader.Error) {
                        Log.d("RingtoneLog", "Download Error ")
                        Toast.makeText(context, "Download Failed", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    private fun showShare(downloadTone: ImageView, shareView: LinearLayout) {
        downloadTone.visibility = View.GONE
        shareView.visibility = View.VISIBLE
    }

    /**
     * Returns null for null input; otherwise divides by 1024, so 2048 gives 2.0.
     */
    private fun byteToKb(longValue: Long?): Double? {
        return longValue?.toDouble()?.div(1024)
    }

    /**
     * Uses the same path that set-as and sharing use, so a file downloaded under another name is
     * not found.
     */
    private fun checkFileExists(title: String, id: String): Boolean {
        val filepath = getFilePath(title, id)
        val file = File(filepath)
        return file.exists()
    }

    /**
     * Creates the Constants.FILE_DIR folder if it is missing, then returns "<dir>/No.<cleaned
     * title>.<id>.mp3" without checking that the file exists.
     */
    private fun getFilePath(title: String, id: String): String {
        val sdCard = File(Constants.FILE_DIR)
        val dir = File(sdCard.absoluteFile.toString())
        if (!dir.exists()) {
            dir.mkdir()
        }

        val dirPath = dir.absolutePath
        var name = title

        name = name.replace(" ", "_").replace(":", "_").replace("'", "_")
        name = "No.$name.$id"
        return "$dirPath/$name.mp3"
    }

    /**
     * Builds the same path as getFilePath and wraps it in a File for the share intents.
     */
    private fun getFile(title: String, id: String): File {
        val sdCard = File(Constants.FILE_DIR)
        val dir = File(sdCard.getAbsoluteFile().toString())
        if (!dir.exists()) {
            dir.mkdir()
        }

        val dirPath = dir.getAbsolutePath()
        var name = title
        name = name.replace(" ", "_").replace(":", "_").replace("'", "_")
        name = "No.$name.$id"
        val filepath = "$dirPath/$name.mp3"

        return File(filepath)

    }

    /**
     * The authority is the package name plus ".provider", which must match a declared FileProvider
     * whose paths cover this file. Otherwise getUriForFile throws, and the exception is caught and
     * printed. The read-grant flag lets the receiving app open the content URI.
     */
    private fun startFullShare(file: File) {
        try {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            val share = Intent(Intent.ACTION_SEND)
            share.type = "audio/*"
            share.putExtra(Intent.EXTRA_STREAM, uri)
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(share, "Share image using"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same as startFullShare, except setPackage limits the chooser to that one package. Failures
     * are caught and printed in the same way.
     */
    private fun startWhatsAppShare(file: File) {
        try {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "audio/*"
            shareIntent.setPackage("com.whatsapp")
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(shareIntent, "Share image using"))

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Holds each row's child views, looked up once when the row is inflated. Any id missing from
     * the layout leaves its field null, which the null checks in getView skip over.
     */
    class ViewHolder {
        private var categoryImage: ImageView? = null
        var categoryTitle: TextView? = null
        var playTone: ImageView? = null
        var downloadTone: ImageView? = null
        var shareView: LinearLayout? = null
        var whatsappShare: Button? = null
        var directShare: Button? = null
        var audioSetAs: Button? = null

        constructor(view: View) {
            categoryImage = view.findViewById(R.id.category_image)
            categoryTitle = view.findViewById(R.id.category_title)
            playTone = view.findViewById(R.id.playTone)
            downloadTone = view.findViewById(R.id.downloadTone)
            whatsappShare = view.findViewById(R.id.whatsapp_share)
            directShare = view.findViewById(R.id.direct_share)
            shareView = view.findViewById(R.id.shareView)
            audioSetAs = view.findViewById(R.id.audio_set_as)
        }


    }
}
