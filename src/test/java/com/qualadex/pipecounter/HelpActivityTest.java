/*
 * Robolectric tests that start HelpActivity with different MESSAGE extras. They check which help
 * fragment lands in help_fragment_container, that a missing extra leaves the container empty, and
 * that the up arrow finishes with RESULT_OK.
 */
package com.qualadex.pipecounter;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.qualadex.pipecounter.ui.help.AboutHelpFragment;
import com.qualadex.pipecounter.ui.help.ListHelpFragment;
import com.qualadex.pipecounter.ui.help.MainPageHelpFragment;
import com.qualadex.pipecounter.ui.help.ProcessingHelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Runs HelpActivity to its resumed state. A null message leaves the MESSAGE extra out entirely
     * instead of sending 0.
     */
    private static HelpActivity start(Integer message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        if (message != null) {
            intent.putExtra("com.qualadex.pipecounter.MESSAGE", message);
        }
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void eachMessageShowsItsHelpPage() {
        // Ordered so that index i is the page expected for message 400 + i: 400 main page, 401
        // list, 402 about, 403 processing.
        Class<?>[] pages = {MainPageHelpFragment.class, ListHelpFragment.class,
                AboutHelpFragment.class, ProcessingHelpFragment.class};
        for (int i = 0; i < pages.length; i++) {
            HelpActivity activity = start(400 + i);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.help_fragment_container);
            assertTrue(pages[i].isInstance(shown));
            ViewGroup container = activity.findViewById(R.id.help_fragment_container);
            // The fragment's view must be the container's first child, so the page is attached and
            // not only registered.
            assertEquals(shown.getView(), container.getChildAt(0));
        }
    }

    @Test
    public void aMissingMessageLeavesTheContainerEmpty() {
        HelpActivity activity = start(null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.help_fragment_container));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.help_fragment_container)).getChildCount());
    }

    @Test
    public void upArrowReturnsOkAndFinishes() {
        HelpActivity activity = start(403);
        // clickMenuItem on android.R.id.home plays the action-bar up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
