package life.zalbebex.mall.minigame;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyDeviceIdHelperTest {

    @Test
    public void androidIdComesFromSecureSettingsAndNullContextGivesEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The id is written before warm-up, so anything warm-up reads already sees the test value.
        CyDeviceIdHelper.warmUp(app);
        assertEquals("a1b2c3d4e5f60718", CyDeviceIdHelper.androidId(app));
        // A null context gives an empty string for both ids instead of throwing.
        assertEquals("", CyDeviceIdHelper.androidId(null));
        assertEquals("", CyDeviceIdHelper.oaid(null));
    }
}
