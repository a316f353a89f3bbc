/*
 * Covers the launcher's mods dialog, CPK import, and save import and export. Folders is a minimal
 * documents provider that serves a temporary folder, so the save-folder picker can be answered
 * with a tree URI. zip builds ZIP files from name and text pairs, and saved reads a file back from
 * the save folder. The tests press the launcher's buttons through Testing and check files on disk
 * and toast text. They also call SaveFiles directly for commit, recovery and ZIP limits.
 */
package io.github.dalnolor;

import static io.github.dalnolor.Testing.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModsAndSavesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** A documents provider over a folder; a document's id is its path under the folder. */
    public static class Folders extends ContentProvider {
        /**
         * Shared by every instance; it must be set before the provider is registered and queried,
         * because every id is resolved against it.
         */
        static File base;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * A URI ending in /children lists the folder's entries, each with the child name appended
         * to its id; any other URI returns that one document.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getPath().endsWith("/children")) row(cursor, id);
            else for (String child : new File(base, id).list()) row(cursor, id + "/" + child);
            return cursor;
        }

        /**
         * Only id, display name and MIME type are filled in; folders get the directory MIME type,
         * which marks them as something to list rather than open.
         */
        static void row(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }

        /**
         * Serves the document's bytes read-only from the file under base.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }


    /**
     * Arguments must come in name and text pairs, each pair becoming one stored entry.
     */
    File zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(bytes(namesAndTexts[i + 1]));
            }
        }
        // Written to a fresh temp file, so the launcher can be handed a real file to pick.
        return Testing.write(temp.newFile(), data.toByteArray());
    }

    static String saved(String name) throws IOException {
        return new String(Files.readAllBytes(new File(SaveFiles.saveDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the Mods dialog and returns its rows once the listing is read. */
    static CharSequence[] openMods(Launcher launcher) throws InterruptedException {
        Testing.click(launcher, "Mods and translations");
        // The listing is read in the background; the dialog's items are complete only once busy()
        // turns false.
        Testing.waitFor(() -> !launcher.mods.busy());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    @Test
    public void modsAreListedAndEnabled() throws Exception {
        File mods = new File(Launcher.dataDir(), "mods");
        Testing.write(new File(mods, "English/romfs/cpk/a.cpk"), bytes("a"));
        Testing.write(new File(mods, "_Hard/romfs/field/b.bin"), bytes("b"));
        Launcher launcher = Testing.launcher();
        // Each row shows the folder name, with a leading underscore dropped and marked Disabled,
        // followed by the count of files.
        assertArrayEquals(new String[] {"English\nEnabled · 1 files", "Hard\nDisabled · 1 files"},
            openMods(launcher));
        // Selecting the disabled mod opens its own dialog, whose positive button offers Enable.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog mod = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable", mod.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        mod.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Enabling renames _Hard to Hard, as the two checks below confirm.
        Testing.settle(launcher);
        Testing.waitFor(() -> !launcher.mods.busy());
        assertTrue(new File(mods, "Hard/romfs/field/b.bin").isFile());
        assertFalse(new File(mods, "_Hard").exists());
    }

    @Test
    public void importedCpkBecomesTheTranslationMod() throws Exception {
        Launcher launcher = Testing.launcher();
        File cpk = Testing.write(new File(temp.getRoot(), "P4G_EN.cpk"), bytes("cpk"));
        // An imported CPK goes into the translation mod's romfs folder under its own name, and the
        // mod then lists as enabled.
        Testing.pick(launcher, "Import CPK", cpk);
        File romfs = new File(Launcher.dataDir(), "mods/translation/romfs");
        assertEquals("P4G_EN.cpk imported to " + new File(romfs, "P4G_EN.cpk"), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"P4G_EN.cpk"}, romfs.list());
        assertArrayEquals(new String[] {"translation\nEnabled · 1 files"}, openMods(launcher));
    }

    @Test
    public void savesImportFromAZipAndExportAgain() throws Exception {
        Launcher launcher = Testing.launcher();
        // Only entries under save/ count, so readme.txt is skipped and 3 files remain; slot 0001
        // is complete because both its .bin and .binslot are present.
        Testing.pick(launcher, "Import saves (ZIP)",
            zip("save/data0001.bin", "one", "save/data0001.binslot", "slot", "save/system.bin", "system", "readme.txt", "x"));
        assertEquals("Imported 3 files (slots 0001).", ShadowToast.getTextOfLatestToast());
        assertEquals("one", saved("data0001.bin"));

        Testing.click(launcher, "Export saves");
        Testing.settle(launcher);
        String message = ShadowToast.getTextOfLatestToast();
        assertTrue(message, message.startsWith("Saves exported to "));
        File exported = new File(message.substring("Saves exported to ".length()));
        // Changing a save before re-importing the export shows that the import restores the
        // exported content and backs up what it replaced.
        Testing.write(new File(SaveFiles.saveDir(), "data0001.bin"), bytes("changed"));
        Testing.pick(launcher, "Import saves (ZIP)", exported);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imported 3 files (slots 0001). Previous saves backed up as save_backup_"));
        assertEquals("one", saved("data0001.bin"));

        // A slot with its .bin but no .binslot is refused as a whole, and nothing is written.
        Testing.pick(launcher, "Import saves (ZIP)", zip("save/data0002.bin", "two"));
        assertEquals("Import both files for this slot: data0002.bin and data0002.binslot.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(SaveFiles.saveDir(), "data0002.bin").exists());
    }

    @Test
    public void aPickedFolderImports() throws Exception {
        // base is set before the provider is registered under the test.folders authority.
        Folders.base = temp.newFolder();
        Testing.write(new File(Folders.base, "Backup/data0003.bin"), bytes("three"));
        Testing.write(new File(Folders.base, "Backup/data0003.binslot"), bytes("slot"));
        Robolectric.setupContentProvider(Folders.class, "test.folders");
        Launcher launcher = Testing.launcher();
        // The tree URI for Backup answers the launcher's folder request, and both files of slot
        // 0003 are imported.
        Testing.answer(launcher, Testing.click(launcher, "Import save folder"),
            DocumentsContract.buildTreeDocumentUri("test.folders", "Backup"));
        assertEquals("Imported 2 files (slots 0003).", ShadowToast.getTextOfLatestToast());
        assertEquals("three", saved("data0003.bin"));
    }

    @Test
    public void commitKeepsOtherSlotsBacksUpAndRecovers() throws Exception {
        File live = SaveFiles.saveDir();
        // Saves already live: slot 0002 is absent from the import and must survive, while
        // system.bin is replaced.
        Testing.write(new File(live, "data0002.bin"), bytes("two"));
        Testing.write(new File(live, "system.bin"), bytes("old"));
        Map<String, File> entries = new LinkedHashMap<>();
        entries.put("data0001.bin", Testing.write(temp.newFile(), bytes("one")));
        entries.put("data0001.binslot", Testing.write(temp.newFile(), bytes("slot")));
        entries.put("system.bin", Testing.write(temp.newFile(), bytes("new")));
        // commit moves the given temp files in under the mapped save names and reports the file
        // count, the slots and the backup folder name.
        SaveFiles.Result result = SaveFiles.commit(entries);
        assertEquals(3, result.files);
        assertEquals("[0001]", result.slots.toString());
        assertEquals("two", saved("data0002.bin"));
        assertEquals("new", saved("system.bin"));
        // The backup folder, a sibling of the save folder, keeps the replaced system.bin.
        assertEquals("old", new String(Files.readAllBytes(
            new File(live.getParentFile(), result.backup + "/system.bin").toPath()), StandardCharsets.UTF_8));
        // An empty map commits nothing and returns null.
        assertNull(SaveFiles.commit(new LinkedHashMap<>()));
        // A zero-length file for a save is refused by name.
        entries.put("data0001.bin", temp.newFile());
        assertEquals("Empty save: data0001.bin", assertThrows(IOException.class, () -> SaveFiles.commit(entries)).getMessage());

        // Stopped between commit's two moves: only the previous saves are left.
        assertTrue(live.renameTo(new File(live.getParentFile(), ".save-import-previous")));
        // recover puts the left-behind previous saves back as the live folder.
        SaveFiles.recover();
        assertEquals("two", saved("data0002.bin"));
    }

    @Test
    public void importZipChecksSizeAndDuplicates() throws Exception {
        // Names that differ only in case count as the same save.
        Uri duplicates = Uri.fromFile(zip("save/SYSTEM.BIN", "a", "save/system.bin", "b"));
        assertEquals("Duplicate save.", assertThrows(IOException.class,
            () -> SaveFiles.importZip(RuntimeEnvironment.getApplication().getContentResolver(), duplicates)).getMessage());
        File large = temp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(large.toPath()))) {
            zip.putNextEntry(new ZipEntry("save/padding.dat"));
            byte[] block = new byte[1 << 20];
            // Writes 1 MiB blocks while the running total is at most MAX_BYTES, so the entry
            // always ends above the limit; a limit of exactly 2 MiB, for example, would get three
            // blocks.
            for (long written = 0; written <= SaveFiles.MAX_BYTES; written += block.length) zip.write(block);
        }
        assertEquals("The ZIP is too large.", assertThrows(IOException.class,
            () -> SaveFiles.importZip(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(large))).getMessage());
        // Neither failed import leaves a save folder behind.
        assertFalse(SaveFiles.saveDir().exists());
    }
}
