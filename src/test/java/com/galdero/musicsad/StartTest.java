/*
 * Launches the app through Device under Robolectric and checks its first screen: the visible texts
 * in order (toolbar title, the three track titles and two "0:00" times), that the play, skip,
 * shuffle, repeat and seek controls are visible, and that the application object is an
 * AndromoApplication.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheToolbarTheTracksAndTheControls() {
        Audio35221 activity = new Device().launch().get();
        List<String> texts = new ArrayList<>();
        Device.visibleTexts(activity.getWindow().getDecorView(), texts);
        assertEquals(List.of("Music", "Asset Track", "Remote Track", "Live Stream", "0:00", "0:00"), texts);
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
        assertTrue(activity.getApplication() instanceof AndromoApplication);
    }
}
