/*
 * Builds the start screen in code and turns its controls into document picks, config.txt writes
 * and jobs on one background disk thread. Picker results come back through onActivityResult, which
 * maps each request code to a file copy, a save or driver import, or a handoff to ImportActivity.
 * "Install game and update" takes two picks in a row and keeps the first in base, which survives
 * recreation through the saved state. Every job goes through work, which runs it on the disk
 * thread, builds the status on that same thread, and then posts the texts, the Play state and any
 * toast to the UI thread.
 */
package io.github.dalnolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.lorvolin.port135508.Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start screen. Disk work runs one job at a time on a background thread; each job ends by
 * reading the status again and showing its message on the UI thread.
 */
public class Launcher extends Activity {
    /**
     * Request codes for startActivityForResult; they must stay distinct because onActivityResult
     * tells results apart only by this number.
     */
    static final int PICK_PROD_KEYS = 1;
    static final int PICK_TITLE_KEYS = 2;
    static final int PICK_GAME = 3;
    static final int PICK_BASE = 4;
    static final int PICK_UPDATE = 5;
    /**
     * The only request whose result is handled whatever its result code and data.
     */
    static final int IMPORT_GAME = 6;
    static final int PICK_CPK = 7;
    static final int PICK_SAVE_ZIP = 8;
    static final int PICK_SAVE_TREE = 9;
    static final int PICK_DRIVER = 10;

    /**
     * Single thread, so jobs run in the order they are queued and never touch the files at the
     * same time; onDestroy shuts it down, after which execute rejects new jobs.
     */
    final ExecutorService disk = Executors.newSingleThreadExecutor();
    TextView gameStatus;
    TextView driverStatus;
    Button play;
    ModManager mods;
    /**
     * The latest driver list or driver dialog, kept so onDestroy can dismiss it.
     */
    AlertDialog dialog;
    /**
     * Kept apart from dialog so showInterrupted can tell whether its dialog is already up and not
     * stack a second one.
     */
    AlertDialog interruptedDialog;
    /** The base game picked by "Install game and update" while its update file is being picked. */
    Uri base;

    /**
     * A job for work: it returns the message to toast, or null for none; if it throws, the
     * exception's message is toasted instead.
     */
    interface Work { String run() throws Exception; }

    static File dataDir() {
        // Lives on shared external storage, which is why onCreate asks for all-files access when
        // it is not granted.
        return new File(Environment.getExternalStorageDirectory(), "P4G-Launch");
    }

    static File configFile() { return new File(dataDir(), "config.txt"); }

    static File keysFile(Context context, String name) {
        // The key files live in the app's private files folder, not under dataDir.
        return new File(context.getFilesDir(), name);
    }

    /** Moves a game installed under the old data folder to app storage first. */
    static File installationDir(Context context) throws IOException {
        File root = context.getFilesDir();
        // Runs on every call, so each status refresh and each game start passes through the
        // migration first.
        InstalledGameFiles.migrate(dataDir(), root);
        return root;
    }

