/*
 * Checks the launcher's first start and its config file. With all-files access not granted, the
 * launcher must be the package's launch activity, send the user to the all-files access settings,
 * and show no game with Play disabled. The config test writes three keys and reads them back in
 * the same order.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensAndAsksForAllFilesAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_IGNORED makes the app look as if all-files access is not granted, which is what
        // sends the launcher to the settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Launcher launcher = Testing.launcher();
        assertEquals("io.github.dalnolor", launcher.getPackageName());
        Intent start = launcher.getPackageManager().getLaunchIntentForPackage("io.github.dalnolor");
        assertEquals(Launcher.class.getName(), start.getComponent().getClassName());
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.gameStatus.getText().toString().startsWith("No game installed."));
        assertFalse(launcher.play.isEnabled());
    }

    @Test
    public void configReadsBackWhatWasWritten() {
        File file = new File(Launcher.dataDir(), "config.txt");
        // A missing file reads as an empty map, not an error.
        assertTrue(Launcher.readConfig(file).isEmpty());
        Map<String, String> config = new LinkedHashMap<>();
        config.put("NX_TOUCH_SIZE", "120");
        config.put("NX_TOUCH_LAYOUT", "A:0.9400,0.6600,0.0680;B:0.8750,0.8000,0.0680");
        config.put("NX_SHOW_FPS", "1");
        assertTrue(Launcher.writeConfig(file, config));
        // Comparing the toString of both maps checks keys, values and their order at once.
        assertEquals(config.toString(), Launcher.readConfig(file).toString());
    }
}
