/*
 * Checks the Downloads screen against files created in Constants.FILE_DIR, which the base class
 * empties before each test. One test lists a saved mp3 and opens it in SingleVideo; the other
 * finds nothing to list.
 */
package com.lanrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanrevex.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadsTest extends AppTest {

    private ListView downloads() {
        return Robolectric.buildActivity(Downloads.class).setup().get().findViewById(R.id.list_videos);
    }

    @Test
    public void listsTheSavedMp3sAndOpensOneInSingleVideo() throws Exception {
        File dir = new File(Constants.FILE_DIR);
        dir.mkdirs();
        // The m4a must be left out. The name with three dots shows how the id and main extras are
        // split.
        for (String name : new String[] {"vid1.Piano_Theme.mp3", "No.Love_Song.row1.mp3", "vid2.Half.m4a"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        ListView list = downloads();
        assertEquals(2, list.getAdapter().getCount());
        // In name order, the capital N sorts before the lowercase v.
        assertEquals("No.Love_Song.row1.mp3", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent intent = nextStarted((Downloads) list.getContext());
        assertEquals(SingleVideo.class.getName(), intent.getComponent().getClassName());
        // The id is the text before the first dot. Main keeps the rest, dots included, without the
        // .mp3 ending.
        assertEquals("No", intent.getStringExtra("id"));
        assertTrue(intent.getBooleanExtra("hasExtra", false));
        assertEquals("Love_Song.row1", intent.getStringExtra("main"));

        SingleVideo video = Robolectric.buildActivity(SingleVideo.class, intent).setup().get();
        // A saved copy shows the share view instead of the download button.
        assertEquals(View.VISIBLE, video.findViewById(R.id.shareView).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.video_download).getVisibility());
    }

    @Test
    public void noSavedFilesListsNothing() {
        assertEquals(0, downloads().getAdapter().getCount());
    }
}
