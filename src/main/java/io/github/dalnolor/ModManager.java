/*
 * Runs the mod list dialogs on top of the launcher activity. reload shows a blocking progress
 * dialog and, on a worker thread, applies any pending enable or disable and rescans. It then
 * returns to the UI thread to show the list, or an error with a retry. From the list, showMod,
 * toggle, showFiles and showConflicts move between dialogs that share one Snapshot, so nothing on
 * disk is read again until the next toggle. dialog holds the most recently shown dialog, which
 * dismiss closes, and busy blocks a second load while one runs.
 */
package io.github.dalnolor;

import android.app.AlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class ModManager {
    private final Launcher activity;
    private AlertDialog dialog;
    /**
     * Set when reload starts and cleared in its UI-thread callback.
     */
    private boolean busy;

    ModManager(Launcher activity) { this.activity = activity; }
    boolean busy() { return busy; }
    void dismiss() { if (dialog != null) dialog.dismiss(); }
    /**
     * False once the activity is finishing or destroyed, when no new dialog should be shown on it.
     */
    private boolean alive() { return !activity.isFinishing() && !activity.isDestroyed(); }

    void show() {
        // Does nothing while a load runs or a dialog from this manager is still visible, so
        // repeated taps do not stack dialogs.
        if (busy || (dialog != null && dialog.isShowing())) return;
        reload(null, false);
    }

    /**
     * changed is null for a plain rescan; otherwise the mod is first moved to the state given by
     * enable. If the rename throws, the scan is skipped and the rename's message is shown instead.
     */
    private void reload(ModFiles.Mod changed, boolean enable) {
        busy = true;
        AlertDialog loading = new AlertDialog.Builder(activity)
            .setTitle("Mods and translations")
            .setMessage(changed == null ? "Reading installed mods..." : "Updating mod...")
            .setCancelable(false).create();
        dialog = loading;
        loading.show();

        new Thread(() -> {
            ModFiles.Snapshot snapshot = null;
            String error = null;
            try {
                if (changed != null) ModFiles.setEnabled(changed, enable);
                snapshot = ModFiles.scan(Launcher.dataDir());
            } catch (IOException | RuntimeException failure) {
                String message = failure.getMessage();
                // Some exceptions carry no message, so the exception's own text is shown instead.
                error = message != null ? message : failure.toString();
            }
            // Copies into locals assigned once, because the UI lambda may only capture effectively
            // final variables.
            ModFiles.Snapshot result = snapshot;
            String failed = error;
            activity.runOnUiThread(() -> {
                busy = false;
                // busy is cleared first so a later show still works when the activity is gone and
                // no dialog appears.
                if (!alive()) return;
                loading.dismiss();
                if (failed == null) showMods(result);
                else dialog = new AlertDialog.Builder(activity)
                    .setTitle("Could not read or update mods").setMessage(failed)
                    .setPositiveButton("Retry", (view, which) -> reload(null, false))
                    .setNegativeButton("Close", null).show();
            });
        }, "P4G-mod-manager").start();
    }

    private void showMods(ModFiles.Snapshot snapshot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Mods and translations").setNegativeButton("Close", null);
        if (snapshot.mods.isEmpty()) {
            builder.setMessage("No mods found. Import a translation with Import CPK, or place a mod in mods/<name>/romfs/. Changes apply the next time you open the game.");
        } else {
            String[] labels = new String[snapshot.mods.size()];
            for (int i = 0; i < labels.length; i++) {
                ModFiles.Mod mod = snapshot.mods.get(i);
                // Counts conflicting keys for this mod; disabled mods show none, because conflicts
                // list only enabled ones.
                int conflicts = snapshot.conflictCount(mod);
                labels[i] = mod.name + "\n" + (mod.enabled ? "Enabled" : "Disabled")
                    + " · " + mod.files.size() + " files"
                    + (conflicts == 0 ? "" : " · " + conflicts + " conflicting files");
            }
            // Item positions match snapshot.mods, so the clicked index picks the mod directly.
            builder.setItems(labels, (view, which) -> showMod(snapshot, snapshot.mods.get(which)));
        }
        if (!snapshot.conflicts.isEmpty()) builder.setNeutralButton(
            "Conflicts (" + snapshot.conflicts.size() + ")", (view, which) -> showConflicts(snapshot));
        dialog = builder.show();
    }

    private void showMod(ModFiles.Snapshot snapshot, ModFiles.Mod mod) {
        String location = Launcher.dataDir().toPath().relativize(mod.path.toPath()).toString();
        dialog = new AlertDialog.Builder(activity).setTitle(mod.name)
            .setMessage((mod.enabled ? "Enabled" : "Disabled") + " · " + mod.files.size()
                + " files\n" + location + "\n\nChanges apply the next time you open the game.")
            .setPositiveButton(mod.enabled ? "Disable" : "Enable", (view, which) -> toggle(snapshot, mod))
            .setNeutralButton("View files", (view, which) -> showFiles(snapshot, mod))
            .setNegativeButton("Back", (view, which) -> showMods(snapshot)).show();
    }

    private void toggle(ModFiles.Snapshot snapshot, ModFiles.Mod mod) {
        // Disabling never asks for confirmation; enabling asks only when other enabled mods supply
        // some of the same case-folded files.
        int overlap = mod.enabled ? 0 : snapshot.overlapsWhenEnabled(mod);
        if (overlap == 0) { reload(mod, !mod.enabled); return; }
        dialog = new AlertDialog.Builder(activity).setTitle("Enable overlapping mod?")
            .setMessage("This mod replaces " + overlap + " files also supplied by enabled mods. For each file, the last folder in alphabetical order takes priority.")
            .setPositiveButton("Enable", (view, which) -> reload(mod, true))
            .setNegativeButton("Back", (view, which) -> showMod(snapshot, mod)).show();
    }

    private void showFiles(ModFiles.Snapshot snapshot, ModFiles.Mod mod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(mod.name + " · Files")
            .setNegativeButton("Back", (view, which) -> showMod(snapshot, mod));
        if (mod.files.isEmpty()) {
            builder.setMessage("This mod folder is empty.");
        } else {
            String[] labels = new String[mod.files.size()];
            for (int i = 0; i < labels.length; i++) {
                String file = mod.files.get(i);
                // Looked up by the case-folded key that Snapshot groups by; the last mod in the
                // list is the one whose file wins.
                List<ModFiles.Mod> conflict = snapshot.conflicts.get(ModFiles.key(file));
                labels[i] = file;
                // Conflicts hold only enabled mods, so a disabled mod's file gets no label even
                // when its key is listed.
                if (mod.enabled && conflict != null) {
                    labels[i] += "\nConflict · Used from "
                        + conflict.get(conflict.size() - 1).name;
                }
            }
            // A null listener makes the entries display-only.
            builder.setItems(labels, null);
        }
        dialog = builder.show();
    }

    private void showConflicts(ModFiles.Snapshot snapshot) {
        String[] labels = new String[snapshot.conflicts.size()];
        int index = 0;
        for (Map.Entry<String, List<ModFiles.Mod>> entry : snapshot.conflicts.entrySet()) {
            StringBuilder label = new StringBuilder(entry.getKey());
            // Names are appended in priority order, lowest first, so the last name matches the
            // Used from line.
            for (ModFiles.Mod mod : entry.getValue()) label.append("\n").append(mod.name);
            label.append("\nUsed from ").append(
                entry.getValue().get(entry.getValue().size() - 1).name);
            labels[index++] = label.toString();
        }
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Conflicting files").setItems(labels, null)
            .setNegativeButton("Back", (view, which) -> showMods(snapshot)).show();
    }
}
