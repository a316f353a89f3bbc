/*
 * Keeps one installed game tree under root/game: it builds a manifest in a staging folder, swaps
 * that folder into place while holding a backup, recovers from interrupted swaps, and moves an
 * installation from one root to another. Callers get a staging folder from begin, fill it, call
 * finish to write and check installed.tsv, then call publish, or discard on failure; begin sets
 * the shared preparing flag and publish or discard clears it. Most lock-held operations first call
 * recover, so a leftover .game-previous folder is restored or deleted before anything else. valid
 * is the common check behind migration, recovery and publishing.
 */
package io.github.dalnolor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

final class InstalledGameFiles {
  /**
   * Exact first manifest line; valid and present compare whole lines against this and TITLE.
   */
  static final String FORMAT = "format\tp4g-installed-v1";
  static final String TITLE = "title\t010062b01525c000";

  /**
   * Guards preparing and every rename sequence, so two swaps or migrations never interleave.
   */
  private static final Object LOCK = new Object();
  /**
   * True from begin until publish succeeds or discard runs; while set, a second begin or copying
   * migrate throws.
   */
  private static boolean preparing;

  private InstalledGameFiles() {}

  static File game(File root) { return new File(root, "game"); }
  static File shaders(File root) { return new File(game(root), "spirv"); }

  static void migrate(File oldRoot, File newRoot) throws IOException {
    synchronized (LOCK) {
      if (oldRoot.getCanonicalFile().equals(newRoot.getCanonicalFile())) {
        return;
      }
      // Settle any interrupted swap at the destination first, so the valid check below sees a
      // finished tree.
      recover(newRoot);
      File oldGame = game(oldRoot);
      File newGame = game(newRoot);
      // Nothing to do when there is no old game, no old backup and no marker left by an earlier
      // partial migration.
      if (!oldGame.exists()
          && !new File(oldRoot, ".game-previous").exists()
          && !new File(newGame, ".migrated-from").exists()) {
        return;
      }
      // The destination is already complete, so only the old copy may still need removing, and
      // cleanupMigration removes it only when the marker names it.
      if (valid(newGame)) {
        cleanupMigration(oldGame, newGame);
        return;
      }
      recover(oldRoot);
      if (!valid(oldGame)) {
        return;
      }
      // The copy path below goes through begin, which would fail anyway; this gives the error
      // before any folder is created.
      if (preparing) {
        throw new IOException("Game preparation is already running");
      }
      if (!newRoot.isDirectory() && !newRoot.mkdirs()) {
        throw new IOException("Could not create app storage");
      }
      // Fast path, taken only when the destination is free: a rename moves the tree without
      // copying, and when it fails (for example across file systems) the copy path runs instead.
      if (!newGame.exists() && oldGame.renameTo(newGame)) {
        boolean verified;
        try {
          verified = valid(newGame);
        } catch (IOException e) {
          verified = false;
        }
        if (verified) {
          return;
        }
        // Verification failed after the rename, so the tree is renamed back to its old location.
        if (!newGame.renameTo(oldGame)) {
          throw new IOException("Migration verification failed; game data kept at " + newGame);
        }
        throw new IOException("Migration verification failed. The previous installation was restored");
      }
      File staging = begin(newRoot);
      try {
        long required = treeSize(oldGame);
        long available = newRoot.getUsableSpace();
        // Requires the tree size plus 64 MiB of headroom; for a 2 GiB tree, at least 2 GiB + 64
        // MiB must be usable.
        if (available < required || available - required < 64L * 1024L * 1024L) {
          throw new IOException("Not enough free app storage to move the installed game. The old installation is unchanged");
        }
        // A single 128 KiB buffer is reused for every file in the copy.
        byte[] buffer = new byte[131072];
        copyTree(oldGame, staging, buffer);
        if (!valid(staging)) {
          throw new IOException("Copied game data is incomplete. The old installation is unchanged");
        }
        // Records the canonical source path, so a later cleanupMigration deletes only the tree
        // this copy came from.
        try (FileOutputStream stream = new FileOutputStream(new File(staging, ".migrated-from"))) {
          stream.write(oldGame.getCanonicalPath().getBytes("UTF-8"));
          stream.getFD().sync();
        }
        publish(newRoot, staging);
        // After publish the staging folder has become game, and nulling it stops the finally block
        // from discarding it.
        staging = null;
        cleanupMigration(oldGame, newGame);
      } finally {
        if (staging != null) {
          discard(newRoot, staging);
        }
      }
    }
  }

