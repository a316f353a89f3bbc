/*
 * Exercises the launcher's key import and game install flow end to end under Robolectric. pfs0
 * builds an in-memory NSP container from named byte arrays. game() writes one with two
 * executables, a control file and two RomFS files. install() presses the launcher's picker
 * buttons, runs the ImportActivity the launcher starts, turns the device mid-import and hands the
 * result back to the launcher. The tests then check the installed folder, its index, the status
 * text, the update overlay, the failure dialog for missing keys or a non-NSP file, and the move of
 * a game out of the old data folder.
 */
package io.github.dalnolor;

import static io.github.dalnolor.Testing.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class GameInstallTest {
    /**
     * Holds every picked file; JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();


    /** An NSP container (PFS0) holding the files as plain data. */
    static byte[] pfs0(Map<String, byte[]> files) {
        // Layout written: a 16-byte header (magic, file count, name table size, a zero word), one
        // 24-byte entry per file, the NUL-terminated names, then the file data back to back.
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer table = ByteBuffer.allocate(files.size() * 24).order(ByteOrder.LITTLE_ENDIAN);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each entry records its data offset within the data area, its length, its name offset
            // in the name table and a zero word; both offsets are read before the append, so the
            // first file gets 0 for each.
            table.putLong(data.size()).putLong(file.getValue().length).putInt(names.size()).putInt(0);
            names.writeBytes(bytes(file.getKey() + "\0"));
            data.writeBytes(file.getValue());
        }
        // For the five files of game() this is 16 + 120 bytes of header and table, plus the names
        // and data; map iteration order fixes the order of entries, names and data alike.
        return ByteBuffer.allocate(16 + table.capacity() + names.size() + data.size()).order(ByteOrder.LITTLE_ENDIAN)
            .put(bytes("PFS0")).putInt(files.size()).putInt(names.size()).putInt(0)
            .put(table.array()).put(names.toByteArray()).put(data.toByteArray()).array();
    }

    File game() throws Exception {
        // LinkedHashMap keeps insertion order, so the container's entries come out in the listed
        // order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Both executables carry the 1.0.0 build, which the launcher later reports as version
        // 1.0.0.
        files.put("exefs/main", Testing.nso(Testing.BUILD_1_0_0));
        files.put("exefs/sdk", Testing.nso(Testing.BUILD_1_0_0));
        // A top-level file outside exefs and romfs; the first test checks that it does not appear
        // under extract/.
        files.put("control.nca", bytes("not extracted"));
        files.put("romfs/data/a.bin", bytes("base"));
        files.put("romfs/movie/b.usm", bytes("movie"));
        return Testing.write(temp.newFile("game.nsp"), pfs0(files));
    }

    void importKeys(Launcher launcher) throws Exception {
        // A single-line prod.keys is enough for the import to accept it.
        Testing.pick(launcher, "Import prod.keys", Testing.write(temp.newFile("prod.keys"), bytes("header_key = 00\n")));
    }

    /** Installs through the launcher's buttons and runs ImportActivity as the launcher started it. */
    ImportActivity install(Launcher launcher, File game, File update) throws Exception {
        // Testing.pick answers the button's file request and returns the intent the launcher
        // started in response; with an update, that is a second request, which is answered below.
        Intent started = Testing.pick(launcher, update == null ? "Install game" : "Install game and update", game);
        if (update != null) {
            // The launcher is recreated, as on a rotation, while the update is picked.
            Bundle state = new Bundle();
            // Saving state and building a new Launcher from it checks that the pending game choice
            // survives the recreation; the update is then answered on the new instance.
            ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(launcher, state);
            launcher = Robolectric.buildActivity(Launcher.class).setup(state).get();
            started = Testing.answer(launcher, started, update);
        }
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, started).setup();
        ImportActivity activity = controller.get();
        // Turning the device keeps the screen, and with it the running import.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the same instance only when the activity handles the change
        // itself rather than being recreated.
        assertSame(activity, controller.configurationChange(turned).get());
        // The import runs in the background and ends either by finishing the activity or by
        // showing the failure dialog.
        Testing.waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Robolectric does not deliver the result on its own, so the launcher is given
        // ImportActivity's result code by hand before it refreshes.
        shadowOf(launcher).receiveResult(started, shadowOf(activity).getResultCode(), null);
        Testing.settle(launcher);
        return activity;
    }

    @Test
    public void keysAndGameInstallFromTheLauncher() throws Exception {
        Launcher launcher = Testing.launcher();
        importKeys(launcher);
        Testing.pick(launcher, "Import title.keys", Testing.write(temp.newFile("title.keys"), bytes("01=02\n")));
        assertEquals("header_key = 00\n", new String(Files.readAllBytes(Launcher.keysFile(launcher, "prod.keys").toPath())));
        assertEquals("01=02\n", new String(Files.readAllBytes(Launcher.keysFile(launcher, "title.keys").toPath())));

        ImportActivity activity = install(launcher, game(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File root = launcher.getFilesDir();
        assertTrue(InstalledGameFiles.ready(root));
        File game = InstalledGameFiles.game(root);
        // RomFS files land under extract/ with their container paths.
        assertEquals("movie", new String(Files.readAllBytes(new File(game, "extract/romfs/movie/b.usm").toPath())));
        assertFalse(new File(game, "extract/control.nca").exists());
        CRC32 crc = new CRC32();
        crc.update(bytes("base"));
        // Each index line holds tab-separated fields ending in size, eight-digit upper-case CRC32
        // and path; for "base" the size is 4.
        assertTrue(new String(Files.readAllBytes(new File(game, ".import/index.tsv").toPath()))
            .contains(String.format("\t4\t%08X\textract/romfs/data/a.bin\n", crc.getValue())));
        // The 1.0.0 build from game() shows in the status, and Play becomes enabled.
        assertTrue(launcher.gameStatus.getText().toString().contains("version 1.0.0"));
        assertTrue(launcher.play.isEnabled());
    }

    @Test
    public void theUpdateReplacesTheBaseFiles() throws Exception {
        Launcher launcher = Testing.launcher();
        importKeys(launcher);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("romfs/data/a.bin", bytes("updated"));
        files.put("romfs/data/c.bin", bytes("new"));
        File update = Testing.write(temp.newFile("update.nsp"), pfs0(files));
        // The update container is laid over the base: a.bin is replaced, and c.bin, which the base
        // lacks, is added.
        assertEquals(Activity.RESULT_OK, shadowOf(install(launcher, game(), update)).getResultCode());
        File romfs = new File(InstalledGameFiles.game(launcher.getFilesDir()), "extract/romfs/data");
        assertEquals("updated", new String(Files.readAllBytes(new File(romfs, "a.bin").toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(romfs, "c.bin").toPath())));
    }

    /**
     * Expects the install to fail with the given text in its message and leave no game; the dialog
     * is dismissed and the shadow reset so the next call sees only its own dialog.
     */
    void assertFails(Launcher launcher, File game, String message) throws Exception {
        install(launcher, game, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Preparation failed", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(message));
        assertFalse(InstalledGameFiles.present(launcher.getFilesDir()));
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    @Test
    public void noGameWithoutProdKeysOrFromAFileThatIsNoNsp() throws Exception {
        Launcher launcher = Testing.launcher();
        // This first attempt runs before any keys exist.
        assertFails(launcher, game(), "prod.keys is missing");
        importKeys(launcher);
        // 4096 zero bytes with HEAD at offset 0x100, which the import names as an XCI rather than
        // an NSP.
        byte[] cartridge = new byte[4096];
        System.arraycopy(bytes("HEAD"), 0, cartridge, 0x100, 4);
        assertFails(launcher, Testing.write(temp.newFile("game.xci"), cartridge), "game.xci is an XCI");
    }

    @Test
    public void aGameUnderTheOldDataFolderMovesToAppStorage() throws Exception {
        // A prepared game is placed under the old data folder before the launcher starts; starting
        // the launcher moves it into app storage.
        Testing.install(Launcher.dataDir());
        Launcher launcher = Testing.launcher();
        assertTrue(InstalledGameFiles.ready(launcher.getFilesDir()));
        assertFalse(InstalledGameFiles.game(Launcher.dataDir()).exists());
        assertTrue(launcher.gameStatus.getText().toString().contains("version 1.0.0"));
    }
}
