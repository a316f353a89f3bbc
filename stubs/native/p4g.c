/*
 * Stand-in for the game engine library, libp4g, behind io.github.dalnolor.GameActivity. The real
 * engine runs the game with its renderer and the chosen GPU driver: that is not rebuilt here. This
 * one checks that the installed game's exefs/main is an NSO, keeps the driver folder's status
 * files as the engine does when it loads a driver (pending.txt while it loads, last-run.txt once
 * it has), and counts frames on a thread of its own, 60 a second, while the game runs.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static volatile long long frames;
static volatile int running;
static pthread_t counter;

static void *count_frames(void *unused) {
    struct timespec frame = {0, 1000000000L / 60};
    while (running) {
        nanosleep(&frame, NULL);
        if (running) __atomic_add_fetch(&frames, 1, __ATOMIC_RELAXED);
    }
    return NULL;
}

static int write_status(const char *folder, const char *name, const char *text) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", folder, name);
    FILE *file = fopen(path, "w");
    if (file == NULL) return -1;
    fputs(text, file);
    return fclose(file);
}

static jstring start(JNIEnv *env, const char *game, const char *driver, const char *drivers) {
    char path[4096], magic[4];
    snprintf(path, sizeof path, "%s/exefs/main", game);
    FILE *main = fopen(path, "rb");
    int nso = main != NULL && fread(magic, 1, 4, main) == 4 && memcmp(magic, "NSO0", 4) == 0;
    if (main != NULL) fclose(main);
    if (!nso) return (*env)->NewStringUTF(env, "The installed game's exefs/main is not an NSO executable.");

    char status[4200];
    mkdir(drivers, 0700);
    if (*driver) {
        /* The driver's id is its library's path under the driver folder. */
        size_t length = strlen(drivers);
        const char *id = strncmp(driver, drivers, length) == 0 && driver[length] == '/' ? driver + length + 1 : driver;
        if (write_status(drivers, "pending.txt", id) != 0)
            return (*env)->NewStringUTF(env, "Could not write the GPU driver status.");
        if (access(driver, R_OK) != 0) return (*env)->NewStringUTF(env, "Could not load the custom GPU driver.");
        snprintf(status, sizeof status, "Custom driver %s", id);
    } else {
        snprintf(status, sizeof status, "System driver");
    }
    if (write_status(drivers, "last-run.txt", status) != 0)
        return (*env)->NewStringUTF(env, "Could not write the GPU driver status.");
    snprintf(path, sizeof path, "%s/pending.txt", drivers);
    unlink(path);

    frames = 0;
    running = 1;
    if (pthread_create(&counter, NULL, count_frames, NULL) != 0) {
        running = 0;
        return (*env)->NewStringUTF(env, "Could not start the game thread.");
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_io_github_dalnolor_GameActivity_nativeStart(
        JNIEnv *env, jclass type, jstring game_dir, jstring data_dir, jstring driver, jstring driver_dir) {
    if (running) return (*env)->NewStringUTF(env, "The game is already running.");
    const char *game = (*env)->GetStringUTFChars(env, game_dir, NULL);
    const char *library = (*env)->GetStringUTFChars(env, driver, NULL);
    const char *drivers = (*env)->GetStringUTFChars(env, driver_dir, NULL);
    jstring result = start(env, game, library, drivers);
    (*env)->ReleaseStringUTFChars(env, game_dir, game);
    (*env)->ReleaseStringUTFChars(env, driver, library);
    (*env)->ReleaseStringUTFChars(env, driver_dir, drivers);
    return result;
}

JNIEXPORT void JNICALL Java_io_github_dalnolor_GameActivity_nativeStop(JNIEnv *env, jclass type) {
    if (!running) return;
    running = 0;
    pthread_join(counter, NULL);
}

JNIEXPORT jlong JNICALL Java_io_github_dalnolor_GameActivity_nativeFrames(JNIEnv *env, jclass type) {
    return __atomic_load_n(&frames, __ATOMIC_RELAXED);
}
