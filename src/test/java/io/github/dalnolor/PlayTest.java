/*
 * Checks starting the game screen from the launcher. With a game installed and a custom driver
 * library added, Play must start GameActivity, which shows a SurfaceView, renders frames, keeps
 * running when a controller connects, and records the driver it ran with. Without a game, the
 * screen closes with a toast. The last test checks that the overlay switches write their config
 * keys and are restored in a new launcher.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Switch;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void playStartsTheEngineWithTheOverlayAndTheActiveDriver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Testing.install(app.getFilesDir());
        // A shared library built by Testing.arm64Library is installed as a custom driver under the
        // file's name.
        File library = Testing.write(temp.newFile("libvulkan_freedreno.so"), Testing.arm64Library(""));
        CustomDrivers.Driver driver = CustomDrivers.install(app, Uri.fromFile(library), library.getName());
        Launcher launcher = Testing.launcher();
        // Turns the FPS overlay on before playing.
        Testing.find(launcher, Switch.class, "FPS").performClick();
        assertTrue(launcher.play.isEnabled());

        Intent started = Testing.click(launcher, "Play");
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        assertFalse(game.get().isFinishing());
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // Two children, the second being the SurfaceView the game draws to.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof SurfaceView);
        // Waits until the native side reports more than three frames, so rendering has actually
        // begun.
        Testing.waitFor(() -> GameActivity.nativeFrames() > 3);
        // Connecting a controller keeps the running game.
        Configuration controller = new Configuration(game.get().getResources().getConfiguration());
        controller.navigation = Configuration.NAVIGATION_DPAD;
        GameActivity playing = game.get();
        assertSame(playing, game.configurationChange(controller).get());
        game.pause().stop().destroy();

        // After a normal shutdown, the last run names the custom driver and is not marked
        // interrupted.
        assertEquals("Custom driver " + driver.id, CustomDrivers.lastRun(launcher));
        assertFalse(CustomDrivers.interrupted(launcher));
    }

    @Test
    public void withoutAnInstalledGameTheGameScreenCloses() {
        Launcher launcher = Testing.launcher();
        // Started directly, without the launcher's Play button.
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
            new Intent(launcher, GameActivity.class)).setup().get();
        assertTrue(game.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game is not installed"));
        // No run is recorded when the game never starts.
        assertEquals("", CustomDrivers.lastRun(launcher));
    }

    @Test
    public void overlayTogglesWriteTheConfig() {
        Launcher launcher = Testing.launcher();
        String[][] toggles = {{"FPS", "NX_SHOW_FPS"}, {"CPU", "NX_OVERLAY_CPU"}, {"GPU", "NX_OVERLAY_GPU"}, {"RAM", "NX_OVERLAY_RAM"}};
        // Every switch is clicked once and GPU once more, so GPU ends off and the other three on.
        for (String[] toggle : toggles) Testing.find(launcher, Switch.class, toggle[0]).performClick();
        Testing.find(launcher, Switch.class, "GPU").performClick();
        Map<String, String> config = Launcher.readConfig(Launcher.configFile());
        assertEquals("1", config.get("NX_SHOW_FPS"));
        assertEquals("1", config.get("NX_OVERLAY_CPU"));
        assertEquals("0", config.get("NX_OVERLAY_GPU"));
        assertEquals("1", config.get("NX_OVERLAY_RAM"));
        // A fresh launcher reads the switch states back from the config.
        assertTrue(Testing.find(Testing.launcher(), Switch.class, "RAM").isChecked());
    }
}
