/*
 * Checks a shader-preparation directory on disk. ready reads prepared.tsv, whose first line must
 * equal FORMAT and each later line must be "seed", a tab and a hash. Each hash goes through
 * module, which needs a structurally sound SPIR-V file and a .resources file beside it.
 */
package io.github.dalnolor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

final class PreparationFiles {
    static final String FORMAT = "format\tmaxwell-local-v1-a82350bb77";

    /**
     * Returns up to 2048 chars of failed.txt; an empty file gives a default message and a missing
     * or unreadable one gives "".
     */
    static String failure(File preparation) {
        try (Reader input = new InputStreamReader(new FileInputStream(
                new File(preparation, "failed.txt")), "UTF-8")) {
            char[] buffer = new char[2048];
            int length = input.read(buffer);
            return length > 0 ? new String(buffer, 0, length).trim()
                    : "Shader generation failed.";
        } catch (IOException ignored) {
            return "";
        }
    }

    static boolean spirv(File file) throws IOException {
        // Needs at least the 20-byte five-word header, at most 32 MiB, and a whole number of
        // 4-byte words.
        if (!file.isFile() || file.length() < 20L ||
                file.length() > 32L * 1024L * 1024L || (file.length() & 3L) != 0) {
            return false;
        }
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(
                new FileInputStream(file)))) {
            // SPIR-V magic stored little-endian, read big-endian
            if (input.readInt() != 0x03022307) return false;
            input.readInt();
            input.readInt();
            int bounds = input.readInt();
            // The fourth header word must be nonzero and the fifth zero.
            if (bounds == 0 || input.readInt() != 0) return false;
            long words = file.length() / 4L - 5L;
            while (words > 0) {
                // Each instruction word is little-endian with its word count in the high 16 bits;
                // a count of 0 or one past the file's end fails.
                int opcodeWord = Integer.reverseBytes(input.readInt());
                int count = opcodeWord >>> 16;
                if (count == 0 || count > words) return false;
                for (int i = 1; i < count; ++i) input.readInt();
                words -= count;
            }
            return true;
        }
    }

    static boolean module(File preparation, String hash) throws IOException {
        return hash.matches("[0-9a-f]{16}") &&
                spirv(new File(preparation, hash + ".spv")) &&
                new File(preparation, hash + ".resources").isFile();
    }

    /**
     * Duplicate hashes make it false; a manifest with only the header line is ready.
     */
    static boolean ready(File preparation) throws IOException {
        File prepared = new File(preparation, "prepared.tsv");
        if (!prepared.isFile()) return false;
        try (BufferedReader input = new BufferedReader(
                new InputStreamReader(new FileInputStream(prepared), "UTF-8"))) {
            if (!FORMAT.equals(input.readLine())) return false;
            Set<String> seen = new HashSet<>();
            for (String line; (line = input.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so "seed" plus a tab still has two
                // fields and fails the hash check.
                String[] fields = line.split("\t", -1);
                if (fields.length != 2 || !"seed".equals(fields[0]) ||
                        !seen.add(fields[1]) || !module(preparation, fields[1])) {
                    return false;
                }
            }
            return true;
        }
    }
}
