/*
 * Tests the screen that cuts an audio file into parts and shares them. trim registers a duration
 * for the file with Robolectric's metadata retriever when one is given, then launches the screen
 * with the path and the id vid1. seconds reads a part's length from its MP4 movie header. One test
 * checks the parts and the share intent; the other checks that audio over ten minutes is refused.
 */
package com.lanrevex.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.lanrevex.AppTest;
import com.lanrevex.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TrimVideoTest extends AppTest {

    private TrimVideo trim(File audio, Long durationMs) {
        if (durationMs != null) {
            // The duration is registered under the same data source the screen's retriever is
            // given, as milliseconds in a string.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(audio)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        }
        Intent intent = new Intent(app, TrimVideo.class).putExtra("path", audio.getPath()).putExtra("id", "vid1");
        return Robolectric.buildActivity(TrimVideo.class, intent).setup().get();
    }

    private static double seconds(Uri part) throws Exception {
        try (IsoFile iso = new IsoFile(part.getPath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // Length in seconds is the header's duration divided by its timescale; for example,
            // 240000 units at 10000 per second gives 24.
            return (double) header.getDuration() / header.getTimescale();
        }
    }

    @Test
    public void cutsTheAudioInto20SecondPartsAndSharesThemAll() throws Exception {
        File audio = makeAudio(new File(Constants.FILE_DIR, "vid1.Long_Tune.m4a"), 45);
        TrimVideo activity = trim(audio, 45000L);
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> parts = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, parts.size());
        // Parts go in a folder named by the id under the temp folder, numbered from 0.
        assertEquals(new File(Constants.FILE_TEMP_DIR, "vid1/vid1_0.m4a").getPath(), parts.get(0).getPath());
        assertEquals(24, seconds(parts.get(0)), 0.1);
        assertEquals(20, seconds(parts.get(1)), 0.1);
        assertEquals(5, seconds(parts.get(2)), 0.1);

        // with no duration known only the first part is cut
        activity = trim(Files.copy(audio.toPath(), new File(Constants.FILE_DIR, "vid1.Tune.m4a").toPath()).toFile(), null);
        // The copy has a different name, so no duration is registered for it.
        parts = nextStarted(activity).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, parts.size());
        assertEquals(24, seconds(parts.get(0)), 0.1);
    }

    @Test
    public void audioOverTenMinutesIsNotCut() {
        // 601000 ms is one second past ten minutes, and the file itself is never made.
        TrimVideo activity = trim(new File(Constants.FILE_DIR, "vid2.Too_Long.m4a"), 601000L);
        assertEquals("Unable to share video is to long", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
        // File.list gives null when the folder is absent, so no temp folder was created.
        assertNull(new File(Constants.FILE_TEMP_DIR).list());
    }
}
