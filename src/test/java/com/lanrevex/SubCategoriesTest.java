/*
 * Tests the subcategory screen under Robolectric. launch starts it with a category extra and an
 * optional subcategory extra holding a JSON array, and tap clicks a list row and returns the next
 * intent the screen started. One test checks the listed rows and the ringtone screen a tap opens;
 * the other checks that bad extras make the screen finish at once.
 */
package com.lanrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lanrevex.ourtones.OurTonesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SubCategoriesTest extends AppTest {

    private SubCategories launch(String cat, String sub) {
        Intent intent = new Intent(app, SubCategories.class).putExtra("cat", cat);
        // A null sub leaves the extra out entirely, which the second go-back case relies on.
        if (sub != null) intent.putExtra("sub", sub);
        return Robolectric.buildActivity(SubCategories.class, intent).setup().get();
    }

    private static Intent tap(SubCategories activity, int position) {
        ListView list = activity.findViewById(R.id.list_category);
        // performItemClick with a null view still calls the list's item click listener with this
        // position and id.
        list.performItemClick(null, position, position);
        return nextStarted(activity);
    }

    @Test
    public void ourRingtonesListsSubcategoriesAndOpensTheRingtoneList() {
        SubCategories activity = launch("Our Ringtones", "[\"Love\",\"Funny\"]");
        ListView list = activity.findViewById(R.id.list_category);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Funny", list.getAdapter().getItem(1));

        Intent intent = tap(activity, 1);
        assertEquals(OurTonesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Our Ringtones", intent.getStringExtra("cat"));
        assertEquals("Funny", intent.getStringExtra("subcat"));
    }

    @Test
    public void emptyCategoryOrMissingSubcategoriesGoBack() {
        assertTrue(launch("", "[\"Love\"]").isFinishing());
        assertTrue(launch("Our Ringtones", null).isFinishing());
        // An empty array string is treated like a missing one: the screen finishes.
        assertTrue(launch("Our Ringtones", "").isFinishing());
    }
}
