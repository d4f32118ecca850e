/*
 * Pins the ordering of Version. Dotted parts compare as numbers, a missing part counts as zero,
 * and any version is greater than null. A trailing dot or null input makes the constructor throw
 * IllegalArgumentException.
 */
package jp.telrolix.vplayer.free.Control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ordering that SplashActivity's forced-update check rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void comparesPartsAsNumbersAndMissingPartsAsZero() {
        // The second part decides, because 20 > 9 as numbers, whatever the third parts are.
        assertTrue(new Version("4.20.60").compareTo(new Version("4.9.99")) > 0);
        assertTrue(new Version("4.20.60").compareTo(new Version("4.21")) < 0);
        // 4.20 equals 4.20.0 because the missing third part is read as 0.
        assertEquals(0, new Version("4.20").compareTo(new Version("4.20.0")));
        assertTrue(new Version("1").compareTo(null) > 0);
    }

    @Test
    public void rejectsMalformedVersions() {
        assertThrows(IllegalArgumentException.class, () -> new Version("4.20."));
        assertThrows(IllegalArgumentException.class, () -> new Version(null));
    }
}
