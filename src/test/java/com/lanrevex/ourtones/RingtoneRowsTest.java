/*
 * Tests the buttons of one ringtone row on the list screen. Before each test a local HTTP server
 * queues one response as the ringtone's bytes, two documents tagged Rows point at it, and the
 * screen is launched and polled until both rows show. saved is where the screen is expected to
 * keep row1's download, and creating that file by hand makes the row act as downloaded. The tests
 * cover play and pause, download, the two share buttons and set as.
 */
package com.lanrevex.ourtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lanrevex.AppTest;
import com.lanrevex.R;
import com.lanrevex.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingtoneRowsTest extends AppTest {

    private final MockWebServer server = new MockWebServer();
    private ActivityController<OurTonesActivity> controller;
    private OurTonesActivity activity;
    private ListView list;
    private String url;

    @Before
    public void showTheRow() throws Exception {
        // One queued response serves the single download the download test makes.
        server.enqueue(new MockResponse().setBody("ringtone bytes"));
        server.start();
        url = server.url("/tone.mp3").toString();
        OurTonesActivityTest.seed("row1", "Love Song", "Rows", url);
        OurTonesActivityTest.seed("row2", "Sad Song", "Rows", url);
        controller = OurTonesActivityTest.launch(app, "Rows");
        activity = controller.get();
        list = activity.findViewById(R.id.list_videos);
        waitFor("the rows listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private View row() {
        // Asks the adapter for a fresh view of row1 rather than the one on screen, so it reflects
        // whether the file exists at the time of the call.
        return list.getAdapter().getView(0, null, list);
    }

    private File saved() {
        // The name holds row1's title Love Song, with an underscore for the space, and its id
        // row1.
        return new File(Constants.FILE_DIR, "No.Love_Song.row1.mp3");
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
    }

    @Test
    public void playStreamsTheUrlOrPlaysTheLocalCopyAndTogglesPause() throws Exception {
        click(row(), R.id.playTone);
        waitFor("playing", () -> activity.getMediaPlayer().isPlaying());
        // With no saved file the player streams the server URL.
        assertEquals(DataSource.toDataSource(url), shadowOf(activity.getMediaPlayer()).getDataSource());
        View playPause = activity.findViewById(R.id.fabPlayPause);
        assertEquals(View.VISIBLE, playPause.getVisibility());
        playPause.performClick();
        assertFalse(activity.getMediaPlayer().isPlaying());
        playPause.performClick();
        assertTrue(activity.getMediaPlayer().isPlaying());

        // An empty file at the saved path is enough to make play use the local copy instead of the
        // URL.
        saved().getParentFile().mkdirs();
        saved().createNewFile();
        click(row(), R.id.playTone);
        waitFor("playing", () -> activity.getMediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(saved().getPath()), shadowOf(activity.getMediaPlayer()).getDataSource());

        // the player released while the screen was away is there again when it comes back
        controller.pause().stop().restart().start().resume();
        playPause.performClick();
        click(row(), R.id.playTone);
        waitFor("playing again", () -> activity.getMediaPlayer().isPlaying());

        // From here setting that path as the data source throws, so play leaves the player
        // stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(saved().getPath()), new IOException("unreadable"));
        click(row(), R.id.playTone);
        assertFalse(activity.getMediaPlayer().isPlaying());
    }

    @Test
    public void downloadSavesTheRingtoneAndShowsItsShareView() throws Exception {
        // The on-screen child is used because the download finishes later and updates the views
        // the list shows, not a fresh copy.
        View row = list.getChildAt(0);
        click(row, R.id.downloadTone);
        waitFor("the share view shows", () -> row.findViewById(R.id.shareView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.downloadTone).getVisibility());
        assertEquals("ringtone bytes", new String(Files.readAllBytes(saved().toPath())));
        // Confirms the queued response was fetched from the tone's path.
        assertEquals("/tone.mp3", server.takeRequest().getPath());
    }

    @Test
    public void shareSendsTheSavedFileThroughTheFileProvider() throws Exception {
        // Before any file is saved, share starts nothing.
        click(row(), R.id.whatsapp_share);
        assertNull(nextStarted(activity));

        saved().getParentFile().mkdirs();
        saved().createNewFile();
        View row = row();
        assertEquals(View.VISIBLE, row.findViewById(R.id.shareView).getVisibility());
        click(row, R.id.whatsapp_share);
        // The started intent carries the actual share intent in EXTRA_INTENT, as a chooser does.
        Intent whatsapp = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        Uri uri = whatsapp.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider URI is the provider authority, then the external_files path name, then the
        // file's path under the ringtone folder.
        assertEquals("content://com.lanrevex.provider/external_files/Ringtones2018/No.Love_Song.row1.mp3", uri.toString());
        // Without this read grant the receiving app could not open the content URI.
        assertTrue((whatsapp.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(row, R.id.direct_share);
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // No package is set, so the user may pick any app; the stream is the same URI as the
        // WhatsApp share.
        assertNull(share.getPackage());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the row's views, bound again to a tone not saved, offer its download
        list.getAdapter().getView(1, row, list);
        // row2 has no saved file, so the recycled view must switch both views back.
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloadTone).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.shareView).getVisibility());
    }

    @Test
    public void setAsMakesTheRingtoneTheDefaultOnceWritingSettingsIsAllowed() throws Exception {
        // Set as works on the saved file, so the file is created first.
        saved().getParentFile().mkdirs();
        saved().createNewFile();
        setAsFromTheSheet(activity, () -> click(row(), R.id.audio_set_as));
    }
}
