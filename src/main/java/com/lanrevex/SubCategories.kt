/*
 * Shows the sub-categories of one category as a tappable list and opens the next screen for the
 * row that is tapped. In onCreate the category comes from the "cat" extra and the sub-categories
 * come from the "sub" extra as a JSON array string. After a banner ad is requested and an
 * analytics event is logged, loadData parses that string into subCatList and calls setListData to
 * bind the adapter and the click handler. The handler reads cat only when a row is tapped, so cat
 * must be set before any tap can occur.
 */
package com.lanrevex

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.widget.AdapterView

import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanrevex.adapters.CategoriesAdapter
import com.lanrevex.ourtones.OurTonesActivity

import kotlinx.android.synthetic.main.activity_sub_categories.*

import org.json.JSONArray
import org.json.JSONException

class SubCategories : AppCompatActivity() {

    /**
     * Filled only by loadData. The adapter is built over this list, so the rows appear in the JSON
     * array's order.
     */
    private var subCatList = mutableListOf<String>()

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Holds the "cat" extra. It can be read from outside the class but is written only here, and
     * the click handler uses it to pick the target screen.
     */
    var cat: String = ""
        private set


    /**
     * Logs SELECT_CONTENT with the category as both item id and item name. It runs after cat is
     * read in onCreate, so the event carries that value.
     */
    private fun logFirebaseEvent() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()

        params.putString(FirebaseAnalytics.Param.ITEM_ID, cat)
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, cat)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, cat)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cat)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }


    /**
     * For example, the string ["Love","Funny"] gives two rows in that order, and optString turns a
     * number element 5 into "5". If the JSON is malformed, the exception is printed and
     * setListData never runs, so the list gets no adapter.
     */
    private fun loadData(jsonString: String) {

        try {
            val subCats = JSONArray(jsonString)
            for (i in 0 until subCats.length()) {
                val subCat = subCats.optString(i)
                subCatList.add(subCat)
            }

            setListData()
        } catch (e: JSONException) {
            e.printStackTrace()

        }

    }


    private fun setListData() {

        val adapter = CategoriesAdapter(this, subCatList)

        list_category.setAdapter(adapter)

        // Each tap sends the current cat and the tapped row's text as extras to the next screen.
        list_category.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->


            if (cat.equals("Our Ringtones")) {
                val intent = Intent(this@SubCategories, OurTonesActivity::class.java)
                intent.putExtra("cat", cat)
                intent.putExtra("subcat", parent.getItemAtPosition(position).toString())
                startIntent(intent)

            } else {
                // Any category other than the exact string "Our Ringtones" lands here, and the
                // tapped text is passed twice: once as subcat and once as the search query.
                val intent = Intent(this@SubCategories, SearchActivity::class.java)
                intent.putExtra("cat", cat)
                intent.putExtra("subcat", parent.getItemAtPosition(position).toString())
                intent.putExtra("query", parent.getItemAtPosition(position).toString())
                startIntent(intent)


            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_categories)
        setSupportActionBar(toolbar)
        loadAds()

        cat = intent.getStringExtra("cat")
        logFirebaseEvent()

        if (cat != null && cat.isEmpty()) {
            Snackbar.make(toolbar, "Invalid Category selected.", Snackbar.LENGTH_SHORT).show()
            onBackPressed()
        }


        // An absent or zero-length "sub" shows a snackbar and leaves the screen instead of
        // parsing.
        val sub = intent.getStringExtra("sub")
        if (sub == null || sub.length == 0) {
            Snackbar.make(toolbar, "Unknown Error", Snackbar.LENGTH_SHORT).show()
            onBackPressed()
        } else {

            loadData(sub)
        }


    }


    /**
     * Requests a default banner ad for the adView in the layout.
     */
    private fun loadAds() {
        val request = AdRequest.Builder().build()
        adView.loadAd(request)
    }


    private fun startIntent(intent: Intent) {
        startActivity(intent)
    }
}
