/*
 * Runs a game import on a worker thread while a plain full-screen layout shows progress. start
 * reads the source and optional update URIs from the intent and opens them as file descriptors. It
 * then passes them with the key files and a fresh stage directory to Importer.run, and publishes
 * the stage only if the run succeeds and no cancel came first. A 500 ms main-thread poll turns
 * Importer.progress into bar and text updates. commitLock, cancelRequested and publishing make
 * cancelling and publishing mutually exclusive, and ACTIVE allows one import per process.
 */
package io.github.dalnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportActivity extends Activity {
    static final String EXTRA_URI = "uri";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_UPDATE_URI = "update_uri";
    static final String EXTRA_UPDATE_NAME = "update_name";
    /**
     * Static so it also blocks a second activity instance while an earlier worker is still
     * running; only the worker's finally block clears it.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    ProgressBar bar;
    TextView status;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by the worker when it ends and read from the UI thread by the back handler and the
     * progress poll, hence volatile.
     */
    volatile boolean running;
    volatile boolean cancelRequested;
    /**
     * Only read or written while holding commitLock; once true, cancel requests are ignored
     * because the stage is being moved into place.
     */
    boolean publishing;
    final Object commitLock = new Object();

    /**
     * Converts density-independent pixels to pixels, e.g. dp(32) at density 2.0 gives 64.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        P4gTheme.apply(this);
        // Keeps the screen on so the device does not sleep during a long import.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(P4gTheme.BACKGROUND);
        layout.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView title = new TextView(this);
        title.setText("Preparing P4G"); title.setTextColor(P4gTheme.YELLOW); title.setTextSize(26); title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); layout.addView(title);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000); bar.setProgressTintList(android.content.res.ColorStateList.valueOf(P4gTheme.YELLOW));
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(16); status.setPadding(0, dp(16), 0, 0); layout.addView(status);
        Button cancel = new Button(this);
        cancel.setText("Cancel preparation");
        // Routes the button through the same confirmation logic as the back key.
        cancel.setOnClickListener(v -> onBackPressed());
        layout.addView(cancel);
        setContentView(layout);
        start();
    }

    @Override
    public void onBackPressed() {
        // With no import running there is nothing to discard, so the screen closes at once.
        if (!running) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Cancel preparation?")
            .setMessage("The temporary installation will be discarded. Any previous installation stays available.")
            .setPositiveButton("Cancel preparation", (dialog, which) -> {
                // Under the lock either the worker has already started publishing, and the request
                // is dropped, or cancelRequested is set before the worker's check at the publish
                // step.
                synchronized (commitLock) { if (publishing) return; cancelRequested = true; Importer.cancel(); }
                status.setText("Cancelling... Waiting for the current operation to finish.");
            })
            .setNegativeButton("Keep preparing", null)
            .show();
    }

    /**
     * Both the OK button and dismissing the dialog finish the activity with RESULT_CANCELED.
     */
    void fail(String message) {
        status.setText(message);
        new AlertDialog.Builder(this)
            .setTitle("Preparation failed").setMessage(message).setPositiveButton("OK", (dialog, which) -> { setResult(Activity.RESULT_CANCELED); finish(); })
            .setOnCancelListener(dialog -> { setResult(Activity.RESULT_CANCELED); finish(); })
            .show();
    }
    @Override
    protected void onDestroy() {
        // Leaving the screen cancels an unpublished import; a publish already under way is left to
        // complete.
        synchronized (commitLock) { if (running && !publishing) { cancelRequested = true; Importer.cancel(); } }
        ui.removeCallbacksAndMessages(null); super.onDestroy();
    }

    void start() {
        String raw = getIntent().getStringExtra(EXTRA_URI);
        if (raw == null || raw.isEmpty()) {
            status.setText("No game file selected.");
            fail("No game file selected.");
            return;
        }
        Uri uri = Uri.parse(raw);
        String rawUpdate = getIntent().getStringExtra(EXTRA_UPDATE_URI);
        Uri update = rawUpdate == null || rawUpdate.isEmpty() ? null : Uri.parse(rawUpdate);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String updateName = getIntent().getStringExtra(EXTRA_UPDATE_NAME);
        File prod = Launcher.keysFile(this, "prod.keys");
        File title = Launcher.keysFile(this, "title.keys");
        File root;
        try { root = Launcher.installationDir(this); }
        catch (Exception exception) { fail(String.valueOf(exception.getMessage())); return; }
        File work = new File(getCacheDir(), "import");
        // Checked after every early-failure return so that a failed setup never leaves the flag
        // set.
        if (!ACTIVE.compareAndSet(false, true)) {
            fail("Another preparation is still finishing. Wait and try again.");
            return;
        }
        running = true;
        // Clears native state from any earlier run before this run and the poll read it.
        Importer.reset();
        status.setText(update == null
            ? "Installing base game data... Keep this screen open and allow enough free space."
            : "Applying the game update over the base game... Keep this screen open and allow enough free space.");
        new Thread(() -> {
            // code starts at 1 so an exception before Importer.run still counts as a failure.
            int code = 1; String error = ""; File stage = null;
            try (ParcelFileDescriptor gameDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                 ParcelFileDescriptor updateDescriptor = update == null ? null : getContentResolver().openFileDescriptor(update, "r")) {
                if (gameDescriptor == null) throw new java.io.IOException("Could not open the NSP/XCI");
                stage = InstalledGameFiles.begin(root);
                int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
                // Optional values are replaced by placeholders: an empty name, fd -1 with no
                // update, and an empty title.keys path when that file does not exist.
                code = Importer.run(gameDescriptor.getFd(), name == null ? "" : name,
                                    updateDescriptor == null ? -1 : updateDescriptor.getFd(), updateName == null ? "" : updateName,
                                    prod.getPath(), title.exists() ? title.getPath() : "", stage.getPath(), work.getPath(), threads);
                if (code != 0) error = Importer.error();
                else {
                    InstalledGameFiles.finish(stage);
                    // The final cancel check and setting publishing happen together under the
                    // lock, pairing with the dialog's check.
                    synchronized (commitLock) { if (cancelRequested) throw new java.io.IOException("Preparation cancelled"); publishing = true; }
                    InstalledGameFiles.publish(root, stage);
                    // The published stage must not be discarded.
                    stage = null;
                }
            } catch (Exception exception) { code = 1; error = String.valueOf(exception.getMessage()); }
            finally {
                // Any stage that was not published, whether after failure, an exception or a
                // cancel, is removed; cleanup errors are ignored so the flags below are still
                // reset.
                if (stage != null) try { InstalledGameFiles.discard(root, stage); } catch (java.io.IOException ignored) {}
                running = false;
                ACTIVE.set(false);
            }
            // Copied into effectively final locals for the lambda.
            int result = code; String failure = error;
            ui.post(() -> {
                running = false;
                // The activity may already be gone, for example after onDestroy, so no UI is
                // touched.
                if (isFinishing() || isDestroyed()) return;
                // A cancelled run closes quietly instead of showing the failure dialog.
                if (cancelRequested) { setResult(RESULT_CANCELED); finish(); return; }
                if (result == 0) {
                    bar.setProgress(1000);
                    String message = update == null ? "Game installed." : "Game update installed.";
                    status.setText(message + " The NSP/XCI files are no longer required to play.");
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else fail("Preparation incomplete:\n\n" + failure);
            });
        }).start();
        // Polls every 500 ms and stops rescheduling once running is false.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (!running) return;
            // Keeps polling without updating so the cancelling message stays visible.
            if (cancelRequested) { ui.postDelayed(this, 500); return; }
            int[] progress = Importer.progress();
            // total is at least 1 to avoid division by zero, and done is capped so fraction never
            // exceeds 1.
            int phase = progress[0]; int done = progress[1]; int total = Math.max(1, progress[2]);
            double fraction = Math.min(done, total) / (double) total;
            // Map the importer phase and its step count onto the 0..1000 progress bar.
            int overall = phase == 7 ? 710 : phase == 6 ? 50 + (int)(fraction * 650.0)
                : phase <= 1 ? 20 : phase == 2 ? 700 + (int)(fraction * 50.0)
                : phase == 3 ? 750 + (int)(fraction * 230.0) : 990;
            // Example: phase 6 with done 3 of 10 gives 50 + 195 = 245; phase 3 with 2 of 4 gives
            // 750 + 115 = 865.
            bar.setProgress(overall);
            if (phase == 7) status.setText("Checking the local shader compiler...");
            else if (phase == 6) {
                String size = "";
                long[] bytes = Importer.bytes();
                // Sizes are shown only once the native side reports a nonzero total, in decimal
                // gigabytes.
                if (bytes[1] > 0) size = String.format(Locale.US,
                    "\nRomFS: %.2f / %.2f GB\nRemaining RomFS: %.2f GB; free: %.2f GB\nAdditional space is needed for modules and shaders.",
                    bytes[0] / 1e9, bytes[1] / 1e9, Math.max(0, bytes[1] - bytes[0]) / 1e9, root.getUsableSpace() / 1e9);
                status.setText("Extracting and checking game data (" + (int)(fraction * 100) + "%)..." + size);
            }
            else if (phase == 2) status.setText("Scanning game modules (" + done + " of " + total + ")...");
            else if (phase == 3) status.setText("Generating local shaders (module " + done + " of " + total + ")...");
            else if (phase == 4) status.setText("Finishing...");
            ui.postDelayed(this, 500); } }, 500);
    }

}
