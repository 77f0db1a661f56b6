/*
 * Exercises SingleVideo against a local Backend that offers two entries: vid1, a real three-second
 * AAC file, and gone, whose file is not created. Without a saved mp3, the screen fetches the audio
 * url, streams it and offers a download. With an <id>.<name>.mp3 already in Constants.FILE_DIR, it
 * plays that file and offers share and set-as instead. A download waits for a confirm dialog and
 * ends as an mp3. Sharing copies the mp3 into Constants.FILE_TEMP_DIR and exposes it through the
 * FileProvider.
 */
package com.lanrevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import co.mobiwise.library.MusicPlayerView;

import com.lanrevex.utils.Constants;

import backend.Backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SingleVideoTest extends AppTest {

    private final Backend backend = new Backend();

    @Before
    public void startBackend() throws Exception {
        // The title holds a colon and a space, and the saved names below show both become
        // underscores: "Piano: Love Theme" becomes "Piano__Love_Theme".
        backend.add("vid1", "Piano: Love Theme", makeAudio(new File(app.getCacheDir(), "vid1.m4a"), 3))
                .add("gone", "Lost Audio", new File(app.getCacheDir(), "missing.m4a")).start();
        Constants.BASE_URL = backend.baseUrl();
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    /**
     * Opens with only id and title, without hasExtra. The local-copy tests show the saved file is
     * still found by its id prefix.
     */
    private SingleVideo open(String id, String title) {
        Intent intent = new Intent(app, SingleVideo.class).putExtra("id", id).putExtra("title", title);
        return Robolectric.buildActivity(SingleVideo.class, intent).setup().get();
    }

    /**
     * A saved copy for id vid9, named <id>.<name>.mp3. Its bytes are not real audio, which is fine
     * because the shadow player does not decode its source.
     */
    private File localCopy() throws Exception {
        File mp3 = new File(Constants.FILE_DIR, "vid9.Saved_Tune.mp3");
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), "mp3 bytes".getBytes());
        return mp3;
    }

    private static int visibility(SingleVideo activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensTheAudioUrlAndTogglesPlaybackOncePrepared() throws Exception {
        // Gives the stream a length of 600000 ms and a preparation delay of 1000 ms, so the first
        // tap below comes before preparing ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.audioUrl("vid1")), new ShadowMediaPlayer.MediaInfo(600000, 1000));
        SingleVideo activity = open("vid1", "Piano: Love Theme");
        // The download button shows once the url answer arrives. The share view stays hidden
        // because there is no local copy.
        waitFor("the download button shows", () -> visibility(activity, R.id.video_download) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, R.id.shareView));
        assertEquals(DataSource.toDataSource(backend.audioUrl("vid1")), shadowOf(activity.getMediaPlayer()).getDataSource());
        MusicPlayerView player = activity.findViewById(R.id.playerView);
        player.performClick();
        // A tap before the player is prepared only shows the toast and leaves the player still.
        assertEquals("Loading Audio Please wait...", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isRotating());

        // Advancing the looper by one second covers the 1000 ms delay, so the player is prepared
        // by the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.performClick();
        // Each tap toggles the view's rotation and MediaPlayer playback together.
        assertTrue(player.isRotating() && activity.getMediaPlayer().isPlaying());
        player.performClick();
        assertFalse(player.isRotating() || activity.getMediaPlayer().isPlaying());

        // The backend was given no entry for this id, so the fetch ends in the error dialog.
        open("unknown", "Nothing");
        waitFor("the error shows", () -> "Error getting data. Please check your internet.".equals(latestDialogMessage()));
    }

    @Test
    public void leavingWhileTheUrlIsFetchedCancelsIt() throws Exception {
        // The same leave-early check as for search, applied here to the url fetch.
        leaveWhileAnErrorIsOnItsWay(SingleVideo.class, new Intent(app, SingleVideo.class).putExtra("id", "vid1").putExtra("title", "Piano"));
    }

    @Test
    public void aLocalCopyShowsItsShareViewAndIsPreparedAtOnce() throws Exception {
        File mp3 = localCopy();
        SingleVideo activity = open("vid9", "Saved Tune");
        assertEquals(View.VISIBLE, visibility(activity, R.id.shareView));
        assertEquals(View.GONE, visibility(activity, R.id.video_download));
        assertEquals(DataSource.toDataSource(mp3.getPath()), shadowOf(activity.getMediaPlayer()).getDataSource());
        // The local file is already prepared after setup, because the base class gives every
        // source a zero preparation delay.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.getMediaPlayer()).getState());

        // one the player can't read opens all the same, never loaded
        ShadowMediaPlayer.addException(DataSource.toDataSource(mp3.getPath()), new IOException("unreadable"));
        // addException makes setDataSource throw for that path. The screen still opens, and a tap
        // only shows the loading toast.
        open("vid9", "Saved Tune").findViewById(R.id.playerView).performClick();
        assertEquals("Loading Audio Please wait...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadConvertsTheAudioToMp3OnceConfirmed() throws Exception {
        SingleVideo activity = open("vid1", "Piano: Love Theme");
        waitFor("the download button shows", () -> visibility(activity, R.id.video_download) == View.VISIBLE);
        // Saved names are the id, a dot, the title with ':' and ' ' turned into '_', and then the
        // extension.
        File m4a = new File(Constants.FILE_DIR, "vid1.Piano__Love_Theme.m4a");
        File mp3 = new File(Constants.FILE_DIR, "vid1.Piano__Love_Theme.mp3");

        activity.findViewById(R.id.video_download).performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Gives a download, had one started, half a second to leave a file, and neither file may
        // exist.
        Thread.sleep(500);
        assertFalse(m4a.exists() || mp3.exists());

        activity.findViewById(R.id.video_download).performClick();
        // Confirming starts the download. The share view then shows, the progress bar is hidden,
        // and only the mp3 is left.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the share view shows", () -> visibility(activity, R.id.shareView) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, R.id.downloadProgress));
        assertFalse(m4a.exists());
        byte[] head = new byte[3];
        // An mp3 that carries an ID3 tag starts with the three bytes "ID3", and these are compared
        // against it.
        System.arraycopy(Files.readAllBytes(mp3.toPath()), 0, head, 0, 3);
        assertArrayEquals("ID3".getBytes(), head);
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        // The audio file for gone was not created, so its download fails. The progress bar must be
        // hidden and the share view must not appear.
        SingleVideo activity = open("gone", "Lost Audio");
        waitFor("the download button shows", () -> visibility(activity, R.id.video_download) == View.VISIBLE);
        activity.findViewById(R.id.video_download).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the failure is told", () -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, visibility(activity, R.id.downloadProgress));
        assertEquals(View.GONE, visibility(activity, R.id.shareView));
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() throws Exception {
        File mp3 = localCopy();
        SingleVideo activity = open("vid9", "Saved Tune");
        activity.findViewById(R.id.whatsapp_share).performClick();
        Intent[] started = new Intent[1];
        // waitFor takes a boolean condition, so the one-slot array keeps the intent that the
        // lambda polled.
        waitFor("shared", () -> (started[0] = nextStarted(activity)) != null);
        // The started intent carries the real share in EXTRA_INTENT, as a chooser intent does.
        Intent whatsapp = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        Uri uri = whatsapp.getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri points under FILE_TEMP_DIR, so the mp3 is first copied there as <id>.mp3, and
        // the copy must match the saved bytes.
        assertEquals("content://com.lanrevex.provider/external_files/Ringtones2018/.temp/vid9.mp3", uri.toString());
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(new File(Constants.FILE_TEMP_DIR, "vid9.mp3").toPath()));

        activity.findViewById(R.id.video_direct_share).performClick();
        waitFor("shared", () -> (started[0] = nextStarted(activity)) != null);
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The plain share names no package, so any app may take it. It reuses the same temp-copy
        // uri.
        assertEquals(null, share.getPackage());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsMakesTheMp3TheDefaultOnceWritingSettingsIsAllowed() throws Exception {
        localCopy();
        SingleVideo activity = open("vid9", "Saved Tune");
        // Runs the base class's set-as flow on a local copy, tapping the audio_set_as button each
        // time.
        setAsFromTheSheet(activity, () -> activity.findViewById(R.id.audio_set_as).performClick());
    }
}
