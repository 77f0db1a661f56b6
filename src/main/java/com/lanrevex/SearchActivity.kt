/*
 * Runs a video search and lists the results. onCreate logs an analytics event, sets up the toolbar
 * and builds the Retrofit Api. It then calls handleIntent, which reads the "query" extra and, when
 * the device is online, shows a progress dialog and queues a search for that query and the
 * device's country. A successful response is stored in data, bound to the list, and used to open
 * SingleVideo when a row is tapped. The fields call and progressDialog are shared so that
 * onDestroy can cancel the pending request and dismiss the dialog.
 */
package com.lanrevex

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import com.google.firebase.analytics.FirebaseAnalytics
import com.lanrevex.adapters.SrchVideosAdapter
import com.lanrevex.models.searchvideos.SrchVideos
import com.lanrevex.utils.Api
import com.lanrevex.utils.Constants
import com.lanrevex.utils.Network

import java.util.Locale

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SearchActivity : AppCompatActivity(){
    /**
     * Each showLoading call replaces this reference, so hideLoading can dismiss only the most
     * recent dialog.
     */
    private var progressDialog : ProgressDialog? = null
    /**
     * Body of the last successful search; it stays null until the first one arrives and is read
     * again at click time.
     */
    internal var data: SrchVideos? = null
    private var api: Api? = null
    /**
     * Kept so onDestroy can cancel the pending request; each new search replaces it.
     */
    private var call: Call<SrchVideos>? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var searchQuery: String? = null
    private fun logFirebaseEvent() {
        // The instance is fetched here, so logEvent below always has a non-null field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SeachActivity")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SeachActivity")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        logFirebaseEvent()
        setBackToolbar()
        // Must run before handleIntent, because getData uses api through a safe call and would
        // send nothing while it is null.
        prepareNetwork()
        handleIntent(intent)
    }

    /**
     * Repeats the search with the new intent's query without recreating the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
         // A null intent or a missing extra leaves searchQuery null.
         searchQuery = intent?.getStringExtra("query")
        startDataConnection()
    }

    private fun startDataConnection(){
        // When offline, no request is made and only the error dialog appears.
        if(Network.isConnected(this)){
            showLoading("Loading...")
            getData()
        }else{
            showError()
        }
    }

    private fun prepareNetwork(){
        val client = OkHttpClient()
        val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        api = retrofit.create(Api::class.java)
    }

    private fun getData() {
        // The country comes from the default locale, for example "US"; a null query is sent as the
        // text "null".
        call = api?.getVideosBySearch(Locale.getDefault().country,searchQuery.toString())

        call?.enqueue(object: Callback<SrchVideos> {
            override fun onResponse(call: Call<SrchVideos>, response: Response<SrchVideos>) {
                runOnUiThread {
                    if(!response.isSuccessful){
                        showError()
                    }
                }
                // Returns so that an error response's body is never read or bound to the list.
                if(!response.isSuccessful) return
                try {
                    // A successful response can still have a null body, in which case the adapter
                    // receives null items.
                    data = response.body()
                    hideLoading()
                    setListData()
                } catch (e: Exception) {
                    showError()
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<SrchVideos>, t: Throwable) {
                // A request cancelled by onDestroy ends here silently, so no dialog is shown for a
                // finishing activity.
                if (call.isCanceled) return
                showError()
                t.printStackTrace()
            }
        })
    }

    /**
     * Builds a new adapter on every call, and the click listener reads data when the click
     * happens, so position indexes the current items.
     */
    internal fun setListData() {
        val adapter = SrchVideosAdapter(this, data?.items)
        val listView = findViewById<ListView>(R.id.list_videos)
        listView.adapter = adapter
        listView.onItemClickListener = object:AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, itemView: View?, position: Int, rowId: Long) {
                val videoId = data?.items?.get(position)?.id?.videoId
                Log.d("Morgan", "$videoId")
                val intent = Intent(this@SearchActivity, SingleVideo::class.java)
                // The video id and title are passed as the "id" and "title" extras; either one can
                // be null if the item lacks it.
                intent.putExtra("id", data?.items?.get(position)?.id?.videoId)
                intent.putExtra("title", data?.items?.get(position)?.snippet?.title)
                startActivity(intent)
            }
        }
    }


    override fun onDestroy() {
        // Cancelling first makes onFailure see isCanceled and return without showing a dialog.
        call?.cancel()
        hideLoading()
        super.onDestroy()
    }

    private fun showLoading(text: String){
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(text)
        progressDialog?.show()
    }

    fun hideLoading(){
        try{
            // The isShowing check and the try block guard against dialogs that were never shown or
            // whose window is already gone.
            if(progressDialog?.isShowing == true){
                progressDialog?.dismiss()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun showError(){
        // The loading dialog is dismissed before the alert appears, so the two never stack.
        hideLoading()
        AlertDialog.Builder(this)
                .setMessage("Error getting data. Please check your internet.")
                .setPositiveButton("OK", object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        di?.dismiss()
                    }
                })
                .show()
    }
    private fun setBackToolbar() {
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow, enabled in setBackToolbar, simply finishes this activity.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
