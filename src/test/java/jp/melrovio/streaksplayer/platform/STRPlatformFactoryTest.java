/*
 * Checks which platform class STRPlatformFactory.getPlatform picks for the Application when it has
 * the fire_tv system feature, the television UI mode, or neither. The @Before step sets the static
 * strPlatform field back to null, so a platform left by an earlier test is not reused.
 */
package jp.melrovio.streaksplayer.platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** M12: the platform comes from the device's system features and UI mode. */
@RunWith(RobolectricTestRunner.class)
public class STRPlatformFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetPlatform() {
        ReflectionHelpers.setStaticField(STRPlatformFactory.class, "strPlatform", null);
    }

    @Test
    public void fireTvFeatureGivesFireTvPlatform() {
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertTrue(STRPlatformFactory.getPlatform(app) instanceof FireTVPlatform);
    }

    @Test
    public void televisionUiModeGivesAndroidTvPlatform() {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(STRPlatformFactory.getPlatform(app) instanceof AndroidTVPlatform);
    }

    @Test
    public void phoneGivesAndroidPlatform() {
        // With no feature or UI mode set, Robolectric's defaults lead to the plain
        // AndroidPlatform.
        assertTrue(STRPlatformFactory.getPlatform(app) instanceof AndroidPlatform);
    }
}
