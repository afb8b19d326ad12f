/*
 * Checks the home screen list: its first entry is "Web Page", clicking that entry starts the
 * Custompage866192 activity, and clicking the last entry starts an activity for the app's market
 * link.
 */
package com.mivorio.dev603083.app924877;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensTheChosenScreenOrTheMarketLink() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is read as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Web Page", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage866192.class.getName(), started.getComponent().getClassName());

        // The last row is the market entry, so its position is taken from the list's count.
        list.performItemClick(null, list.getCount() - 1, 0);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.mivorio.dev603083.app924877", started.getDataString());
    }
}
