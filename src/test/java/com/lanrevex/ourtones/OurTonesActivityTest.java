/*
 * Tests the ringtone list screen under Robolectric against the in-memory Firestore. seed writes
 * one ringtone document, and launch starts the screen for the Our Ringtones category and a
 * subcategory. The tests cover the list filtered by tag, the offline dialog, the search box and
 * downloads menu, and the storage permission flow through Dexter, where answer plays the user's
 * choice into Dexter's own activity. seed and launch are package-level so RingtoneRowsTest reuses
 * them.
 */
package com.lanrevex.ourtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.karumi.dexter.DexterActivity;
import com.lanrevex.AppTest;
import com.lanrevex.Downloads;
import com.lanrevex.R;
import com.lanrevex.SearchActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class OurTonesActivityTest extends AppTest {

    /**
     * Stores one document in the ringtones collection under id, with url, a filename of the title
     * plus .mp3, the tag and the title; seeding the same id again replaces it.
     */
    static void seed(String id, String title, String tag, String url) {
        Map<String, Object> document = new HashMap<>();
        document.put("url", url);
        document.put("filename", title + ".mp3");
        document.put("tag", tag);
        document.put("title", title);
        FirebaseFirestore.getInstance().collection("ringtones").document(id).set(document);
    }

    /**
     * setup runs create, start and resume, so by the time this returns the screen has already
     * checked the network and asked for permissions.
     */
    static ActivityController<OurTonesActivity> launch(Context context, String subcat) {
        Intent intent = new Intent(context, OurTonesActivity.class).putExtra("cat", "Our Ringtones").putExtra("subcat", subcat);
        return Robolectric.buildActivity(OurTonesActivity.class, intent).setup();
    }

    @Test
    public void listsTheRingtonesTaggedWithTheSubcategory() throws Exception {
        seed("love1", "Love Song", "Love", "http://localhost/1.mp3");
        seed("love2", "Sweet Tune", "Love", "http://localhost/2.mp3");
        seed("fun1", "Funny Bell", "Funny", "http://localhost/3.mp3");
        ListView list = launch(app, "Love").get().findViewById(R.id.list_videos);
        // The list fills only after the query finishes, so the test polls; the Funny document must
        // not be counted among the two.
        waitFor("two ringtones listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, list.getEmptyView().getVisibility());

        // A tag no document carries still gives the list an adapter, with zero rows and the empty
        // view showing.
        ListView untagged = launch(app, "Nobody tagged this").get().findViewById(R.id.list_videos);
        waitFor("the no-data view shows", () -> untagged.getAdapter() != null && untagged.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals(0, untagged.getAdapter().getCount());
    }

    @Test
    public void offlineShowsTheErrorDialogInsteadOfFetching() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OurTonesActivity activity = launch(app, "Love").get();
        assertEquals("Error getting data. Please check your internet.", latestDialogMessage());
        // No adapter means no fetch was made.
        assertNull(((ListView) activity.findViewById(R.id.list_videos)).getAdapter());
    }

    @Test
    public void searchBoxOpensTheVideoSearchAndMenuOpensDownloads() {
        OurTonesActivity activity = launch(app, "Love").get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("piano", true);
        // Submitting the query in the toolbar's search view starts the search screen with the text
        // as its query extra.
        Intent search = nextStarted(activity);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("piano", search.getStringExtra("query"));

        // clickMenuItem drives the screen's menu handling directly, without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        assertEquals(Downloads.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void storagePermissionThroughDexter() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String needPermissions = "This app needs permission to use this feature. You can grant them in app settings > Permissions > enable Storage.";

        // With storage denied, launching the screen makes Dexter start its own activity to ask for
        // it.
        shadowOf(app).denyPermissions(storage);
        OurTonesActivity activity = launch(app, "Love").get();
        Intent dexter = nextStarted(activity);
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        shadowOf(app).grantPermissions(storage);
        // Granting both permissions keeps the settings dialog away.
        answer(dexter, storage, PackageManager.PERMISSION_GRANTED);
        assertNotEquals(needPermissions, latestDialogMessage());

        shadowOf(app).denyPermissions(storage);
        // A denial while the rationale may still be shown counts as temporary, not permanent.
        rationale(storage, true);
        activity = launch(app, "Love").get();
        answer(nextStarted(activity), storage, PackageManager.PERMISSION_DENIED);
        assertNotEquals(needPermissions, latestDialogMessage());
        Intent again = nextStarted(activity);
        assertEquals("a denial that is not permanent asks again", DexterActivity.class.getName(), again.getComponent().getClassName());

        // With no rationale allowed the next denial counts as permanent, so the screen shows the
        // dialog pointing to app settings.
        rationale(storage, false);
        answer(again, storage, PackageManager.PERMISSION_DENIED);
        assertEquals(needPermissions, latestDialogMessage());
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        // The loop above empties the queue of started-for-result intents, so the next one read
        // after the positive button is the settings intent.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen opens on this app's own package.
        assertEquals("package:com.lanrevex", settings.intent.getDataString());
        assertEquals(101, settings.requestCode);
    }

    /**
     * Sets the shadow package manager's rationale flag for each permission; Dexter reads it to
     * tell a permanent denial from a temporary one.
     */
    private void rationale(String[] permissions, boolean show) {
        for (String permission : permissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /** Dexter's activity, started from the screen's intent, gets the user's answer for every permission. */
    private static void answer(Intent dexter, String[] permissions, int result) {
        // Building Dexter's activity from the started intent lets its request reach the permission
        // callback.
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        // Every permission gets the same result, filled from one value.
        request.onRequestPermissionsResult(42, permissions, results);
        // Idling the main looper runs the callbacks posted by Dexter before the test reads any
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
