/*
 * Unit tests of the installed-game folder rules, run without Android. finishFails builds a valid
 * staging folder with Testing.stage, applies one change and returns the message that finish
 * throws. The tests cover index checks, build ID support, path containment in child, the begin,
 * discard and publish cycle with its recovery after an interrupted publish, migration from the old
 * folder, and the module checks of PreparationFiles.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstalledGameFilesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One change applied to a freshly staged folder before finish is tried.
     */
    interface Change { void apply(File stage) throws IOException; }

    String finishFails(Change change) throws IOException {
        File stage = temp.newFolder();
        Testing.stage(stage);
        change.apply(stage);
        // Only the message is returned, so each case can compare the exact text.
        return assertThrows(IOException.class, () -> InstalledGameFiles.finish(stage)).getMessage();
    }

    static void index(File stage, String text) throws IOException {
        // Overwrites the staged index with the given lines, each tab-separated into a source, a
        // size, a hex CRC and a path.
        Testing.write(new File(stage, ".import/index.tsv"), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void finishChecksTheIndexAndTheBuildId() throws IOException {
        // Each of these invalid indexes gets the same message: a CRC that is not hex, a path
        // outside extract/, and the same path listed twice.
        assertEquals("Invalid extraction index", finishFails(stage -> index(stage, "romfs\t5\tXYZ\textract/romfs/data/a.bin\n")));
        assertEquals("Invalid extraction index", finishFails(stage -> index(stage, "romfs\t5\t0123ABCD\texefs/main\n")));
        assertEquals("Invalid extraction index", finishFails(stage -> index(stage,
            "romfs\t5\t0123ABCD\textract/romfs/data/a.bin\nromfs\t5\t0123ABCD\textract/romfs/data/a.bin\n")));
        // A recorded size of 6 is reported against its path as an incomplete file.
        assertEquals("Incomplete extracted file: extract/romfs/data/a.bin",
            finishFails(stage -> index(stage, "romfs\t6\t0123ABCD\textract/romfs/data/a.bin\n")));
        // An empty index is refused because the game then has no RomFS file.
        assertEquals("The extracted game has no RomFS files", finishFails(stage -> index(stage, "")));
        // An executable with an unknown build ID is reported with the full ID.
        assertEquals("Unsupported P4G revision (Build ID 00112233445566778899AABBCCDDEEFF)", finishFails(stage ->
            Testing.write(new File(stage, "exefs/main"), Testing.nso("00112233445566778899AABBCCDDEEFF"))));
        // Without the .import/complete marker, the stage counts as unfinished.
        assertEquals("Game extraction or shader preparation is incomplete",
            finishFails(stage -> new File(stage, ".import/complete").delete()));

        File stage = temp.newFolder();
        Testing.stage(stage);
        // A known build ID; after finish, revision reports the versions this build maps to.
        Testing.write(new File(stage, "exefs/main"), Testing.nso("66B2B6D53549A6364A43F69E282E3882"));
        InstalledGameFiles.finish(stage);
        assertTrue(InstalledGameFiles.valid(stage));
        assertEquals("1.0.1 / 1.0.2", InstalledGameFiles.revision(stage));
    }

    @Test
    public void childRefusesPathsOutsideTheFolder() throws IOException {
        File parent = temp.newFolder("game");
        // Rejected: empty, absolute, climbing out with .., an empty segment, a trailing slash, a
        // bare dot, a backslash and a tab.
        for (String path : new String[] {"", "/etc/passwd", "a/../../b", "a//b", "a/", ".", "a\\b", "a\tb"}) {
            assertThrows(path, IOException.class, () -> InstalledGameFiles.child(parent, path));
        }
        // A symlink inside the folder that points outside it is refused by where it resolves, not
        // by its text.
        Files.createSymbolicLink(new File(parent, "link").toPath(), temp.getRoot().toPath());
        assertEquals("Installed file escapes the game folder",
            assertThrows(IOException.class, () -> InstalledGameFiles.child(parent, "link/x")).getMessage());
        assertEquals(new File(parent, "extract/romfs/a"), InstalledGameFiles.child(parent, "extract/romfs/a"));
    }

    @Test
    public void publishRecoverAndDiscardKeepThePreviousGame() throws IOException {
        File root = temp.newFolder("root");
        Testing.install(root);
        File game = InstalledGameFiles.game(root);

        // begin creates the staging folder, and a second begin while one exists fails.
        File staging = InstalledGameFiles.begin(root);
        assertThrows(IOException.class, () -> InstalledGameFiles.begin(root));
        // Discarding the stage leaves the installed game untouched.
        InstalledGameFiles.discard(root, staging);
        assertFalse(staging.exists());
        assertTrue(InstalledGameFiles.ready(root));

        // A publish that stopped between its two renames leaves an incomplete game/ beside .game-previous.
        assertTrue(game.renameTo(new File(root, ".game-previous")));
        // The new game/ holds only the format file, yet ready still finds a game and leaves no
        // .game-previous behind.
        Testing.write(new File(game, "installed.tsv"), InstalledGameFiles.FORMAT.getBytes(StandardCharsets.UTF_8));
        assertTrue(InstalledGameFiles.ready(root));
        assertFalse(new File(root, ".game-previous").exists());

        // A full cycle of stage, finish and publish; the extra file shows that game/ now holds the
        // staged content.
        staging = InstalledGameFiles.begin(root);
        Testing.stage(staging);
        Testing.write(new File(staging, "exefs/extra"), new byte[] {1});
        InstalledGameFiles.finish(staging);
        InstalledGameFiles.publish(root, staging);
        assertTrue(new File(game, "exefs/extra").isFile());
        assertFalse(new File(root, ".game-previous").exists());

        File other = temp.newFolder(".game-preparing-elsewhere");
        // publish refuses a folder that begin did not create under this root.
        assertThrows(IOException.class, () -> InstalledGameFiles.publish(root, other));
    }

    @Test
    public void migrateMovesTheGameFromTheOldDataFolder() throws IOException {
        File old = temp.newFolder("old");
        File app = temp.newFolder("app");
        Testing.install(old);
        // The second migrate finds nothing left in old and must not disturb the moved game.
        InstalledGameFiles.migrate(old, app);
        assertTrue(InstalledGameFiles.ready(app));
        assertFalse(InstalledGameFiles.game(old).exists());
        InstalledGameFiles.migrate(old, app);
        assertTrue(InstalledGameFiles.ready(app));
    }

    /**
     * Packs ints as little-endian 32-bit words, the layout of a SPIR-V module.
     */
    static byte[] words(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    @Test
    public void preparationNeedsItsFormatAndValidModules() throws IOException {
        File spirv = temp.newFolder("spirv");
        File prepared = new File(spirv, "prepared.tsv");
        // ready needs prepared.tsv starting with the exact format line.
        assertFalse(PreparationFiles.ready(spirv));
        Testing.write(prepared, (PreparationFiles.FORMAT + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(PreparationFiles.ready(spirv));
        Testing.write(prepared, "format\tother\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(PreparationFiles.ready(spirv));

        String hash = "0123456789abcdef";
        // A seed line names a module by its hash; ready is then false until hash.spv and
        // hash.resources exist.
        String seeded = PreparationFiles.FORMAT + "\nseed\t" + hash + "\n";
        Testing.write(prepared, seeded.getBytes(StandardCharsets.UTF_8));
        assertFalse(PreparationFiles.ready(spirv));
        // Six words: magic 0x07230203, version 1.0, generator 0, id bound 1, schema 0, then one
        // instruction word with word count 1 in its upper 16 bits.
        File module = Testing.write(new File(spirv, hash + ".spv"), words(0x07230203, 0x10000, 0, 1, 0, 1 << 16));
        Testing.write(new File(spirv, hash + ".resources"), new byte[0]);
        assertTrue(PreparationFiles.spirv(module));
        assertTrue(PreparationFiles.ready(spirv));
        // The same seed listed twice makes ready false.
        Testing.write(prepared, (seeded + "seed\t" + hash + "\n").getBytes(StandardCharsets.UTF_8));
        assertFalse(PreparationFiles.ready(spirv));

        // Each of these is rejected: byte-swapped magic, an id bound of 0, an instruction claiming
        // 2 words when only 1 is left, and 22 zero bytes, which is not a whole number of words.
        assertFalse(PreparationFiles.spirv(Testing.write(module, words(0x03022307, 0x10000, 0, 1, 0, 1 << 16))));
        assertFalse(PreparationFiles.spirv(Testing.write(module, words(0x07230203, 0x10000, 0, 0, 0, 1 << 16))));
        assertFalse(PreparationFiles.spirv(Testing.write(module, words(0x07230203, 0x10000, 0, 1, 0, 2 << 16))));
        assertFalse(PreparationFiles.spirv(Testing.write(module, new byte[22])));
    }
}
