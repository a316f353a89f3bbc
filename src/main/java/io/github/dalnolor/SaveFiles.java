/*
 * Imports saves from a ZIP or a picked document tree and exports the live save directory as a ZIP
 * in Downloads. Both imports copy each accepted entry into a fresh staging directory, with one
 * byte limit for the whole import. They then map paths to lowercase save names through SavePaths
 * and hand the map to commit. commit checks the files, takes a backup and builds a full new tree
 * in .save-import-next, then swaps it in with two atomic renames; recover repairs a swap that
 * stopped halfway. commit, recover and export synchronize on the class, so they never interleave.
 */
package io.github.dalnolor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Atomically replaces saves and exports them to Downloads. */
final class SaveFiles {
  /**
   * Cap on all bytes read during one import, counted by stageCopy and by the skip loop in
   * importZip: 256 × 1024 × 1024 = 268,435,456 bytes.
   */
  static final long MAX_BYTES = 256L * 1024 * 1024;

  private SaveFiles() {}

  /**
   * The parent user/ directory also holds the backups and the staging directories, so all renames
   * between them stay on one file system.
   */
  static File saveDir() {
    return new File(Launcher.dataDir(), "user/save");
  }

  /**
   * Time to the millisecond plus the first eight characters of a random UUID, so two calls in the
   * same millisecond still give different names.
   */
  static String stamp() {
    return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date())
        + "-" + UUID.randomUUID().toString().substring(0, 8);
  }

  static String prefix(List<String> entries) throws IOException { return SavePaths.prefix(entries); }
  static String target(String name, String prefix) { return SavePaths.target(name, prefix); }

  static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    int count;
    while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
  }

  /**
   * Existing files in the destination are overwritten and extra ones are kept, which lets commit
   * lay imported files over a copy of the live tree.
   */
  static void copyTree(File source, File destination) throws IOException {
    if (source.isDirectory()) {
      if (!destination.isDirectory() && !destination.mkdirs())
        throw new IOException("cannot make " + destination);
      File[] children = source.listFiles();
      if (children == null) throw new IOException("Cannot list " + source);
      for (File child : children) copyTree(child, new File(destination, child.getName()));
      return;
    }
    try (InputStream input = new FileInputStream(source);
        OutputStream output = new FileOutputStream(destination)) {
      copy(input, output);
    }
  }

  /**
   * Empty subdirectories do not count, and a directory that cannot be listed counts as empty.
   */
  static boolean hasFiles(File directory) {
    File[] children = directory.listFiles();
    if (children == null) return false;
    for (File child : children) if (child.isFile() || hasFiles(child)) return true;
    return false;
  }

  /**
   * Backups accumulate under user/ and nothing here removes them; returns null when there is
   * nothing to keep.
   */
  static String backup() throws IOException {
    File live = saveDir();
    if (!hasFiles(live)) return null;
    String name = "save_backup_" + stamp();
    copyTree(live, new File(Launcher.dataDir(), "user/" + name));
    return name;
  }

  /**
   * total is a one-element array shared by every call of one import, so the limit covers the whole
   * package rather than each file. The partial file left by the throw is removed by removeStage.
   */
  static void stageCopy(InputStream input, File target, long[] total) throws IOException {
    if (input == null) throw new IOException("Could not read the save.");
    try (OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        total[0] += count;
        if (total[0] > MAX_BYTES) throw new IOException("The save package is too large.");
        output.write(buffer, 0, count);
      }
    }
  }

  /**
   * The random name keeps concurrent imports apart; mkdirs also fails if the directory already
   * exists.
   */
  static File stageDir() throws IOException {
    File stage = new File(Launcher.dataDir(), "user/.save-import-" + UUID.randomUUID());
    if (!stage.mkdirs()) throw new IOException("Could not prepare the import.");
    return stage;
  }

  /**
   * Deletes only one level, which is enough because staged entries are flat entry-N files.
   */
  static void removeStage(File stage) {
    File[] children = stage.listFiles();
    if (children != null) for (File child : children) child.delete();
    stage.delete();
  }

  /**
   * With ATOMIC_MOVE the rename either fully happens or throws, so a reader never sees a
   * half-moved directory.
   */
  private static void moveDirectory(File source, File target) throws IOException {
    Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * A symbolic link is deleted as a link, never followed, and a missing path is a no-op.
   */
  private static void removeTree(File path) throws IOException {
    if (!Files.isSymbolicLink(path.toPath()) && path.isDirectory()) {
      File[] children = path.listFiles();
      if (children == null) throw new IOException("Cannot list " + path);
      for (File child : children) removeTree(child);
    }
    Files.deleteIfExists(path.toPath());
  }

  /** Restores an interrupted replacement and removes leftover staging directories. */
  static synchronized void recover() throws IOException {
    File live = saveDir();
    File parent = live.getParentFile();
    File previous = new File(parent, ".save-import-previous");
    // previous without live means a crash came between commit's two renames, so the old tree is
    // put back. In every other case previous is a stale copy, and next is always incomplete.
    if (previous.exists() && !live.exists()) moveDirectory(previous, live);
    removeTree(previous);
    removeTree(new File(parent, ".save-import-next"));
  }

  /** Replaces only after a complete staged tree has been created, then restores on failure. */
  static synchronized Result commit(Map<String, File> entries) throws IOException {
    if (entries.isEmpty()) return null;
    // Validation happens before anything on disk changes. For "data0001.bin" the stem is
    // "data0001", and both data0001.bin and data0001.binslot must be present; names from target
    // are lowercase, so exact matching works.
    for (String name : entries.keySet()) {
      if (entries.get(name).length() == 0)
        throw new IOException("Empty save: " + name);
      if (name.startsWith("data")) {
        String stem = name.substring(0, name.lastIndexOf('.'));
        if (!entries.containsKey(stem + ".bin") || !entries.containsKey(stem + ".binslot"))
          throw new IOException("Import both files for this slot: " + stem + ".bin and "
              + stem + ".binslot.");
      }
    }
    // Clears leftovers first so that next.mkdirs() below can succeed.
    recover();
    File live = saveDir();
    File parent = live.getParentFile();
    File next = new File(parent, ".save-import-next");
    File previous = new File(parent, ".save-import-previous");
    Result result = new Result();
    // The backup is taken before staging and stays in place even if the import later fails.
    result.backup = backup();
    if (!next.mkdirs()) throw new IOException("Could not stage the save directory.");
    try {
      // Starting from the current saves keeps files the import does not contain; imported files
      // replace their namesakes.
      if (live.exists()) copyTree(live, next);
      for (Map.Entry<String, File> entry : entries.entrySet()) {
        String name = entry.getKey();
        copyTree(entry.getValue(), new File(next, name));
        result.files++;
        // For "data0001.binslot" this adds "0001"; the set stores it once even though the slot's
        // two files both increase files.
        if (name.startsWith("data")) result.slots.add(name.substring(4, 8));
      }
      // Between these two renames there is no live directory, and recover restores previous if
      // that window is interrupted.
      if (live.exists()) moveDirectory(live, previous);
      moveDirectory(next, live);
    } catch (IOException | RuntimeException e) {
      // recover removes the partial next tree and restores previous; if recovery itself fails, its
      // error rides along with the original.
      try { recover(); } catch (IOException recovery) { e.addSuppressed(recovery); }
      throw e;
    }
    // The swap has already succeeded, so a cleanup failure is only logged; the next recover
    // deletes previous.
    try { removeTree(previous); }
    catch (IOException e) { Log.w("P4G-Saves", "Save cleanup pending", e); }
    return result;
  }

  static Result importZip(ContentResolver resolver, Uri uri) throws IOException {
    File stage = stageDir();
    Map<String, File> staged = new LinkedHashMap<>();
    List<String> names = new ArrayList<>();
    long[] total = {0};
    try {
      InputStream input = resolver.openInputStream(uri);
      if (input == null) throw new IOException("Could not open the ZIP.");
      try (ZipInputStream zip = new ZipInputStream(input)) {
      ZipEntry entry;
      int count = 0;
      while ((entry = zip.getNextEntry()) != null) {
        // Counts every entry, including directories and skipped ones, so the limit bounds the loop
        // itself.
        if (++count > 4096) throw new IOException("The ZIP contains too many files.");
        if (entry.isDirectory()) continue;
        // Backslashes become slashes first because SavePaths.safe rejects any backslash.
        String name = entry.getName().replace('\\', '/');
        String base = name.substring(name.lastIndexOf('/') + 1);
        // Unwanted entries are still read through so their bytes count against MAX_BYTES.
        if (!SavePaths.safe(name) || !SavePaths.file(base)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          while ((read = zip.read(buffer)) != -1)
            if ((total[0] += read) > MAX_BYTES) throw new IOException("The ZIP is too large.");
          continue;
        }
        if (staged.containsKey(name)) throw new IOException("Duplicate save in ZIP.");
        File target = new File(stage, "entry-" + count);
        stageCopy(zip, target, total);
        names.add(name);
        staged.put(name, target);
      }
      }
      // prefix throws if save files sit in more than one folder and returns null when there are
      // none; the finally block still clears the stage.
      String prefix = prefix(names);
      if (prefix == null) return null;
      Map<String, File> entries = new LinkedHashMap<>();
      for (String name : names) {
        String dest = target(name, prefix);
        // target lowercases names, so DATA0001.BIN and data0001.bin in one folder collide here.
        if (dest != null && entries.put(dest, staged.get(name)) != null)
          throw new IOException("Duplicate save.");
      }
      return commit(entries);
    } finally {
      removeStage(stage);
    }
  }

  /**
   * Walks a document tree recursively and records each file under its slash-joined path.
   * "save/sub/" splits into 2 parts, so nesting stops past 16 levels; the 4096-file check also
   * runs after each recursive call.
   */
  static void listTree(ContentResolver resolver, Uri tree, String parentId,
      String prefix, Map<String, Uri> files) throws IOException {
    if (prefix.split("/").length > 16)
      throw new IOException("The folder contains too many subfolders.");
    try (Cursor cursor = resolver.query(
        DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
        new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
      if (cursor == null) throw new IOException("cannot list the folder");
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        String name = cursor.getString(1);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)))
          listTree(resolver, tree, id, prefix + name + "/", files);
        else files.put(prefix + name,
            DocumentsContract.buildDocumentUriUsingTree(tree, id));
        if (files.size() > 4096)
          throw new IOException("too many files: is this a save folder?");
      }
    }
  }

  static Result importTree(ContentResolver resolver, Uri tree) throws IOException {
    // The root folder's display name becomes the first path component, so picking the save folder
    // itself gives paths like "save/data0001.bin".
    String root = DocumentsContract.getTreeDocumentId(tree);
    String name = "";
    try (Cursor cursor = resolver.query(
        DocumentsContract.buildDocumentUriUsingTree(tree, root),
        new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    }
    Map<String, Uri> source = new LinkedHashMap<>();
    listTree(resolver, tree, root, name == null || name.isEmpty() ? "" : name + "/", source);
    String prefix = prefix(new ArrayList<>(source.keySet()));
    if (prefix == null) return null;
    File stage = stageDir();
    Map<String, File> staged = new LinkedHashMap<>();
    long[] total = {0};
    try {
      for (Map.Entry<String, Uri> entry : source.entrySet()) {
        String dest = target(entry.getKey(), prefix);
        if (dest == null) continue;
        if (staged.containsKey(dest)) throw new IOException("Duplicate save in folder.");
        File out = new File(stage, "entry-" + staged.size());
        // A null stream from openInputStream is turned into an IOException by stageCopy.
        try (InputStream input = resolver.openInputStream(entry.getValue())) {
          stageCopy(input, out, total);
        }
        staged.put(dest, out);
      }
      return commit(staged);
    } finally {
      removeStage(stage);
    }
  }

  /**
   * A directory that cannot be listed is skipped silently rather than failing the export.
   */
  static void zipTree(ZipOutputStream zip, File directory, String prefix)
      throws IOException {
    File[] children = directory.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (child.isDirectory()) zipTree(zip, child, prefix + child.getName() + "/");
      else {
        zip.putNextEntry(new ZipEntry(prefix + child.getName()));
        try (InputStream input = new FileInputStream(child)) { copy(input, zip); }
        zip.closeEntry();
      }
    }
  }

  /** Writes a ZIP of the saves to Downloads; returns null when there are none. */
  static synchronized File export() throws IOException {
    // Finishes any interrupted swap so the ZIP is made from a complete live tree.
    recover();
    if (!hasFiles(saveDir())) return null;
    File download = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS);
    if (!download.isDirectory() && !download.mkdirs())
      throw new IOException("cannot make " + download);
    File output = new File(download, "P4G-saves-" + stamp() + ".zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
      // The "save/" root gives the archive a single save folder, so importZip can read it back
      // with that prefix.
      zipTree(zip, saveDir(), "save/");
    }
    return output;
  }

  /**
   * backup is the backup directory name or null; files counts the imported files; slots holds the
   * distinct four-digit slot numbers in sorted order.
   */
  static final class Result {
    String backup; int files; final TreeSet<String> slots = new TreeSet<>();
  }
}
