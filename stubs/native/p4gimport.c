/*
 * Stand-in for the native importer, libp4gimport, behind io.github.dalnolor.Importer. The real
 * importer decrypts the game's NCAs with the console keys and compiles its shaders: that is not
 * rebuilt here. This one reads an NSP (PFS0) container whose entries named exefs/NAME and
 * romfs/PATH hold plain data (it opens no NCA), lets an update container's entries replace the
 * base's of the same name, and writes the layout that InstalledGameFiles.finish checks, reporting
 * the phases that ImportActivity shows.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* PreparationFiles.FORMAT: with no shader compiler here, the header alone says no module is needed. */
#define PREPARED_FORMAT "format\tmaxwell-local-v1-a82350bb77\n"

typedef struct {
    int fd;
    uint64_t offset;
    uint64_t size;
    uint32_t crc;
    char name[512];
} entry;

static volatile int phase, done, total, cancelled;
static volatile long long bytes_done, bytes_total;
static char message[1024];
static entry *entries;
static int entry_count;

static int fail(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    return 1;
}

static int read_at(int fd, void *buffer, size_t size, uint64_t offset) {
    size_t got = 0;
    while (got < size) {
        ssize_t read = pread(fd, (char *) buffer + got, size - got, (off_t) (offset + got));
        if (read <= 0) return -1;
        got += (size_t) read;
    }
    return 0;
}

static uint32_t u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static uint64_t u64(const unsigned char *p) {
    return u32(p) | (uint64_t) u32(p + 4) << 32;
}

/* Adds a PFS0 container's entries to the list; an entry replaces an earlier one of the same name. */
static int read_pfs0(int fd, const char *label) {
    unsigned char header[16];
    struct stat info;
    if (fstat(fd, &info) != 0 || read_at(fd, header, 16, 0) != 0)
        return fail("%s is too short to be an NSP.", label);
    if (memcmp(header, "PFS0", 4) != 0) {
        unsigned char magic[4];
        if (read_at(fd, magic, 4, 0x100) == 0 && memcmp(magic, "HEAD", 4) == 0)
            return fail("%s is an XCI cartridge image. This importer reads only NSP (PFS0) files.", label);
        return fail("%s is not an NSP: it starts with %02X %02X %02X %02X instead of PFS0.",
                    label, header[0], header[1], header[2], header[3]);
    }
    uint32_t files = u32(header + 4), strings = u32(header + 8);
    if (files > 65536 || strings > 16 * 1024 * 1024)
        return fail("%s has an invalid PFS0 header.", label);
    size_t table = (size_t) files * 24;
    uint64_t data = 16 + table + strings;
    unsigned char *raw = malloc(table + strings + 1);
    if (raw == NULL) return fail("Out of memory reading %s.", label);
    if (read_at(fd, raw, table + strings, 16) != 0) {
        free(raw);
        return fail("%s is cut short in its file table.", label);
    }
    raw[table + strings] = 0;
    for (uint32_t i = 0; i < files; i++) {
        const unsigned char *item = raw + (size_t) i * 24;
        uint64_t offset = u64(item), size = u64(item + 8);
        uint32_t name = u32(item + 16);
        if (name >= strings || offset > (uint64_t) info.st_size || size > (uint64_t) info.st_size
            || data + offset + size > (uint64_t) info.st_size
            || strlen((char *) raw + table + name) >= sizeof entries->name) {
            free(raw);
            return fail("%s has an entry outside the file.", label);
        }
        const char *text = (char *) raw + table + name;
        int index = 0;
        while (index < entry_count && strcmp(entries[index].name, text) != 0) index++;
        if (index == entry_count) {
            entry *grown = realloc(entries, sizeof *entries * (entry_count + 1));
            if (grown == NULL) {
                free(raw);
                return fail("Out of memory reading %s.", label);
            }
            entries = grown;
            entry_count++;
            strcpy(entries[index].name, text);
        }
        entries[index].fd = fd;
        entries[index].offset = data + offset;
        entries[index].size = size;
    }
    free(raw);
    return 0;
}

/* Relative paths without empty, "." or ".." parts, backslashes, tabs or line breaks. */
static int safe(const char *path) {
    if (*path == 0 || strpbrk(path, "\\\t\r\n") != NULL) return 0;
    for (const char *part = path; ; ) {
        size_t length = strcspn(part, "/");
        if (length == 0 || (length == 1 && part[0] == '.')
            || (length == 2 && part[0] == '.' && part[1] == '.')) return 0;
        if (part[length] == 0) return 1;
        part += length + 1;
    }
}

static int make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        int result = mkdir(path, 0755);
        *p = '/';
        if (result != 0 && errno != EEXIST) return -1;
    }
    return 0;
}

static uint32_t crc32_update(uint32_t crc, const unsigned char *data, size_t size) {
    static uint32_t table[256];
    if (table[1] == 0) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t value = i;
            for (int bit = 0; bit < 8; bit++) value = value & 1 ? 0xEDB88320u ^ value >> 1 : value >> 1;
            table[i] = value;
        }
    }
    crc = ~crc;
    while (size--) crc = table[(crc ^ *data++) & 0xff] ^ crc >> 8;
    return ~crc;
}

static int write_text(const char *output, const char *relative, const char *text) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", output, relative);
    FILE *file = make_parents(path) == 0 ? fopen(path, "w") : NULL;
    if (file == NULL) return fail("Could not write %s: %s", relative, strerror(errno));
    int failed = fputs(text, file) < 0;
    if (fclose(file) != 0 || failed) return fail("Could not write %s.", relative);
    return 0;
}

