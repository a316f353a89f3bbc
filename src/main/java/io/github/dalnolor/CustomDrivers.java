/*
 * Keeps imported Vulkan driver libraries in per-package subdirectories of the app's files
 * directory and records the chosen one in active.txt as "<package>/<library>.so". install copies a
 * .zip or .so from a content Uri into a hidden ".import-" staging directory, checks every
 * library's ELF header, infers a family, writes driver.json, renames the staging directory to
 * "<family>-<uuid>" and selects it. list reads those packages back, and select, useSystem and
 * delete change or clear the selection. Every public method that touches the selection is
 * synchronized on the class. Metadata and selection writes go through a synced temporary file and
 * an atomic rename.
 */
package io.github.dalnolor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages driver packages isolated under P4G-Launch's private storage. */
final class CustomDrivers {
    /**
     * One selectable driver; id is the package directory name, a slash and the library file name,
     * resolved against directory(), and minApi is the lowest SDK_INT allowed to use it.
     */
    static final class Driver {
        final String id;
        final String name;
        final String version;
        final int minApi;

        Driver(String id, String name, String version, int minApi) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.minApi = minApi;
        }
    }

    /**
     * Byte budget for one copy: the raw upload, or for a ZIP separately the archive copy and the
     * combined size of all libraries extracted from it.
     */
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    /**
     * Family prefix, hyphen, then 36 lowercase hex digits and hyphens, the length of
     * UUID.randomUUID().toString(); String.matches requires the whole name to fit.
     */
    private static final String PACKAGE_NAME =
            "(turnip|panvk|powervr|xclipse)-[0-9a-f-]{36}";

    private CustomDrivers() {}

    /**
     * Only builds the path; install is the one place that creates the directory.
     */
    static File directory(Context context) {
        return new File(context.getFilesDir(), "gpu_driver");
    }

    static String lastRun(Context context) {
        return readStatus(context, "last-run.txt");
    }

    /**
     * Returns "" when the file is missing, not a regular file, over 1 KiB or unreadable; trimming
     * drops a trailing newline so equality checks work.
     */
    private static String readStatus(Context context, String fileName) {
        File status = new File(directory(context), fileName);
        try {
            if (!status.isFile() || status.length() > 1024) {
                return "";
            }
            return new String(Files.readAllBytes(status.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * True only when pending.txt names the driver that is still active; an empty marker never
     * counts, even while the system driver is in use.
     */
    static boolean interrupted(Context context) {
        String pending = readStatus(context, "pending.txt");
        return !pending.isEmpty() && pending.equals(active(context));
    }

    /**
     * A missing marker is not an error.
     */
    static void acknowledge(Context context) throws IOException {
        Files.deleteIfExists(new File(directory(context), "pending.txt").toPath());
    }

    /**
     * An empty result means the system driver; a recorded id whose library file has since
     * disappeared also falls back to "".
     */
    static synchronized String active(Context context) {
        String active = readSelection(context);
        return active.isEmpty() || !new File(directory(context), active).isFile()
                ? "" : active;
    }

    private static String readSelection(Context context) {
        File selection = new File(directory(context), "active.txt");
        try {
            // 256 bytes covers the longest valid id: 44 for a seven-letter prefix plus hyphen and
            // UUID, one slash, 131 for the library name, plus the newline is 177.
            if (!selection.isFile() || selection.length() > 256) {
                return "";
            }
            String active = new String(
                    Files.readAllBytes(selection.toPath()),
                    StandardCharsets.UTF_8).trim();
            // validId confines the id to one package directory and one plain file name inside it,
            // so an edited active.txt cannot name another path.
            return validId(active) ? active : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Returns an empty list when nothing was ever imported, but throws when the directory exists
     * and cannot be listed.
     */
    static synchronized List<Driver> list(Context context)
            throws IOException {
        File directory = directory(context);
        List<Driver> result = new ArrayList<>();
        if (!directory.exists()) {
            return result;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Could not list saved drivers.");
        }
        String activeId = active(context);
        for (File child : children) {
            String childName = child.getName();
            // Staging directories left by an interrupted install or delete are removed here;
            // cleanPackage only logs failures, so the next call retries.
            if (childName.matches("\\.(deleting|import)-[0-9a-f-]{36}")) {
                cleanPackage(child);
                continue;
            }
            // A symbolic link with a valid package name is skipped rather than followed.
            if (!childName.matches(PACKAGE_NAME)
                    || !Files.isDirectory(child.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            // Unreadable packages stay on disk but are omitted from the list.
            Driver driver = readPackage(child, activeId);
            if (driver != null) {
                result.add(driver);
            }
        }
        // Case-insensitive by label, with the id as tie-breaker so equal labels keep a stable
        // order.
        result.sort(Comparator.comparing((Driver driver) -> driver.name,
                String::compareToIgnoreCase).thenComparing(
                driver -> driver.id));
        return result;
    }

    /**
     * Returns null for anything it cannot describe. A package without driver.json is shown only
     * while it holds the active selection, with a label and minimum API derived from its directory
     * prefix.
     */
    private static Driver readPackage(File packageDirectory,
            String activeId) {
        try {
            File metaFile = new File(packageDirectory, "driver.json");
            if (!metaFile.isFile()) {
                // Appending "/" makes the prefix test match the whole directory name, not a longer
                // one sharing its start.
                if (activeId.startsWith(packageDirectory.getName() + "/")) {
                    String kind = packageDirectory.getName().startsWith("panvk-")
                            ? "PanVK"
                            : packageDirectory.getName().startsWith("powervr-")
                            ? "PowerVR"
                            : packageDirectory.getName().startsWith("xclipse-")
                            ? "Xclipse" : "Turnip";
                    // Same per-family floors install applies, so a package without metadata gets
                    // the minimum an import of its family would have.
                    int floor = kind.equals("Xclipse") ? 34
                            : kind.equals("PanVK") ? 31 : 29;
                    return new Driver(activeId,
                            kind + " (previous import)", "", floor);
                }
                return null;
            }
            // Oversized metadata is treated as unreadable rather than parsed.
            if (metaFile.length() > 16 * 1024) return null;
            JSONObject meta = new JSONObject(new String(
                    Files.readAllBytes(metaFile.toPath()),
                    StandardCharsets.UTF_8));
            // A missing libraryName yields "dir/", which fails validId; the library must also
            // exist directly inside this package directory.
            String id = packageDirectory.getName() + "/"
                    + meta.optString("libraryName");
            if (!validId(id)
                    || !new File(packageDirectory.getParentFile(),
                            id).isFile()) return null;
            return new Driver(id, label(meta.optString("name")),
                    label(meta.optString("version")),
                    meta.optInt("minApi", 0));
        } catch (Exception exception) {
            Log.w("P4G-Launch", "Could not read saved driver metadata",
                    exception);
            return null;
        }
    }

    /**
     * preserveActive runs before the selection is removed, because a package without driver.json
     * is only listed while active and would otherwise disappear from the list.
     */
    static synchronized void useSystem(Context context) throws IOException {
        preserveActive(context);
        Files.deleteIfExists(
                new File(directory(context), "active.txt").toPath());
    }

    /**
     * Rechecks the file, the API level and the ELF header at selection time, since the Driver may
     * come from an older list. The previous driver's metadata is saved before active.txt is
     * overwritten.
     */
    static synchronized void select(Context context, Driver driver)
            throws IOException {
        File directory = directory(context);
        if (!validId(driver.id)
                || !new File(directory, driver.id).isFile()) {
            throw new IOException(
                    "The saved driver is missing. Reopen the driver list.");
        }
        if (driver.minApi > Build.VERSION.SDK_INT) {
            throw new IOException(
                    "The driver requires a newer Android version.");
        }
        requireArm64(new File(directory, driver.id));
        preserveActive(context);
        writeSelection(directory, driver.id);
    }

    /**
     * The package is first renamed to a ".deleting-" name that no longer matches PACKAGE_NAME, so
     * a half-finished recursive delete never shows up as a driver and list finishes it later.
     */
    static synchronized void delete(Context context, Driver driver)
            throws IOException {
        if (!validId(driver.id)) {
            throw new IOException("Invalid saved driver.");
        }
        File directory = directory(context);
        // validId has already guaranteed a slash after at least one character, so the substring is
        // the package directory name.
        int separator = driver.id.indexOf('/');
        File packageDirectory = new File(directory,
                driver.id.substring(0, separator));
        if (!packageDirectory.exists()) return;
        // readSelection rather than active, so the selection is cleared even when the library file
        // has already vanished.
        if (readSelection(context).equals(driver.id)) {
            useSystem(context);
        }
        File staging = new File(directory,
                ".deleting-" + UUID.randomUUID());
        Files.move(packageDirectory.toPath(), staging.toPath());
        cleanPackage(staging);
    }

    /**
     * sourceName is the display name of the picked file; it decides between ZIP and library and,
     * for a single .so, becomes the stored file name. On any failure nothing new is left
     * selectable and the exception is rethrown.
     */
    static synchronized Driver install(Context context, Uri source,
            String sourceName) throws Exception {
        if (sourceName == null) {
            throw new IOException("Could not read the driver file name.");
        }
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create driver directory.");
        }
        // The leading dot and "import" keep this directory from matching PACKAGE_NAME, so list
        // ignores it as a driver until the final rename.
        File staging = new File(directory,
                ".import-" + UUID.randomUUID());
        if (!staging.mkdir()) {
            throw new IOException("Could not stage the driver.");
        }
        File installed = null;
        Driver driver;
        try {
            JSONObject packageMeta;
            try (InputStream input = context.getContentResolver()
                    .openInputStream(source)) {
                if (input == null) {
                    throw new IOException("Could not open the driver file.");
                }
                if (sourceName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    File zip = new File(staging, "package.zip");
                    try (OutputStream output = new FileOutputStream(zip)) {
                        copy(input, output, MAX_BYTES);
                    }
                    // Libraries are extracted beside package.zip, which is then deleted so only
                    // the libraries and, later, driver.json remain in the package.
                    packageMeta = extract(zip, staging);
                    Files.delete(zip.toPath());
                } else if (libraryName(sourceName)) {
                    try (OutputStream output = new FileOutputStream(
                            new File(staging, sourceName))) {
                        copy(input, output, MAX_BYTES);
                    }
                    requireArm64(new File(staging, sourceName));
                    packageMeta = new JSONObject()
                            .put("libraryName", sourceName);
                } else {
                    throw new IOException("Select a driver .zip or .so.");
                }
            }
            // Family detection falls back in three steps: library name, then metadata name,
            // driverVersion and source name together, then a scan of the binary. For example
            // "libvulkan_panfrost.so" settles on "panvk" at the first step.
            String libraryName = packageMeta.optString("libraryName");
            String kind = familyHint(libraryName);
            if (kind.isEmpty()) {
                kind = familyHint(packageMeta.optString("name") + " "
                        + packageMeta.optString("driverVersion") + " "
                        + sourceName);
            }
            if (kind.isEmpty()) {
                kind = binaryFamily(new File(staging, libraryName));
            }
            if (kind.isEmpty()) {
                throw new IOException("Choose a Turnip, PanVK, PowerVR, or Xclipse driver package.");
            }
            // The imported minimum is raised to the family floor: a panvk package declaring minApi
            // 30 is stored as 31, an xclipse one declaring 0 as 34.
            int androidFloor = kind.equals("xclipse") ? 34
                    : kind.equals("panvk") ? 31 : 29;
            int minApi = Math.max(packageMeta.optInt("minApi", 0),
                    androidFloor);
            if (minApi > Build.VERSION.SDK_INT) {
                throw new IOException(
                        "The driver requires a newer Android version.");
            }
            String name = label(packageMeta.optString("name"));
            if (name.isEmpty()) name = label(sourceName);
            // packageVersion is preferred and driverVersion is only its fallback; both pass
            // through label.
            String version = label(packageMeta.optString("packageVersion",
                    packageMeta.optString("driverVersion")));
            // driver.json is written while still staged, so the package already has metadata when
            // it appears under its final name.
            writeMetadata(staging, libraryName, name, version, minApi);
            // kind plus a fresh UUID always matches PACKAGE_NAME, which list and validId require.
            installed = new File(directory,
                    kind + "-" + UUID.randomUUID());
            Files.move(staging.toPath(), installed.toPath());
            driver = new Driver(installed.getName() + "/"
                    + libraryName, name, version, minApi);
            // If select rejects the driver, the catch below removes the already renamed package.
            select(context, driver);
        } catch (Throwable exception) {
            if (installed != null) cleanPackage(installed);
            if (staging.exists()) cleanPackage(staging);
            throw exception;
        }
        if (staging.exists()) cleanPackage(staging);
        return driver;
    }

    /**
     * Only acts when the active package has no driver.json. It persists the label and floor that
     * readPackage derives for such packages, so they stay listed after losing the selection.
     */
    private static void preserveActive(Context context) throws IOException {
        String active = active(context);
        if (active.isEmpty()) return;
        File directory = directory(context);
        int separator = active.indexOf('/');
        File packageDirectory = new File(directory,
                active.substring(0, separator));
        if (new File(packageDirectory, "driver.json").exists()) return;
        Driver legacy = readPackage(packageDirectory, active);
        if (legacy != null) {
            writeMetadata(packageDirectory,
                    active.substring(separator + 1),
                    legacy.name, legacy.version, legacy.minApi);
        }
    }

    /**
     * The temporary file sits in the target directory so the atomic rename stays on one file
     * system. The sync makes the bytes durable before the rename, and the finally block only finds
     * a file to delete if the rename failed.
     */
    private static void writeMetadata(File directory, String libraryName,
            String name, String version, int minApi) throws IOException {
        byte[] metadata;
        try {
            metadata = new JSONObject().put("libraryName", libraryName)
                    .put("name", name).put("version", version)
                    .put("minApi", minApi).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException exception) {
            throw new IOException("Could not save driver information.",
                    exception);
        }
        File temporary = File.createTempFile("metadata-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(metadata);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(),
                    new File(directory, "driver.json").toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Same temporary-file, sync and atomic-rename sequence as writeMetadata; readSelection trims
     * the trailing newline.
     */
    private static void writeSelection(File directory, String id)
            throws IOException {
        File temporary = File.createTempFile("selection-", ".tmp",
                directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write((id + "\n").getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(),
                    new File(directory, "active.txt").toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Only two kinds of entries are used: meta.json and .so files, each keyed by the part after
     * the last slash. Folder structure is flattened and no entry path reaches the file system.
     * Returns the metadata with libraryName always set to the chosen library.
     */
    private static JSONObject extract(File zip, File destination)
            throws Exception {
        try (ZipFile archive = new ZipFile(zip)) {
            if (archive.size() > 256) {
                throw new IOException("Driver ZIP has too many entries.");
            }
            JSONObject meta = null;
            Map<String, ZipEntry> libraries = new HashMap<>();
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                int slash = name.lastIndexOf('/');
                String base = name.substring(slash + 1);
                // meta.json may sit in any folder, but only one copy is allowed, and it is read
                // through a 16 KiB limit.
                if ("meta.json".equals(base)) {
                    if (meta != null) {
                        throw new IOException("Driver ZIP has duplicate metadata.");
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream input = archive.getInputStream(entry)) {
                        copy(input, buffer, 16 * 1024);
                    }
                    meta = new JSONObject(buffer.toString("UTF-8"));
                } else if (packageLibraryName(base)
                        && libraries.put(base, entry) != null) {
                    throw new IOException("Driver ZIP has duplicate library names.");
                }
            }
            if (meta == null) meta = new JSONObject();
            String libraryName = meta.optString("libraryName");
            // Without a libraryName a single library is chosen automatically; with two libraries
            // and no meta.json the lookup of "" fails and the import is rejected.
            if (libraryName.isEmpty() && libraries.size() == 1) {
                libraryName = libraries.keySet().iterator().next();
            }
            if (!libraries.containsKey(libraryName)) {
                throw new IOException("Driver ZIP must specify its main .so in meta.json.");
            }
            // Early rejection of a declared minimum; install later raises it to the family floor
            // and checks again.
            if (meta.optInt("minApi", 0) > Build.VERSION.SDK_INT) {
                throw new IOException("The driver requires a newer Android version.");
            }
            // The budget is shared across libraries: after a 200 MiB library only 56 MiB remain
            // for the rest.
            long remaining = MAX_BYTES;
            for (Map.Entry<String, ZipEntry> library : libraries.entrySet()) {
                File output = new File(destination, library.getKey());
                try (InputStream input = archive.getInputStream(library.getValue());
                        OutputStream stream = new FileOutputStream(output)) {
                    remaining -= copy(input, stream, remaining);
                }
                // Every extracted library is checked, not just the main one.
                requireArm64(output);
            }
            return meta.put("libraryName", libraryName);
        }
    }

    /**
     * Lowercased substring test where the first matching rule wins, so text containing both
     * "panvk" and "turnip" gives "panvk"; "" means no hint.
     */
    private static String familyHint(String text) {
        String key = text.toLowerCase(Locale.ROOT);
        if (key.contains("panvk") || key.contains("panfrost")) return "panvk";
        if (key.contains("turnip") || key.contains("freedreno")) return "turnip";
        if (key.contains("powervr") || key.contains("imagination")
                || key.contains("pvr_")) return "powervr";
        if (key.contains("xclipse") || key.contains("radv")
                || key.contains("vulkan.radeon")) return "xclipse";
        return "";
    }

    /**
     * Returns a family only when exactly one family's markers occur in the file; none or several
     * yield "", which install rejects.
     */
    private static String binaryFamily(File library)
            throws IOException {
        boolean turnip = false;
        boolean panvk = false;
        boolean powervr = false;
        boolean xclipse = false;
        String overlap = "";
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(library)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // ISO-8859-1 maps each byte to one char, so arbitrary binary data decodes without
                // loss and byte markers can be found as text.
                String text = overlap + new String(buffer, 0, read,
                        StandardCharsets.ISO_8859_1);
                turnip |= text.contains("Turnip")
                        || text.contains("tu_GetInstanceProcAddr");
                panvk |= text.contains("PanVK")
                        || text.contains("panvk_GetInstanceProcAddr");
                powervr |= text.contains("PowerVR")
                        || text.contains("Imagination")
                        || text.contains("pvr_GetInstanceProcAddr");
                xclipse |= text.contains("Xclipse")
                        || text.contains("RADV")
                        || text.contains("radv_GetInstanceProcAddr");
                // Carrying the last 32 chars into the next chunk finds markers split across the 64
                // KiB boundary; the longest marker is 25 chars.
                overlap = text.substring(Math.max(0, text.length() - 32));
            }
        }
        int matches = (turnip ? 1 : 0) + (panvk ? 1 : 0)
                + (powervr ? 1 : 0) + (xclipse ? 1 : 0);
        if (matches != 1) return "";
        if (panvk) return "panvk";
        if (powervr) return "powervr";
        if (xclipse) return "xclipse";
        return "turnip";
    }

    /**
     * Control characters become spaces, then the result is trimmed and cut to 120 chars, so
     * "\tName\n" becomes "Name".
     */
    private static String label(String value) {
        String cleaned = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return cleaned.substring(0, Math.min(cleaned.length(), 120));
    }

    /**
     * separator > 0 rejects ids with no slash or a leading slash; the library part must pass
     * libraryName, which excludes further slashes.
     */
    private static boolean validId(String value) {
        int separator = value.indexOf('/');
        return separator > 0
                && value.substring(0, separator).matches(PACKAGE_NAME)
                && libraryName(value.substring(separator + 1));
    }

    /**
     * One letter, digit or underscore first, up to 127 more name chars, then ".so": "a.so" is the
     * shortest accepted name and ".so" is rejected.
     */
    private static boolean libraryName(String value) {
        return value.matches("[A-Za-z0-9_][A-Za-z0-9._-]{0,127}\\.so");
    }

    /**
     * Looser than libraryName only in also allowing '+'; used just to pick library entries out of
     * a ZIP.
     */
    private static boolean packageLibraryName(String value) {
        return value.matches("[A-Za-z0-9_+][A-Za-z0-9._+-]{0,127}\\.so");
    }

    /**
     * The count is checked before writing, so at most limit bytes reach the output and exactly
     * limit bytes is accepted; returns the bytes copied.
     */
    private static long copy(InputStream input, OutputStream output,
            long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (copied > limit) {
                throw new IOException("Driver package is too large.");
            }
            output.write(buffer, 0, read);
        }
        return copied;
    }

    /**
     * Compares the ELF magic, the 64-bit class (2), little-endian data (1), type shared object (3)
     * and machine 183, the ARM64 value named in the error. readFully throws for files shorter than
     * 20 bytes.
     */
    private static void requireArm64(File file) throws IOException {
        byte[] header = new byte[20];
        try (DataInputStream input = new DataInputStream(
                new FileInputStream(file))) {
            input.readFully(header);
        }
        // The 0xff mask is needed because 183 does not fit in a signed byte.
        if (header[0] != 0x7f || header[1] != 'E' || header[2] != 'L'
                || header[3] != 'F' || header[4] != 2 || header[5] != 1
                || header[16] != 3 || header[17] != 0
                || (header[18] & 0xff) != 183 || header[19] != 0) {
            throw new IOException("Driver libraries must be Android ARM64 shared objects.");
        }
    }

    /**
     * Deletes depth-first: files as visited, each directory after its contents. Failures are
     * logged, not thrown, so install's rethrow and delete's return are not masked.
     */
    private static void cleanPackage(File directory) {
        try {
            Files.walkFileTree(directory.toPath(),
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file,
                                BasicFileAttributes attributes)
                                throws IOException {
                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(
                                Path directory, IOException exception)
                                throws IOException {
                            // A directory that could not be read aborts the walk instead of
                            // deleting it while still non-empty.
                            if (exception != null) throw exception;
                            Files.delete(directory);
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException exception) {
            Log.w("P4G-Launch", "Driver cleanup pending", exception);
        }
    }
}