  /**
   * Deletes the old tree only when the marker names it and, if an old manifest exists, the two
   * manifests are byte-equal; with no old manifest, deletion proceeds. The size caps bound what is
   * read into memory. A failed delete is swallowed and the marker stays, so a later migrate call
   * tries again.
   */
  private static void cleanupMigration(File oldGame, File newGame) throws IOException {
    File marker = new File(newGame, ".migrated-from");
    if (!marker.isFile() || marker.length() > 4096L) {
      return;
    }
    String source = new String(Files.readAllBytes(marker.toPath()), "UTF-8");
    if (!oldGame.getCanonicalPath().equals(source)) {
      return;
    }
    File oldTsv = new File(oldGame, "installed.tsv");
    File newTsv = new File(newGame, "installed.tsv");
    if (oldTsv.isFile()
        && (oldTsv.length() != newTsv.length()
            || oldTsv.length() > 16L * 1024L * 1024L
            || !Arrays.equals(Files.readAllBytes(oldTsv.toPath()), Files.readAllBytes(newTsv.toPath())))) {
      return;
    }
    try {
      removeTree(oldGame);
      Files.deleteIfExists(marker.toPath());
    } catch (IOException ignored) {
    }
  }

  /**
   * Sums the lengths of regular files, depth first; symlinks, unlisted folders and entries that
   * are neither file nor folder throw.
   */
  private static long treeSize(File node) throws IOException {
    if (Files.isSymbolicLink(node.toPath())) {
      throw new IOException("Symbolic links are not supported in an installed game");
    }
    if (node.isDirectory()) {
      File[] children = node.listFiles();
      if (children == null) throw new IOException("Could not read installed game folder");
      long total = 0;
      for (File child : children) {
        long size = treeSize(child);
        // Checked before adding, so the total never wraps past Long.MAX_VALUE.
        if (Long.MAX_VALUE - total < size) {
          throw new IOException("Installed game size overflow");
        }
        total += size;
      }
      return total;
    }
    if (!node.isFile()) throw new IOException("Could not read installed game data");
    return node.length();
  }

