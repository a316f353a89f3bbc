/*
 * Scans the data directory for mod folders under mods and romfs folders under atmosphere/contents,
 * records each one's files as relative paths, and renames folders to switch them on or off. scan
 * builds a Mod per folder, and the Mod constructor walks its romfs and exefs roots. scan then
 * wraps the sorted list in a Snapshot, which groups the files of enabled mods by case-folded path
 * and keeps groups with more than one mod as conflicts, ordered by priority. setEnabled moves a
 * folder between its plain name and its underscore-prefixed name. scan must then run again, since
 * a Mod's enabled flag and paths are fixed when it is built. The static entry points synchronize
 * on the class, so a scan and a rename never overlap.
 */
package io.github.dalnolor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ModFiles {

    /**
     * One mod folder: path is where it sits now, enabledPath and disabledPath are the two names it
     * can be moved between, and romfs or exefs is null when the mod has no such root.
     */
    static final class Mod {
        final String name;
        final File path;
        final File enabledPath;
        final File disabledPath;
        final boolean enabled;
        final File romfs;
        final File exefs;
        /**
         * Each regular file under the roots, as a path relative to its root with a romfs/ or
         * exefs/ prefix and forward slashes; filled and sorted once, in the constructor.
         */
        final List<String> files = new ArrayList<>();

        Mod(String name, File path, File enabledPath, File disabledPath,
            File romfs, File exefs) throws IOException {
            this.name = name;
            this.path = path;
            this.enabledPath = enabledPath;
            this.disabledPath = disabledPath;
            // A mod counts as enabled only when it sits at its enabled name; for mods/_foo the
            // enabled path is mods/foo, so the flag is false.
            this.enabled = path.equals(enabledPath);
            this.romfs = romfs;
            this.exefs = exefs;
            collect(romfs, "romfs/", files);
            collect(exefs, "exefs/", files);
            Collections.sort(files);
        }

        /**
         * Resolves the root holding this key as if the mod were enabled, so priority does not
         * depend on the current folder name. For mods/B/romfs and the key romfs/data.cpk this
         * gives mods/B/romfs; when the root is the mod folder itself, the relative part is empty.
         */
        File priorityRoot(String key) {
            File root = key.startsWith("exefs/") ? exefs : romfs;
            return new File(enabledPath, path.toPath().relativize(root.toPath()).toString());
        }
    }

    static final class Snapshot {
        final List<Mod> mods;
        /**
         * Case-folded keys supplied by two or more enabled mods, each list sorted so that its last
         * mod is the one whose file takes effect; the TreeMap keeps keys sorted for display.
         */
        final Map<String, List<Mod>> conflicts = new TreeMap<>();

        Snapshot(List<Mod> mods) {
            this.mods = mods;
            Map<String, List<Mod>> all = new TreeMap<>();
            for (Mod mod : mods) {
                // Disabled mods take part in no conflict; overlapsWhenEnabled covers them
                // separately.
                if (!mod.enabled) continue;
                for (String key : keys(mod)) {
                    List<Mod> group = all.get(key);
                    if (group == null) {
                        group = new ArrayList<>();
                        all.put(key, group);
                    }
                    group.add(mod);
                }
            }
            for (Map.Entry<String, List<Mod>> entry : all.entrySet()) {
                if (entry.getValue().size() > 1) {
                    String key = entry.getKey();
                    // Sorts by the root of the key's own kind, so a mod's exefs and romfs files
                    // can rank differently. With mods/A/romfs and mods/B/romfs, B sorts last and
                    // wins.
                    entry.getValue().sort((left, right) ->
                        comparePaths(left.priorityRoot(key), right.priorityRoot(key)));
                    conflicts.put(key, entry.getValue());
                }
            }
        }

        /**
         * Counts conflicting keys whose list holds this mod, which can be fewer than its
         * conflicting files when two of them differ only in letter case.
         */
        int conflictCount(Mod mod) {
            int count = 0;
            for (List<Mod> items : conflicts.values()) {
                if (items.contains(mod)) count++;
            }
            return count;
        }

        /**
         * Number of this mod's case-folded keys that some other enabled mod also supplies; used
         * before enabling a disabled mod, whose keys never appear in conflicts.
         */
        int overlapsWhenEnabled(Mod mod) {
            Set<String> seen = new HashSet<>();
            for (Mod other : mods) {
                if (other.enabled && other != mod) seen.addAll(keys(other));
            }
            seen.retainAll(keys(mod));
            return seen.size();
        }
    }

    private ModFiles() {}

    /**
     * Mod folders may be named romfs or exefs directly, hold romfs or exefs subfolders, or hold
     * known game directories at top level; folders with none of these are skipped. Each Atmosphere
     * content folder gives one mod per existing romfs or _romfs, so a folder holding both yields
     * two entries with the same name.
     */
    static synchronized Snapshot scan(File dataDir) throws IOException {
        List<Mod> mods = new ArrayList<>();
        File modsDir = new File(dataDir, "mods");
        for (File folder : children(modsDir)) {
            if (!directory(folder)) continue;
            String name = folder.getName();
            // A leading underscore marks a disabled mod folder.
            if (name.startsWith("_")) name = name.substring(1);
            // After one underscore is stripped, a name that is empty (a folder named only _) or
            // still starts with a dot or underscore is skipped.
            if (name.isEmpty() || name.startsWith(".")
                || name.startsWith("_")) continue;
            File romfs;
            File exefs;
            if (name.equals("romfs")) {
                romfs = folder;
                exefs = null;
            } else if (name.equals("exefs")) {
                romfs = null;
                exefs = folder;
            } else {
                romfs = new File(folder, "romfs");
                exefs = new File(folder, "exefs");
                // Without a romfs subfolder, the folder itself becomes the romfs root if it holds
                // one of the known game directories.
                if (!directory(romfs)) romfs = legacyRomfs(folder) ? folder : null;
                if (!directory(exefs)) exefs = null;
            }
            if (romfs == null && exefs == null) continue;
            mods.add(new Mod(name, folder,
                new File(modsDir, name),
                new File(modsDir, "_" + name), romfs, exefs));
        }

        File contentsDir = new File(dataDir, "atmosphere/contents");
        for (File content : children(contentsDir)) {
            if (!directory(content)) continue;
            File romfs = new File(content, "romfs");
            File disabledRomfs = new File(content, "_romfs");
            for (File root : new File[] {romfs, disabledRomfs}) {
                if (directory(root)) {
                    mods.add(new Mod("Atmosphere / " + content.getName(),
                        root, romfs, disabledRomfs, root, null));
                }
            }
        }
        // Byte order of the enabled paths puts uppercase names before lowercase ones, since B is
        // 0x42 and a is 0x61 in ASCII.
        mods.sort((left, right) -> comparePaths(left.enabledPath, right.enabledPath));
        return new Snapshot(mods);
    }

    /**
     * Both checks run before the move: a folder renamed since the scan, or a target name already
     * taken, stops the change with a message for the user and leaves the disk as it was. The Mod
     * object is not updated, so callers rescan to see the new state.
     */
    static synchronized void setEnabled(Mod mod, boolean enabled) throws IOException {
        if (enabled == mod.enabled) return;
        File destination = enabled ? mod.enabledPath : mod.disabledPath;
        if (!directory(mod.path)) {
            throw new IOException("The mod folder changed. Reopen the manager.");
        }
        if (Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A folder named " + destination.getName()
                + " already exists. Both folders were kept.");
        }
        Files.move(mod.path.toPath(), destination.toPath());
    }

    static synchronized File translationRomfs(File dataDir) {
        File directory = new File(dataDir, "mods/translation");
        File disabled = new File(dataDir, "mods/_translation");
        // Falls back to the disabled folder only when the enabled one does not exist at all and
        // the disabled one is a real directory; otherwise the enabled path is returned even if
        // absent.
        if (!directory.exists() && directory(disabled)) directory = disabled;
        return new File(directory, "romfs");
    }

    /**
     * Symbolic links are not followed, so a link to a directory does not count as a directory.
     */
    private static boolean directory(File file) {
        return Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * A missing folder gives an empty array; listFiles returns null when the path cannot be listed
     * as a directory, and that becomes an IOException.
     */
    private static File[] children(File folder) throws IOException {
        if (!folder.exists()) return new File[0];
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("Could not list " + folder.getPath());
        return files;
    }

    // Mods without a romfs folder count as romfs when they hold known game directories.
    private static boolean legacyRomfs(File folder) {
        for (String name : new String[] {"CPK", "cpk", "sound", "movie", "field", "app_config"}) {
            if (directory(new File(folder, name))) return true;
        }
        return false;
    }

    /**
     * walkFileTree does not follow links, so a link reports its own attributes and is left out, as
     * are names starting with .import-. A failure to read an entry propagates as IOException
     * through SimpleFileVisitor's default visitFileFailed. A null root adds nothing.
     */
    private static void collect(File root, String prefix, List<String> files)
        throws IOException {
        if (root == null) return;
        Path base = root.toPath();
        Files.walkFileTree(base, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
                if (attributes.isRegularFile()) {
                    String relative = base.relativize(path).toString().replace(File.separatorChar, '/');
                    if (!path.getFileName().toString().startsWith(".import-")) {
                        files.add(prefix + relative);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Two files that differ only in case become one key.
     */
    private static Set<String> keys(Mod mod) {
        Set<String> result = new HashSet<>();
        for (String file : mod.files) result.add(key(file));
        return result;
    }

    // Lowercases ASCII letters only, independent of locale.
    static String key(String text) {
        char[] value = text.toCharArray();
        for (int index = 0; index < value.length; index++) {
            char character = value[index];
            if (character >= 'A' && character <= 'Z') value[index] = (char) (character + 32);
        }
        return new String(value);
    }

    // Compares paths by their unsigned UTF-8 bytes.
    private static int comparePaths(File left, File right) {
        byte[] a = left.getPath().getBytes(StandardCharsets.UTF_8);
        byte[] b = right.getPath().getBytes(StandardCharsets.UTF_8);
        for (int index = 0; index < Math.min(a.length, b.length); index++) {
            int difference = (a[index] & 255) - (b[index] & 255);
            if (difference != 0) return difference;
        }
        return Integer.compare(a.length, b.length);
    }
}
