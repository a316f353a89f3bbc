package io.github.dalnolor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the launcher as a user does: its buttons, the files picked, its background work. */
final class Testing {
    private Testing() {}

    static Launcher launcher() {
        // A device always has a primary shared storage volume; Environment.isExternalStorageManager reads it.
        ShadowEnvironment.addExternalDir("storage");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        settle(launcher);
        return launcher;
    }

    /** Waits for the launcher's disk jobs and what they post to the UI thread. */
    static void settle(Launcher launcher) {
        try {
            for (int i = 0; i < 3; i++) {
                launcher.disk.submit(() -> {}).get(30, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || (view instanceof TextView
                && ((TextView) view).getText().toString().equals(text)))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        assertNotNull(text, found);
        return found;
    }

    /** Clicks a launcher button and returns the intent that it started. */
    static Intent click(Activity activity, String label) {
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
        find(activity, TextView.class, label).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a launcher button, answers its file picker with the file and returns what starts next. */
    static Intent pick(Launcher launcher, String label, File file) {
        return answer(launcher, click(launcher, label), file);
    }

    static Intent answer(Launcher launcher, Intent picker, File file) {
        return answer(launcher, picker, Uri.fromFile(file));
    }

    static Intent answer(Launcher launcher, Intent picker, Uri picked) {
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        settle(launcher);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** An NSO executable of 256 bytes with the given build id at 0x40. */
    static byte[] nso(String buildId) {
        byte[] data = new byte[256];
        System.arraycopy("NSO0".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
        for (int i = 0; i < 16; i++) data[0x40 + i] = (byte) Integer.parseInt(buildId.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    /** The start of an Android ARM64 shared object, then the text. */
    static byte[] arm64Library(String text) {
        byte[] library = Arrays.copyOf(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) 183, 0}, 64);
        return (new String(library, StandardCharsets.ISO_8859_1) + text).getBytes(StandardCharsets.ISO_8859_1);
    }

    static final String BUILD_1_0_0 = "C433D980688380A642C086072F620928";

    /** Leaves in the folder what the native importer leaves for InstalledGameFiles.finish. */
    static void stage(File folder) throws IOException {
        write(new File(folder, "exefs/main"), nso(BUILD_1_0_0));
        write(new File(folder, "exefs/sdk"), nso(BUILD_1_0_0));
        write(new File(folder, "extract/romfs/data/a.bin"), bytes("romfs"));
        write(new File(folder, ".import/index.tsv"),
            bytes("romfs\t5\t0123ABCD\textract/romfs/data/a.bin\n"));
        write(new File(folder, ".import/complete"), bytes("complete"));
        write(new File(folder, "spirv/prepared.tsv"), bytes(PreparationFiles.FORMAT + "\n"));
    }

    /** Installs a game under root as ImportActivity does, through a staging folder. */
    static void install(File root) throws IOException {
        File staging = InstalledGameFiles.begin(root);
        stage(staging);
        InstalledGameFiles.finish(staging);
        InstalledGameFiles.publish(root, staging);
    }

    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
        return file;
    }
}
