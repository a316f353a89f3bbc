/*
 * Exposes the native p4gimport library, which loads when the class is first used. ImportActivity
 * calls run on a worker thread, and from the UI thread it resets and cancels the import, polls
 * progress and bytes, and reads error.
 */
package io.github.dalnolor;

final class Importer {
    static { System.loadLibrary("p4gimport"); }
    private Importer() {}
    static native int run(int gameFd, String gameName, int updateFd, String updateName,
                          String prodKeys, String titleKeys, String outputDir,
                          String workDir, int jobs);
    static native String error();
    static native int[] progress();
    static native long[] bytes();
    static native void reset();
    static native void cancel();
}
