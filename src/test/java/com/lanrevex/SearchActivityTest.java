/*
 * Runs SearchActivity against a local Backend that serves three entries: two videos, and a channel
 * that has no video id. Each test sets Constants.BASE_URL before the activity is built. The tests
 * cover listing matches and opening them in SingleVideo, a subcategory launch from SubCategories,
 * and the error dialog after an unsuccessful answer or with no network. They also cover leaving
 * before an error answer arrives. The list's adapter stays null until an answer is listed, and
 * videos waits on exactly that.
 */
package com.lanrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrevex.utils.Constants;

import backend.Backend;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own backend, started and
     * shut down around it.
     */
    private final Backend backend = new Backend();

    @Before
    public void startBackend() throws Exception {
        File audio = new File(app.getCacheDir(), "any.m4a");
        // The shared audio file is not created here, because these tests read only titles and ids.
        backend.add("vid1", "Piano Love Theme", audio).add("vid2", "Rock Anthem", audio).add(null, "Love Channel", audio).start();
        Constants.BASE_URL = backend.baseUrl();
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    /**
     * Drives the main looper until the adapter is set. It fails after 300 rounds of 50 ms, about
     * 15 seconds.
     */
    private static ListView videos(SearchActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.list_videos);
        waitFor("the answer is listed", () -> list.getAdapter() != null);
        return list;
    }

    private SearchActivity search(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void searchListsTheMatchingVideosAndOpensOne() throws Exception {
        SearchActivity activity = search(new Intent(app, SearchActivity.class).putExtra("query", "love"));
        ListView list = videos(activity);
        // "love" matches "Piano Love Theme" and "Love Channel" but not "Rock Anthem", which gives
        // two rows with the video first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Piano Love Theme", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted(activity);
        assertEquals(SingleVideo.class.getName(), intent.getComponent().getClassName());
        assertEquals("vid1", intent.getStringExtra("id"));
        assertEquals("Piano Love Theme", intent.getStringExtra("title"));

        // a channel has no video id
        list.performItemClick(null, 1, 1);
        // Building SingleVideo from the channel's intent is what raises the toast.
        Robolectric.buildActivity(SingleVideo.class, nextStarted(activity)).setup();
        assertEquals("Invalid Data.", ShadowToast.getTextOfLatestToast());

        // A query that matches nothing still sets an adapter, with zero rows, so the wait ends.
        assertEquals(0, videos(search(new Intent(app, SearchActivity.class).putExtra("query", "jazz"))).getAdapter().getCount());
    }

    @Test
    public void aSubcategoryOfAnotherCategoryListsItsVideos() throws Exception {
        // The category here is not Our Ringtones. The started intent is built as a SearchActivity,
        // and it must list only the Rock match.
        Intent intent = new Intent(app, SubCategories.class).putExtra("cat", "Movies").putExtra("sub", "[\"Rock\"]");
        SubCategories categories = Robolectric.buildActivity(SubCategories.class, intent).setup().get();
        ((ListView) categories.findViewById(R.id.list_category)).performItemClick(null, 0, 0);
        ListAdapter videos = videos(search(nextStarted(categories))).getAdapter();
        assertEquals(1, videos.getCount());
        assertEquals("Rock Anthem", videos.getItem(0));
    }

    @Test
    public void anUnsuccessfulAnswerOrNoNetworkShowsTheError() throws Exception {
        // Under this base url the search gets an unsuccessful answer, which must show the dialog
        // and leave the adapter null.
        Constants.BASE_URL = backend.baseUrl() + "moved/";
        SearchActivity failed = search(new Intent(app, SearchActivity.class).putExtra("query", "love"));
        waitFor("the error shows", () -> "Error getting data. Please check your internet.".equals(latestDialogMessage()));
        assertNull(((ListView) failed.findViewById(R.id.list_videos)).getAdapter());

        // The dialog is dismissed first, because latestDialogMessage returns null for a dialog
        // that is no longer showing, so the next check reads only the new one.
        ShadowDialog.getLatestDialog().dismiss();
        Constants.BASE_URL = "http://localhost:1/";
        // The error is asserted right after setup with no wait, so with no active network it must
        // show without any request finishing. The unreachable port keeps any request that is made
        // from succeeding.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(new Intent(app, SearchActivity.class).putExtra("query", "love"));
        assertEquals("Error getting data. Please check your internet.", latestDialogMessage());
    }

    @Test
    public void leavingWhileTheSearchRunsCancelsIt() throws Exception {
        // The 500 answer arrives about a second later, after the activity is destroyed, and must
        // show no dialog.
        leaveWhileAnErrorIsOnItsWay(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("query", "love"));
    }
}
