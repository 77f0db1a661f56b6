/*
 * Seeds three ringtone documents into the Firestore collection "ringtones", then launches
 * SubCategories with a category name and a JSON array of subcategory tags. It prints the list's
 * count and first entry, then taps that entry. The activity the tap starts is read back from
 * Robolectric's shadow and built as OurTonesActivity. The main looper is then idled so its list
 * fills, and each row's title is printed.
 */
package com.lanrevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanrevex.ourtones.OurTonesActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the Android host's part, done by Robolectric. It launches SubCategories with its intent, taps
 * the first subcategory and prints what the ringtone list then shows from the Firestore replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Writes one document under the key id; url and filename are both derived from id, so t1 gives
     * t1.mp3.
     */
    private static void ringtone(String id, String title, String tag) {
        Map<String, Object> document = new HashMap<>();
        document.put("url", "https://example.invalid/" + id + ".mp3");
        document.put("filename", id + ".mp3");
        document.put("tag", tag);
        document.put("title", title);
        FirebaseFirestore.getInstance().collection("ringtones").document(id).set(document);
    }

    @Test
    public void start() {
        // Two documents carry the tag Love, the first subcategory tapped below, and one carries
        // Funny, so the tag values match the names passed in "sub".
        ringtone("t1", "Love Story", "Love");
        ringtone("t2", "Sweet Heart", "Love");
        ringtone("t3", "Laughing Bell", "Funny");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategories.class)
                .putExtra("cat", "Our Ringtones").putExtra("sub", "[\"Love\",\"Funny\"]");
        SubCategories categories = Robolectric.buildActivity(SubCategories.class, intent).setup().get();
        ListView subcategories = categories.findViewById(R.id.list_category);
        System.out.println("Our Ringtones: " + subcategories.getAdapter().getCount() + " subcategories");
        System.out.println("tap: " + subcategories.getAdapter().getItem(0));
        // A null view is accepted here; position 0 and id 0 pick the first entry, Love.
        subcategories.performItemClick(null, 0, 0);

        // The tap only records the started intent, so the next activity has to be built from it
        // here.
        Intent next = shadowOf(categories).getNextStartedActivity();
        OurTonesActivity tones = Robolectric.buildActivity(OurTonesActivity.class, next).setup().get();
        // Runs the tasks queued on the main looper during setup before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = tones.findViewById(R.id.list_videos);
        ListAdapter rows = list.getAdapter();
        System.out.println("Ringtones in " + next.getStringExtra("subcat") + ":");
        for (int i = 0; i < rows.getCount(); i++) {
            TextView title = rows.getView(i, null, list).findViewById(R.id.category_title);
            System.out.println("  " + title.getText());
        }
    }
}
