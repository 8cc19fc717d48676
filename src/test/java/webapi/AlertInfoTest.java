/*
 * Round-trips an alert through toBundle and the Bundle constructor, editing the bundle in between,
 * so equals is checked on what a client sends back.
 */
package webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertInfoTest {

    /**
     * An alert sent back by a client (as a bundle, sound settings left out) still names the queued
     * alert; another time label names another alert.
     */
    @Test
    public void bundledAlertEqualsTheQueuedOneWhateverItsSoundSettings() {
        AlertInfo queued = new AlertInfo("Evacuate", 1, 0, 1000L, 60);
        queued.setLabels("Critical", "10:00");
        queued.setRingtone("Bell");
        queued.setDuration(500);

        Bundle sentBack = queued.toBundle();
        // These keys carry the sound settings, including the ringtone and duration set above, and
        // with them gone the rebuilt alert must still equal the original.
        sentBack.remove("vibrate");
        sentBack.remove("ringtone");
        sentBack.remove("duration");
        assertEquals(queued, new AlertInfo(sentBack));

        sentBack.putString("timeLabel", "10:01");
        assertNotEquals(queued, new AlertInfo(sentBack));
    }
}