    /** Lines without '=' are skipped; a missing or unreadable file gives an empty map. */
    static Map<String, String> readConfig(File file) {
        // LinkedHashMap keeps the file's key order, so writeConfig rewrites keys in the order they
        // were read and puts new keys at the end.
        Map<String, String> config = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int equals = line.indexOf('=');
                // equals > 0 also skips lines that start with '=' (an empty key); the value is
                // everything after the first '=', so "A=b=c" gives key "A" and value "b=c", and a
                // repeated key keeps its last value.
                if (equals > 0) config.put(line.substring(0, equals), line.substring(equals + 1));
            }
        } catch (IOException ignored) {
        }
        return config;
    }

    static boolean writeConfig(File file, Map<String, String> config) {
        File parent = file.getParentFile();
        // Gives false without writing anything when the folder is missing and cannot be made.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        // Written beside the file and moved over it, so a failed write keeps the old settings.
        File partial = new File(parent, file.getName() + ".tmp");
        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(partial), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    // Keys and values are written as they are, with no escaping, so only keys
                    // without '=' read back unchanged.
                    writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
            // The move runs only after the writer is closed, so config.txt is replaced only by a
            // complete file.
            Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        P4gTheme.apply(this);
        // Restored before anything else so a PICK_UPDATE result delivered to a recreated launcher
        // still finds the base game.
        if (saved != null) base = saved.getParcelable("base");
        mods = new ModManager(this);
        // Read once here only to set the first state of the switches and the size bar; later
        // changes go through setOption, which reads the file again.
        Map<String, String> config = readConfig(configFile());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(P4gTheme.dp(this, 24), P4gTheme.dp(this, 16), P4gTheme.dp(this, 24), P4gTheme.dp(this, 24));

        P4gTheme.section(layout, "GAME");
        gameStatus = text(layout);
        play = button(layout, "Play", true, () -> startActivity(new Intent(this, GameActivity.class)));
        // Stays off until the first status job, queued from onResume, finds an installed game.
        play.setEnabled(false);
        button(layout, "Import prod.keys", false, () -> pick(PICK_PROD_KEYS));
        button(layout, "Import title.keys", false, () -> pick(PICK_TITLE_KEYS));
        button(layout, "Install game", false, () -> pick(PICK_GAME));
        button(layout, "Install game and update", false, () -> pick(PICK_BASE));

        P4gTheme.section(layout, "MODS AND SAVES");
        button(layout, "Mods and translations", false, () -> mods.show());
        button(layout, "Import CPK", false, () -> pick(PICK_CPK));
        button(layout, "Import saves (ZIP)", false, () -> pick(PICK_SAVE_ZIP));
        // Uses the folder picker and its own request code rather than pick, so the result carries
        // a tree URI.
        button(layout, "Import save folder", false,
            () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVE_TREE));
        button(layout, "Export saves", false, () -> work(() -> {
            // A null result from the export means there was nothing to export.
            File exported = SaveFiles.export();
            return exported == null ? "There are no saves to export." : "Saves exported to " + exported.getPath();
        }));

        P4gTheme.section(layout, "TOUCH CONTROLS");
        button(layout, "Edit touch controls", false, () -> startActivity(new Intent(this, ControlsEditor.class)));
        option(layout, config, "Mirror the stick", "NX_TOUCH_MIRROR");
        TextView size = text(layout);
        SeekBar seek = new SeekBar(this);
        seek.setMin(50);
        seek.setMax(160);
        int percent = 100;
        // A missing key makes parseInt throw on null, as does any non-number, and both leave 100;
        // a stored "200" passes here and is cut to 160 by setProgress.
        try { percent = Integer.parseInt(config.get("NX_TOUCH_SIZE")); } catch (Exception ignored) {}
        // setProgress clamps to 50..160, the range ControlsEditor clamps to.
        seek.setProgress(percent);
        size.setText("Control size: " + seek.getProgress() + "%");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Updates the label on every change, including ones made from code.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { size.setText("Control size: " + value + "%"); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            // Saved only when a drag ends, so one drag rewrites config.txt once instead of once
            // per step.
            @Override public void onStopTrackingTouch(SeekBar bar) { setOption("NX_TOUCH_SIZE", String.valueOf(bar.getProgress())); }
        });
        layout.addView(seek);

        P4gTheme.section(layout, "PERFORMANCE OVERLAY");
        option(layout, config, "FPS", "NX_SHOW_FPS");
        option(layout, config, "CPU", "NX_OVERLAY_CPU");
        option(layout, config, "GPU", "NX_OVERLAY_GPU");
        option(layout, config, "RAM", "NX_OVERLAY_RAM");

        P4gTheme.section(layout, "GPU DRIVER");
        driverStatus = text(layout);
        button(layout, "Choose driver", false, this::showDrivers);
        button(layout, "Import driver", false, () -> pick(PICK_DRIVER));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(P4gTheme.BACKGROUND);
        scroll.addView(layout);
        setContentView(scroll);

        Entry.show(this);
        // Opens the system settings page when all-files access is missing; the screen does not
        // wait for the answer.
        if (!Environment.isExternalStorageManager()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty job, so each return to this screen refreshes the status without a toast.
        work(() -> null);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The update picker may return to a recreated launcher.
        state.putParcelable("base", base);
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialogs so their windows are not left behind the finished activity.
        mods.dismiss();
        if (dialog != null) dialog.dismiss();
        if (interruptedDialog != null) interruptedDialog.dismiss();
        // Queued jobs still run after shutdown, but their UI updates are dropped by the finishing
        // check in work.
        disk.shutdown();
        super.onDestroy();
    }

    TextView text(LinearLayout layout) {
        TextView view = new TextView(this);
        view.setTextColor(P4gTheme.TEXT);
        view.setTextSize(15);
        layout.addView(view);
        return view;
    }

    Button button(LinearLayout layout, String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        P4gTheme.button(button, primary);
        // The action runs on the UI thread; actions that touch files pass through pick or work
        // instead of doing it here.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = P4gTheme.dp(this, 6);
        layout.addView(button, params);
        return button;
    }

    /** An on/off control for a config.txt key, "1" for on. */
    void option(LinearLayout layout, Map<String, String> config, String label, String key) {
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(P4gTheme.TEXT);
        // Any value other than "1", a missing key included, shows the switch off.
        toggle.setChecked("1".equals(config.get(key)));
        // Turning it off writes "0" rather than removing the key.
        toggle.setOnCheckedChangeListener((view, on) -> setOption(key, on ? "1" : "0"));
        layout.addView(toggle);
    }

    void setOption(String key, String value) {
        // Reads the file again first, so keys written elsewhere since onCreate, such as those the
        // controls editor stores, are kept.
        Map<String, String> config = readConfig(configFile());
        config.put(key, value);
        if (!writeConfig(configFile(), config)) {
            Toast.makeText(this, "Could not write config.txt", Toast.LENGTH_LONG).show();
        }
    }

    void pick(int request) {
        // Any type is accepted here; each import job checks the content it gets.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), request);
    }

    String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // When the provider gives no cursor, no row, no name or throws, the last segment of
            // the URI path is used instead.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** Copies through a hidden partial file beside the target, so a failed copy keeps the old target. */
    void copy(Uri source, File target) throws IOException {
        File parent = target.getParentFile();
        // Fails with an IOException that names the folder when it is missing and cannot be made.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Could not create " + parent);
        File partial = new File(parent, ".import-" + target.getName());
        try (InputStream input = getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(partial)) {
            // Checked inside the try so the partial file's stream is still closed when the source
            // cannot be opened.
            if (input == null) throw new IOException("Could not open the selected file.");
            SaveFiles.copy(input, output);
        }
        // Runs only after both streams are closed, so the target is replaced only by a complete
        // copy.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    void install(Uri game, Uri update) {
        // The URIs go over as strings with their display names, which are looked up on the UI
        // thread before the import screen starts.
        Intent intent = new Intent(this, ImportActivity.class)
            .putExtra(ImportActivity.EXTRA_URI, game.toString())
            .putExtra(ImportActivity.EXTRA_NAME, displayName(game));
        if (update != null) {
            intent.putExtra(ImportActivity.EXTRA_UPDATE_URI, update.toString())
                .putExtra(ImportActivity.EXTRA_UPDATE_NAME, displayName(update));
        }
        // Its result arrives as IMPORT_GAME, which only refreshes the status.
        startActivityForResult(intent, IMPORT_GAME);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Refreshes the status however the import screen ended, before the result code and data
        // checks below.
        if (request == IMPORT_GAME) { work(() -> null); return; }
        // Cancelled picks and results without a URI end here with no message; a cancelled update
        // pick leaves base set until the next base pick.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        switch (request) {
            case PICK_PROD_KEYS:
            case PICK_TITLE_KEYS:
                // Both key requests share one path; the request code alone chooses the target file
                // name.
                String keys = request == PICK_PROD_KEYS ? "prod.keys" : "title.keys";
                work(() -> { copy(uri, keysFile(this, keys)); return keys + " imported."; });
                break;
            case PICK_GAME: install(uri, null); break;
            // The base is kept and a second picker opens at once for the update file.
            case PICK_BASE: base = uri; pick(PICK_UPDATE); break;
            // An update result with no base picked is ignored.
            case PICK_UPDATE: if (base != null) install(base, uri); break;
            case PICK_CPK:
                // Only the last path part of the display name is kept, so "a/b.cpk" becomes
                // "b.cpk" and the copy stays inside the translation folder.
                String name = new File(displayName(uri)).getName();
                work(() -> {
                    File target = new File(ModFiles.translationRomfs(dataDir()), name);
                    copy(uri, target);
                    return name + " imported to " + target.getPath();
                });
                break;
            case PICK_SAVE_ZIP: work(() -> saves(SaveFiles.importZip(getContentResolver(), uri))); break;
            case PICK_SAVE_TREE: work(() -> saves(SaveFiles.importTree(getContentResolver(), uri))); break;
            case PICK_DRIVER:
                String driver = displayName(uri);
                // The toast uses the name of the installed driver as CustomDrivers reports it, not
                // the picked file's name.
                work(() -> CustomDrivers.install(this, uri, driver).name + " installed and selected.");
                break;
        }
    }

    static String saves(SaveFiles.Result result) {
        // For example, 3 files, slots "1" and "2" and no backup give "Imported 3 files (slots 1,
        // 2).".
        if (result == null) return "No save files were found.";
        return "Imported " + result.files + " files"
            + (result.slots.isEmpty() ? "" : " (slots " + String.join(", ", result.slots) + ")")
            + (result.backup == null ? "." : ". Previous saves backed up as " + result.backup + ".");
    }

    /**
     * Runs work off the UI thread, then shows the status and the work's message, if any. Work that
     * queues more work, such as reopening the driver list, has it run after this is shown.
     */
    void work(Work work) {
        disk.execute(() -> {
            String message;
            try {
                message = work.run();
            } catch (Exception failure) {
                // Exceptions without a message fall back to toString, so the toast is never empty.
                message = failure.getMessage() != null ? failure.getMessage() : failure.toString();
            }
            // Built on the disk thread after the job, so the status reflects what the job changed
            // and only view updates reach the UI thread.
            Runnable status = status();
            String shown = message;
            runOnUiThread(() -> {
                // Dropped when the activity is going away, since its views and window are no
                // longer in use.
                if (isFinishing() || isDestroyed()) return;
                status.run();
                if (shown != null) Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
            });
        });
    }

    /** Reads the game, keys and driver status on the calling thread and returns what shows it. */
    Runnable status() {
        String game;
        boolean installed = false;
        try {
            File root = installationDir(this);
            installed = InstalledGameFiles.present(root);
            // The version shown is read from the installed game only when it is present; otherwise
            // Play stays disabled.
            game = installed ? "Installed game: version " + InstalledGameFiles.revision(InstalledGameFiles.game(root))
                : "No game installed.";
        } catch (IOException failure) {
            // A failed migration shows its message in place of the game line and leaves Play
            // disabled.
            game = String.valueOf(failure.getMessage());
        }
        game += "\nprod.keys: " + (keysFile(this, "prod.keys").isFile() ? "imported" : "missing")
            + " · title.keys: " + (keysFile(this, "title.keys").isFile() ? "imported" : "missing");
        String active = CustomDrivers.active(this);
        // Starts as the raw active id, so that id is shown when the list fails or has no matching
        // driver.
        String name = active;
        try {
            for (CustomDrivers.Driver item : CustomDrivers.list(this)) {
                if (item.id.equals(active)) name = label(item);
            }
        } catch (IOException ignored) {
        }
        // An empty active id means no custom driver is selected.
        String driver = active.isEmpty() ? "Using the system driver." : "Using " + name + ".";
        String lastRun = CustomDrivers.lastRun(this);
        if (!lastRun.isEmpty()) driver += "\nLast run: " + lastRun;
        // Read here with the rest, so each status refresh checks the flag again.
        boolean interrupted = CustomDrivers.interrupted(this);
        // Copies into final locals so the returned lambda can capture them.
        String gameText = game;
        String driverText = driver;
        String driverName = name;
        boolean playable = installed;
        return () -> {
            gameStatus.setText(gameText);
            play.setEnabled(playable);
            driverStatus.setText(driverText);
            // Shown on every refresh while the flag stays set; showInterrupted skips it when
            // already showing.
            if (interrupted) showInterrupted(driverName);
        };
    }

    static String label(CustomDrivers.Driver driver) {
        // For example, name "Turnip" with version "v25" gives "Turnip v25"; an empty version gives
        // the name alone.
        return driver.version.isEmpty() ? driver.name : driver.name + " " + driver.version;
    }

    void showDrivers() {
        // The list is read on the disk thread and the dialog is built on the UI thread.
        disk.execute(() -> {
            List<CustomDrivers.Driver> drivers;
            try {
                drivers = CustomDrivers.list(this);
            } catch (IOException failure) {
                // Hands the failure to work so it is toasted along with a status refresh, in a job
                // queued after this one.
                work(() -> { throw failure; });
                return;
            }
            String active = CustomDrivers.active(this);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Item 0 is always the system driver, so item i + 1 is drivers.get(i), which is
                // why the click handler uses which - 1.
                String[] labels = new String[drivers.size() + 1];
                labels[0] = "System driver" + (active.isEmpty() ? " (active)" : "");
                for (int i = 0; i < drivers.size(); i++) {
                    labels[i + 1] = label(drivers.get(i)) + (drivers.get(i).id.equals(active) ? " (active)" : "");
                }
                dialog = new AlertDialog.Builder(this).setTitle("GPU driver")
                    .setItems(labels, (view, which) -> {
                        if (which == 0) work(() -> {
                            CustomDrivers.useSystem(this);
                            // Queued from inside the job, so the list reopens after the change
                            // with the new active mark.
                            showDrivers();
                            return "Using the system driver.";
                        });
                        else showDriver(drivers.get(which - 1));
                    })
                    .setNegativeButton("Close", null).show();
            });
        });
    }

    void showDriver(CustomDrivers.Driver driver) {
        // Use and Delete reopen the list after their jobs finish; Back reopens it at once.
        dialog = new AlertDialog.Builder(this).setTitle(driver.name)
            .setMessage(driver.version.isEmpty() ? "Custom GPU driver" : "Version " + driver.version)
            .setPositiveButton("Use", (view, which) -> work(() -> {
                CustomDrivers.select(this, driver);
                showDrivers();
                return "Using " + driver.name + ".";
            }))
            .setNeutralButton("Delete", (view, which) -> work(() -> {
                CustomDrivers.delete(this, driver);
                showDrivers();
                return driver.name + " deleted.";
            }))
            .setNegativeButton("Back", (view, which) -> showDrivers()).show();
    }

    void showInterrupted(String driver) {
        // Status refreshes can call this many times while the flag is set, so a dialog already
        // showing is left alone.
        if (interruptedDialog != null && interruptedDialog.isShowing()) return;
        interruptedDialog = new AlertDialog.Builder(this).setTitle("GPU driver")
            .setMessage("The last game start with " + driver + " did not finish. Switch to the system driver?")
            .setCancelable(false)
            .setPositiveButton("Use the system driver", (view, which) -> work(() -> {
                // Switches to the system driver before clearing the flag, so the next status
                // refresh sees both changes.
                CustomDrivers.useSystem(this);
                CustomDrivers.acknowledge(this);
                return "Using the system driver.";
            }))
            .setNegativeButton("Keep the driver", (view, which) -> work(() -> {
                // Both answers clear the flag, so the dialog does not come back on the next
                // refresh.
                CustomDrivers.acknowledge(this);
                // No toast; only the status is refreshed.
                return null;
            })).show();
    }
}