/* Copies an entry's data to output/relative and records its CRC-32. */
static int extract(entry *item, const char *output, const char *relative, int romfs) {
    static unsigned char buffer[1 << 20];
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", output, relative);
    FILE *file = make_parents(path) == 0 ? fopen(path, "wb") : NULL;
    if (file == NULL) return fail("Could not write %s: %s", relative, strerror(errno));
    uint64_t copied = 0;
    item->crc = 0;
    while (copied < item->size) {
        size_t chunk = item->size - copied < sizeof buffer ? (size_t) (item->size - copied) : sizeof buffer;
        if (read_at(item->fd, buffer, chunk, item->offset + copied) != 0
            || fwrite(buffer, 1, chunk, file) != chunk) {
            fclose(file);
            return fail("Could not extract %s.", item->name);
        }
        item->crc = crc32_update(item->crc, buffer, chunk);
        copied += chunk;
        if (romfs) bytes_done += (long long) chunk;
    }
    if (fclose(file) != 0) return fail("Could not write %s.", relative);
    return 0;
}

static int import(int game_fd, const char *game_name, int update_fd, const char *update_name,
                  const char *prod_keys, const char *output) {
    struct stat keys;
    char relative[1024];
    phase = 7;
    if (stat(prod_keys, &keys) != 0 || !S_ISREG(keys.st_mode) || keys.st_size == 0 || access(prod_keys, R_OK) != 0)
        return fail("prod.keys is missing or empty. Import prod.keys before installing the game.");
    if (read_pfs0(game_fd, *game_name ? game_name : "The game file")) return 1;
    if (update_fd >= 0 && read_pfs0(update_fd, *update_name ? update_name : "The update file")) return 1;

    int romfs = 0, exefs = 0;
    long long size = 0;
    for (int i = 0; i < entry_count; i++) {
        const char *name = entries[i].name;
        int is_romfs = strncmp(name, "romfs/", 6) == 0, is_exefs = strncmp(name, "exefs/", 6) == 0;
        if ((is_romfs && !safe(name + 6)) || (is_exefs && (!safe(name + 6) || strchr(name + 6, '/'))))
            return fail("Unsafe file name in the game file: %s", name);
        if (is_romfs) { romfs++; size += (long long) entries[i].size; }
        if (is_exefs) exefs++;
    }

    phase = 6; done = 0; total = romfs; bytes_done = 0; bytes_total = size;
    for (int i = 0; i < entry_count; i++) {
        if (strncmp(entries[i].name, "romfs/", 6) != 0) continue;
        if (cancelled) return fail("Preparation cancelled.");
        snprintf(relative, sizeof relative, "extract/%s", entries[i].name);
        if (extract(&entries[i], output, relative, 1)) return 1;
        done++;
    }

    phase = 2; done = 0; total = exefs;
    for (int i = 0; i < entry_count; i++) {
        if (strncmp(entries[i].name, "exefs/", 6) != 0) continue;
        if (cancelled) return fail("Preparation cancelled.");
        if (extract(&entries[i], output, entries[i].name, 0)) return 1;
        done++;
    }

    phase = 3; done = 0; total = 1;
    if (cancelled) return fail("Preparation cancelled.");
    if (write_text(output, "spirv/prepared.tsv", PREPARED_FORMAT)) return 1;
    done = 1;

    phase = 4; done = 0; total = 1;
    char index_path[4200];
    snprintf(index_path, sizeof index_path, "%s/.import/index.tsv", output);
    FILE *index = make_parents(index_path) == 0 ? fopen(index_path, "w") : NULL;
    if (index == NULL) return fail("Could not write the extraction index: %s", strerror(errno));
    for (int i = 0; i < entry_count; i++) {
        if (strncmp(entries[i].name, "romfs/", 6) == 0)
            fprintf(index, "romfs\t%llu\t%08X\textract/%s\n", (unsigned long long) entries[i].size,
                    entries[i].crc, entries[i].name);
    }
    if (fclose(index) != 0) return fail("Could not write the extraction index.");
    if (write_text(output, ".import/complete", "complete\n")) return 1;
    done = 1;
    return 0;
}

static void utf(JNIEnv *env, jstring value, char *buffer, size_t size) {
    const char *text = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", text == NULL ? "" : text);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT jint JNICALL Java_io_github_dalnolor_Importer_run(
        JNIEnv *env, jclass type, jint game_fd, jstring game_name, jint update_fd, jstring update_name,
        jstring prod_keys, jstring title_keys, jstring output_dir, jstring work_dir, jint jobs) {
    char game[512], update[512], prod[4096], output[4096];
    utf(env, game_name, game, sizeof game);
    utf(env, update_name, update, sizeof update);
    utf(env, prod_keys, prod, sizeof prod);
    utf(env, output_dir, output, sizeof output);
    message[0] = 0;
    int result = import(game_fd, game, update_fd, update, prod, output);
    free(entries);
    entries = NULL;
    entry_count = 0;
    return result;
}

JNIEXPORT jstring JNICALL Java_io_github_dalnolor_Importer_error(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, message);
}

JNIEXPORT jintArray JNICALL Java_io_github_dalnolor_Importer_progress(JNIEnv *env, jclass type) {
    jint values[3] = {phase, done, total};
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 3, values);
    return result;
}

JNIEXPORT jlongArray JNICALL Java_io_github_dalnolor_Importer_bytes(JNIEnv *env, jclass type) {
    jlong values[2] = {bytes_done, bytes_total};
    jlongArray result = (*env)->NewLongArray(env, 2);
    if (result != NULL) (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT void JNICALL Java_io_github_dalnolor_Importer_reset(JNIEnv *env, jclass type) {
    phase = done = total = cancelled = 0;
    bytes_done = bytes_total = 0;
    message[0] = 0;
}

JNIEXPORT void JNICALL Java_io_github_dalnolor_Importer_cancel(JNIEnv *env, jclass type) {
    cancelled = 1;
}
