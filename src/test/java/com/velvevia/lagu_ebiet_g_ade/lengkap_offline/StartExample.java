/*
 * Starts the player activity under Robolectric in the same way AudioplayerTest.start() does and
 * prints each song row and the statistics text, as a runnable example rather than a test with
 * assertions.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README): not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        host.bindable(AudioCacheService.class);
        Audioplayer_1595205360_7c046e71e1 activity = Robolectric.buildActivity(Audioplayer_1595205360_7c046e71e1.class).setup().get();
        host.runStartedServices();
        RecyclerView songList = activity.findViewById(R.id.song_list);
        // getChildCount counts only the rows the RecyclerView has laid out, so rows that do not
        // fit on screen are not printed.
        for (int row = 0; row < songList.getChildCount(); row++) {
            System.out.println(((TextView) songList.getChildAt(row)).getText());
        }
        System.out.println(((TextView) activity.findViewById(R.id.statistics)).getText());
    }
}
