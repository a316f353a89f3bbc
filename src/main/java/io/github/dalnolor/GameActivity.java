package io.github.dalnolor;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

/**
 * Runs the game: the engine library is started with the installed game, the data folder and the
 * GPU driver, and the performance overlay is drawn above it.
 */
public class GameActivity extends Activity {
    static { System.loadLibrary("p4g"); }

    /** Frames the engine has presented since it started. */
    static native long nativeFrames();
    /** Returns null once the engine runs, or the reason it could not start. */
    static native String nativeStart(String gameDir, String dataDir, String driver, String driverDir);
    static native void nativeStop();

    PerformanceOverlay overlay;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File root;
        String error = null;
        try {
            root = Launcher.installationDir(this);
            if (!InstalledGameFiles.ready(root)) error = "The game is not installed. Install it from the launcher first.";
        } catch (Exception exception) {
            root = null;
            error = String.valueOf(exception.getMessage());
        }
        if (error == null) {
            String active = CustomDrivers.active(this);
            File drivers = CustomDrivers.directory(this);
            error = nativeStart(InstalledGameFiles.game(root).getPath(), Launcher.dataDir().getPath(),
                active.isEmpty() ? "" : new File(drivers, active).getPath(), drivers.getPath());
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(new SurfaceView(this));
        overlay = new PerformanceOverlay(this, Launcher.readConfig(Launcher.configFile()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (overlay != null) overlay.start();
    }

    @Override
    protected void onPause() {
        if (overlay != null) overlay.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (overlay != null) {
            overlay.close();
            nativeStop();
        }
        super.onDestroy();
    }
}
