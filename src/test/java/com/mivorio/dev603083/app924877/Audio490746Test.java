/*
 * Runs every shared AudioScreenTest case against Audio490746, whose first asset track is titled
 * "Morning Tone".
 */
package com.mivorio.dev603083.app924877;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio490746Test extends AudioScreenTest<Audio490746> {

    @Override
    Class<Audio490746> screenClass() {
        return Audio490746.class;
    }

    @Override
    String name() {
        return "Audio490746";
    }

    @Override
    String firstTitle() {
        return "Morning Tone";
    }
}
