/*
 * Asserts only the sign of BuildVersion.compareVersions for pairs of version strings.
 */
package webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildVersionTest {

    /** Parts compare as numbers, a build suffix is ignored, and a longer equal version is newer. */
    @Test
    public void versionsCompareNumericallyPartByPart() {
        // A positive result means the second version is newer: 10 beats 6 as a number, though "10"
        // sorts first as text.
        assertTrue(BuildVersion.compareVersions("1.6.0", "1.10") > 0);
        assertTrue(BuildVersion.compareVersions("1.6.0", "1.5.9-userdebug") < 0);
        assertEquals(0, BuildVersion.compareVersions("1.6.0", "1.6.0-userdebug"));
        assertTrue(BuildVersion.compareVersions("1.6", "1.6.0") > 0);
    }
}
