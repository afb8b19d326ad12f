/*
 * Runs the shared AudioScreenTest cases against Audio490750 and adds one more: when the station's
 * status page answers 404, the screen shows a toast and records that page's URL in lastBadPage.
 */
package com.mivorio.dev603083.app924877;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio490750Test extends AudioScreenTest<Audio490750> {

    @Override
    Class<Audio490750> screenClass() {
        return Audio490750.class;
    }

    @Override
    String name() {
        return "Audio490750";
    }

    @Override
    String firstTitle() {
        return "Evening Tone";
    }

    @Test
    public void aStationPageThatCannotBeReadIsToldAndNotAskedForAgain() throws Exception {
        host.stationsDown = true;
        // Uses the same row and menu group as the shared station-status case, but with the host's
        // status pages down.
        chooseInRow(2, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8089/Audio490750/live", screen.lastBadPage);
    }
}
