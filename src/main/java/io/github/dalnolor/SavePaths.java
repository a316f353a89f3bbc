package io.github.dalnolor;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

final class SavePaths {
  static boolean safe(String name) {
    // Rejects absolute, drive-qualified, backslashed and traversal paths.
    if (name.isEmpty() || name.startsWith("/") || name.contains("\\")
        || name.contains(":")) return false;
    // The -1 limit keeps trailing empty parts, so a/, a//b and names ending in a slash are
    // rejected.
    for (String part : name.split("/", -1))
      if (part.isEmpty() || part.equals(".") || part.equals("..")
          || part.equals("__MACOSX")) return false;
    return true;
  }

  /** Accepts only four-digit slot files and the system file; arbitrary names are not accepted. */
  static boolean file(String name) {
    // Lowercasing first makes the match case-insensitive, so DATA0001.BIN is accepted.
    name = name.toLowerCase(Locale.ROOT);
    return name.matches("(?:data[0-9]{4}|system)\\.(?:bin|binslot)");
  }

  /** Returns the single folder prefix holding save files, or null when there is none. */
  static String prefix(List<String> names) throws IOException {
    String result = null;
    for (String name : names) {
      if (!safe(name)) continue;
      int slash = name.lastIndexOf('/');
      if (!file(name.substring(slash + 1))) continue;
      // The prefix is the directory including its slash, for example save/ for save/system.bin, or
      // empty at the root.
      String candidate = name.substring(0, slash + 1);
      if (result != null && !result.equals(candidate))
        throw new IOException("The package contains more than one save folder. "
            + "Select only the backup you want to import.");
      result = candidate;
    }
    return result;
  }

  /** Reduces a path under the selected prefix to its lowercase save file name. */
  static String target(String name, String prefix) {
    if (prefix == null || !safe(name) || !name.startsWith(prefix)) return null;
    String relative = name.substring(prefix.length());
    // The pattern has no slash, so files nested below the prefix folder return null.
    return file(relative) ? relative.toLowerCase(Locale.ROOT) : null;
  }
}
