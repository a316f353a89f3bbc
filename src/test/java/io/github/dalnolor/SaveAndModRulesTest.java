/*
 * Checks the save-file path rules in SavePaths and the scanning, conflict and enable/disable
 * renaming rules in ModFiles. Each ModFiles test writes a tree of one-byte files under its own
 * temporary root, scans it and compares the result rendered by names(). Renaming tests scan first,
 * because setEnabled acts on a Mod taken from a snapshot.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveAndModRulesTest {
    /**
     * Each test gets its own empty root, so a scan sees only the files that test wrote.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savePathsAcceptOnlySafeSaveFiles() throws IOException {
        assertTrue(SavePaths.safe("save/system.bin"));
        // Each of these names must be rejected, and the name is the assertion message so a failure
        // shows which one.
        for (String name : new String[] {"", "/save/system.bin", "save\\system.bin", "C:save", "a//b", "a/", "../a", "./a", "__MACOSX/a"}) {
            assertFalse(name, SavePaths.safe(name));
        }
        // File names are matched regardless of case and a trailing suffix is accepted, but three
        // digits or another extension are not.
        assertTrue(SavePaths.file("DATA0001.BIN"));
        assertTrue(SavePaths.file("system.binslot"));
        assertFalse(SavePaths.file("data001.bin"));
        assertFalse(SavePaths.file("data0001.sav"));

        // "../system.bin" is skipped and readme.txt ignored, so save/ is the only folder holding
        // system.bin; two such folders throw.
        assertEquals("save/", SavePaths.prefix(Arrays.asList("readme.txt", "../system.bin", "save/system.bin", "save/data0001.bin")));
        assertEquals("", SavePaths.prefix(Arrays.asList("system.bin")));
        assertNull(SavePaths.prefix(Arrays.asList("readme.txt")));
        assertThrows(IOException.class, () -> SavePaths.prefix(Arrays.asList("a/system.bin", "b/system.bin")));

        // The target drops the prefix and is lower-cased; nested folders, other folders or a null
        // prefix give null.
        assertEquals("data0001.bin", SavePaths.target("save/DATA0001.BIN", "save/"));
        assertNull(SavePaths.target("save/old/system.bin", "save/"));
        assertNull(SavePaths.target("other/system.bin", "save/"));
        assertNull(SavePaths.target("save/system.bin", null));
    }

    /**
     * Parent folders are created by Testing.write, so any path under the root works.
     */
    File file(String path) throws IOException {
        return Testing.write(new File(temp.getRoot(), path), new byte[] {1});
    }

    static List<String> names(ModFiles.Snapshot snapshot) {
        List<String> names = new ArrayList<>();
        // Each mod renders as its name, " (off)" if disabled, then its file list.
        for (ModFiles.Mod mod : snapshot.mods) names.add(mod.name + (mod.enabled ? "" : " (off)") + " " + mod.files);
        return names;
    }

    @Test
    public void scanFindsModernLegacyAndAtmosphereMods() throws IOException {
        file("mods/English/romfs/cpk/a.cpk");
        file("mods/Legacy/movie/b.usm");
        file("mods/_Off/exefs/main.ips");
        file("mods/Empty/readme.txt");
        file("mods/.hidden/romfs/c.bin");
        file("mods/English/romfs/cpk/.import-partial.cpk");
        file("atmosphere/contents/0100/romfs/d.bin");
        file("atmosphere/contents/0200/_romfs/e.bin");
        // The expected list drops Empty, .hidden and the .import-partial file, maps Legacy's movie
        // folder under romfs, and strips the leading underscore from disabled names.
        assertEquals(Arrays.asList("Atmosphere / 0100 [romfs/d.bin]", "Atmosphere / 0200 (off) [romfs/e.bin]",
            "English [romfs/cpk/a.cpk]", "Legacy [romfs/movie/b.usm]", "Off (off) [exefs/main.ips]"),
            names(ModFiles.scan(temp.getRoot())));
    }

    @Test
    public void conflictsFollowPriorityAndDisabledModsOnlyOverlap() throws IOException {
        file("mods/a/romfs/cpk/x.cpk");
        file("mods/B/romfs/CPK/X.cpk");
        file("mods/_c/romfs/cpk/x.cpk");
        file("mods/_c/romfs/cpk/y.cpk");
        ModFiles.Snapshot snapshot = ModFiles.scan(temp.getRoot());
        // "B" sorts before "a", and the conflict key is lower-cased while each mod keeps its own
        // spelling.
        assertEquals(Arrays.asList("B [romfs/CPK/X.cpk]", "a [romfs/cpk/x.cpk]", "c (off) [romfs/cpk/x.cpk, romfs/cpk/y.cpk]"),
            names(snapshot));
        List<ModFiles.Mod> used = snapshot.conflicts.get("romfs/cpk/x.cpk");
        assertEquals(Arrays.asList(snapshot.mods.get(0), snapshot.mods.get(1)), used);
        assertEquals(1, snapshot.conflicts.size());
        // The disabled mod c joins no conflict, yet enabling it would overlap one path.
        assertEquals(0, snapshot.conflictCount(snapshot.mods.get(2)));
        assertEquals(1, snapshot.overlapsWhenEnabled(snapshot.mods.get(2)));
    }

    @Test
    public void setEnabledRenamesAndRefusesAnExistingDestination() throws IOException {
        file("mods/a/romfs/x.bin");
        file("mods/b/romfs/x.bin");
        file("mods/_b/romfs/y.bin");
        ModFiles.Snapshot snapshot = ModFiles.scan(temp.getRoot());
        ModFiles.setEnabled(snapshot.mods.get(0), false);
        assertTrue(new File(temp.getRoot(), "mods/_a/romfs/x.bin").isFile());
        // Both b folders render as "b", so the enabled one is picked.
        ModFiles.Mod b = snapshot.mods.get(1).enabled ? snapshot.mods.get(1) : snapshot.mods.get(2);
        assertEquals("A folder named _b already exists. Both folders were kept.",
            assertThrows(IOException.class, () -> ModFiles.setEnabled(b, false)).getMessage());
        assertTrue(new File(temp.getRoot(), "mods/b/romfs/x.bin").isFile());
    }
}