  /**
   * Mirrors the tree file by file, syncing each file to disk after it is written.
   */
  private static void copyTree(File source, File target, byte[] buffer) throws IOException {
    if (Files.isSymbolicLink(source.toPath())) {
      throw new IOException("Symbolic links are not supported in an installed game");
    }
    if (source.isDirectory()) {
      if (!target.isDirectory() && !target.mkdirs()) {
        throw new IOException("Could not create migrated game folder");
      }
      File[] children = source.listFiles();
      if (children == null) throw new IOException("Could not read installed game folder");
      for (File child : children) {
        copyTree(child, new File(target, child.getName()), buffer);
      }
      return;
    }
    long copied = 0;
    try (InputStream input = new FileInputStream(source);
         FileOutputStream output = new FileOutputStream(target)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
        copied += read;
      }
      output.getFD().sync();
    }
    // Catches a source that changed size during the copy or a short write on the target.
    if (copied != source.length() || target.length() != copied) {
      throw new IOException("Incomplete game-data copy");
    }
  }

  /**
   * Rejects empty or absolute paths, backslashes, the tab and line-break characters that separate
   * manifest fields, and empty, "." or ".." segments; "exefs/main" passes, "a//b" fails. A
   * canonical prefix check then stops symlinked parts from leading outside the parent.
   */
  static File child(File parent, String relative) throws IOException {
    if (relative.isEmpty() || relative.startsWith("/") || relative.indexOf('\\') >= 0
        || relative.indexOf('\t') >= 0 || relative.indexOf('\n') >= 0
        || relative.indexOf('\r') >= 0) {
      throw new IOException("Unsafe installed file path");
    }
    for (String part : relative.split("/", -1)) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) {
        throw new IOException("Unsafe installed file path");
      }
    }
    File target = new File(parent, relative);
    // The trailing separator stops a sibling such as "gameX" from matching the prefix of "game".
    String root = parent.getCanonicalPath() + File.separator;
    if (!target.getCanonicalPath().startsWith(root)) {
      throw new IOException("Installed file escapes the game folder");
    }
    return target;
  }

  /**
   * A file passes only if it is at least 256 bytes and its first four bytes, read as a big-endian
   * int, equal the fixed value.
   */
  static boolean nso(File file) throws IOException {
    if (!file.isFile() || file.length() < 256) return false;
    try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
      return input.readInt() == 0x4e534f30;
    }
  }

  /**
   * Reads the 16 bytes at offset 0x40 and returns them as 32 uppercase hex digits.
   */
  static String buildId(File main) throws IOException {
    if (!nso(main)) throw new IOException("The installed main executable is not a valid NSO");
    byte[] value = new byte[16];
    try (RandomAccessFile file = new RandomAccessFile(main, "r")) {
      file.seek(0x40);
      file.readFully(value);
    }
    StringBuilder out = new StringBuilder(32);
    // Masking gives a value from 0 to 255, so each byte becomes exactly two digits, for example
    // 0x0A as "0A".
    for (byte item : value) out.append(String.format(Locale.ROOT, "%02X", item & 0xff));
    return out.toString();
  }

  /**
   * Maps the build ID of root/exefs/main to a revision label; any other ID throws.
   */
  static String revision(File root) throws IOException {
    String id = buildId(new File(root, "exefs/main"));
    if (id.equals("C433D980688380A642C086072F620928")) return "1.0.0";
    if (id.equals("66B2B6D53549A6364A43F69E282E3882")) return "1.0.1 / 1.0.2";
    throw new IOException("Unsupported P4G revision (Build ID " + id + ")");
  }

  /**
   * A lighter check than valid: it needs the header lines, both executables, the romfs folder and
   * the shader file, but does not compare sizes. It takes no lock, does not recover, and returns
   * false on any IOException.
   */
  static boolean present(File root) {
    File game = game(root);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(new File(game, "installed.tsv")), "UTF-8"))) {
      return FORMAT.equals(reader.readLine()) && TITLE.equals(reader.readLine())
          && nso(new File(game, "exefs/main")) && nso(new File(game, "exefs/sdk"))
          && new File(game, "extract/romfs").isDirectory()
          && new File(game, "spirv/prepared.tsv").isFile();
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Each manifest line after the header must read "file", a size and a path, for example
   * "file\t1024\texefs/main". A duplicate path, a path under another prefix, a bad number or a
   * size mismatch gives false. A missing manifest gives false, but other I/O errors and the
   * unsafe-path errors from child propagate.
   */
  static boolean valid(File root) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(new File(root, "installed.tsv")), "UTF-8"))) {
      if (!FORMAT.equals(reader.readLine()) || !TITLE.equals(reader.readLine())) return false;
      Set<String> paths = new HashSet<>();
      int romfs = 0;
      for (String line; (line = reader.readLine()) != null; ) {
        // The -1 limit keeps trailing empty fields, so "file\t5\t" splits into three parts and the
        // prefix check then rejects its empty path.
        String[] parts = line.split("\t", -1);
        if (parts.length != 3 || !parts[0].equals("file") || !paths.add(parts[2])
            || !(parts[2].startsWith("exefs/") || parts[2].startsWith("extract/romfs/"))) {
          return false;
        }
        long expected;
        try {
          expected = Long.parseLong(parts[1]);
        } catch (NumberFormatException ignored) {
          return false;
        }
        File file = child(root, parts[2]);
        if (expected < 0 || !file.isFile() || file.length() != expected) return false;
        if (parts[2].startsWith("extract/romfs/")) romfs++;
      }
      // Also needs at least one romfs file, both executables listed and passing the nso check, and
      // ready shaders.
      return romfs > 0 && paths.contains("exefs/main") && paths.contains("exefs/sdk")
          && nso(new File(root, "exefs/main")) && nso(new File(root, "exefs/sdk"))
          && PreparationFiles.ready(new File(root, "spirv"));
    } catch (FileNotFoundException ignored) {
      return false;
    }
  }

  static boolean ready(File root) throws IOException {
    synchronized (LOCK) {
      recover(root);
      return valid(game(root));
    }
  }

  /**
   * If game is missing, .game-previous is renamed back to game. If game exists but is invalid, it
   * is moved aside and a valid .game-previous takes its place. If game is valid, the backup is
   * simply deleted.
   */
  static void recover(File root) throws IOException {
    synchronized (LOCK) {
      File current = game(root);
      File previous = new File(root, ".game-previous");
      if (!previous.exists()) return;
      if (!current.exists()) {
        if (!previous.renameTo(current)) {
          throw new IOException("Could not restore the previous game installation");
        }
      } else if (!valid(current)) {
        // The random suffix keeps each rejected tree from colliding with an earlier one; it is not
        // deleted here.
        File rejected = new File(root, ".game-incomplete-" + UUID.randomUUID());
        if (!valid(previous) || !current.renameTo(rejected) || !previous.renameTo(current)) {
          throw new IOException("Installation recovery failed. Previous data kept at " + previous);
        }
      }
      if (previous.exists()) {
        try { removeTree(previous); } catch (IOException ignored) {}
      }
    }
  }

  static File begin(File root) throws IOException {
    synchronized (LOCK) {
      if (preparing) throw new IOException("Game preparation is already running");
      if (!root.isDirectory() && !root.mkdirs()) {
        throw new IOException("Could not create the game data folder");
      }
      recover(root);
      // Removes staging folders left by earlier runs; while preparing is false, none of them is in
      // use.
      File[] stale = root.listFiles((dir, name) -> name.matches("\\.game-preparing-[0-9a-f-]{36}"));
      if (stale != null) for (File item : stale) removeTree(item);
      File staging = new File(root, ".game-preparing-" + UUID.randomUUID());
      // mkdir is enough here because root was created above.
      if (!staging.mkdir()) throw new IOException("Could not create the installation folder");
      preparing = true;
      return staging;
    }
  }

  /**
   * Runs without the lock on a staging folder it does not share. It needs the import completion
   * marker, both executables and ready shaders, and revision throws for an unknown build.
   */
  static void finish(File staging) throws IOException {
    if (new File(staging, ".import/complete").length() == 0
        || !nso(new File(staging, "exefs/main")) || !nso(new File(staging, "exefs/sdk"))
        || !PreparationFiles.ready(new File(staging, "spirv"))) {
      throw new IOException("Game extraction or shader preparation is incomplete");
    }
    revision(staging);
    SortedMap<String, Long> files = new TreeMap<>();
    int romfs = 0;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(new File(staging, ".import/index.tsv")), "UTF-8"))) {
      Set<String> paths = new HashSet<>();
      for (String line; (line = reader.readLine()) != null; ) {
        String[] parts = line.split("\t", -1);
        // Each index line has four fields: a size, eight hex digits and a path under analysis/ or
        // extract/romfs/. Only the romfs entries go into the manifest.
        if (parts.length != 4 || !parts[2].matches("[0-9a-fA-F]{8}") || !paths.add(parts[3])
            || !(parts[3].startsWith("analysis/") || parts[3].startsWith("extract/romfs/"))) {
          throw new IOException("Invalid extraction index");
        }
        long size;
        try { size = Long.parseLong(parts[1]); } catch (NumberFormatException e) { throw new IOException("Invalid extraction size", e); }
        File file = child(staging, parts[3]);
        if (size < 0 || !file.isFile() || file.length() != size) {
          throw new IOException("Incomplete extracted file: " + parts[3]);
        }
        if (parts[3].startsWith("extract/romfs/")) {
          files.put(parts[3], size);
          romfs++;
        }
      }
    }
    if (romfs == 0) throw new IOException("The extracted game has no RomFS files");
  // Every entry in exefs is added with its current length.
  File[] exefs = new File(staging, "exefs").listFiles();
  if (exefs == null) throw new IOException("Missing extracted executables");
  for (File file : exefs) {
    File entry = child(staging, "exefs/" + file.getName());
    if (!entry.isFile()) throw new IOException("Invalid executable entry");
    files.put("exefs/" + file.getName(), entry.length());
  }
    try (FileOutputStream stream = new FileOutputStream(new File(staging, "installed.tsv"));
         Writer writer = new OutputStreamWriter(stream, "UTF-8")) {
      writer.write(FORMAT + "\n" + TITLE + "\n");
      // The TreeMap writes lines in path order, so two staging folders with the same files produce
      // identical manifest bytes.
      for (Map.Entry<String, Long> item : files.entrySet()) writer.write("file\t" + item.getValue() + "\t" + item.getKey() + "\n");
      writer.flush();
      stream.getFD().sync();
    }
    // Reading the manifest back through valid also checks shader state.
    if (!valid(staging)) throw new IOException("Installed game verification failed");
    // analysis files are left out of the manifest, so they are deleted once the install is
    // verified.
    removeTree(new File(staging, "analysis"));
  }

  /**
   * Accepts only a direct child of root with the staging prefix that passes valid. The current
   * game is moved to .game-previous and the staging folder is renamed to game; if that rename
   * fails, the old game is moved back. If the process stops between the two renames,
   * .game-previous is left for recover.
   */
  static void publish(File root, File staging) throws IOException {
    synchronized (LOCK) {
      if (!root.getCanonicalFile().equals(staging.getCanonicalFile().getParentFile())
          || !staging.getName().startsWith(".game-preparing-") || !valid(staging)) {
        throw new IOException("Invalid installation staging directory");
      }
      recover(root);
      File current = game(root);
      File previous = new File(root, ".game-previous");
      // Deleted first so that the rename has a free target.
      if (previous.exists()) removeTree(previous);
      boolean hadCurrent = current.exists();
      if (hadCurrent && !current.renameTo(previous)) {
        throw new IOException("Could not preserve the previous installation");
      }
      if (!staging.renameTo(current)) {
        if (hadCurrent && !previous.renameTo(current)) {
          throw new IOException("Could not install game; previous data kept at " + previous);
        }
        throw new IOException("Could not install the extracted game");
      }
      // Cleared only on success; after a failure the flag stays set until discard runs.
      preparing = false;
      if (previous.exists()) {
        try { removeTree(previous); } catch (IOException ignored) {}
      }
    }
  }

  /**
   * A null folder, or one that is not a staging child of root, is ignored. preparing is cleared
   * even when the removal throws.
   */
  static void discard(File root, File staging) throws IOException {
    synchronized (LOCK) {
      if (staging == null) return;
      if (!root.getCanonicalFile().equals(staging.getCanonicalFile().getParentFile())
          || !staging.getName().startsWith(".game-preparing-")) return;
      try { removeTree(staging); } finally { preparing = false; }
    }
  }

  /**
   * Deletes a symlink itself without following it; a folder is emptied depth first before it is
   * deleted.
   */
  private static void removeTree(File file) throws IOException {
    if (Files.isSymbolicLink(file.toPath())) {
      Files.delete(file.toPath());
      return;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) throw new IOException("Could not read " + file);
      for (File child : children) removeTree(child);
    }
    Files.deleteIfExists(file.toPath());
  }
}
