/*
 * Shows a translucent text panel over the game with the frame rate, the app's CPU share, GPU load
 * and resident memory, each turned on when its preference value is "1". If none is on, no panel is
 * made and the other methods do nothing to the screen. start runs a background loop that samples
 * once a second, builds newline-separated lines and draws them onto the panel's surface. A
 * generation counter, shared by the UI thread and the worker, cancels stale loops: start and stop
 * bump it, and every tick or draw holding an older token returns. The surface buffer is sized to
 * the window bounds, swapped to match the panel's current orientation.
 */
package io.github.dalnolor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

final class PerformanceOverlay {
    private final GameActivity activity;
    private final boolean fps;
    private final boolean cpu;
    private final boolean gpu;
    private final boolean ram;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint background = new Paint();
    /**
     * Divisor for the CPU figure, so it is a share of the whole device; at least 1 avoids division
     * by zero.
     */
    private final int cpuCores = Math.max(1, Runtime.getRuntime().availableProcessors());
    private SurfaceView panel;
    private float baseTextSize;
    /**
     * Written by surface callbacks on the UI thread and read by draw on the worker thread, hence
     * volatile.
     */
    private volatile boolean surfaceReady;
    /**
     * Last size passed to setFixedSize, kept so repeated requests for the same size are skipped.
     */
    private int fixedBufferWidth;
    private int fixedBufferHeight;
    /**
     * Each sampling loop captures the value current when it started and stops once start or stop
     * changes it.
     */
    private volatile int generation;
    private HandlerThread thread;
    private Handler worker;
    /**
     * Previous sample, touched only on the worker thread; lastFrames stays -1 while the native
     * frame counter is unavailable.
     */
    private long lastTime;
    private long lastCpu;
    private long lastFrames;
    /**
     * Latches after the first failed lookup or read, after which GPU shows N/A for the rest of
     * this object's life, across stop and start.
     */
    private boolean gpuUnavailable;
    private String gpuCounter;

    PerformanceOverlay(GameActivity activity, Map<String, String> preferences) {
        this.activity = activity;
        fps = "1".equals(preferences.get("NX_SHOW_FPS"));
        cpu = "1".equals(preferences.get("NX_OVERLAY_CPU"));
        gpu = "1".equals(preferences.get("NX_OVERLAY_GPU"));
        ram = "1".equals(preferences.get("NX_OVERLAY_RAM"));
        // Leaving panel null here turns start, draw, clear and requestPhysicalBuffer into no-ops.
        if (!fps && !cpu && !gpu && !ram) return;

        panel = new SurfaceView(activity);
        // On top and translucent, so pixels cleared to transparent show the game beneath.
        panel.setZOrderOnTop(true);
        panel.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        panel.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                requestPhysicalBuffer();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceReady = true;
                requestPhysicalBuffer();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        // Layout changes, such as a rotation, can change the orientation the buffer must follow.
        panel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight,
                oldBottom) -> requestPhysicalBuffer());
        panel.setClickable(false);
        panel.setFocusable(false);
        panel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setTypeface(Typeface.MONOSPACE);
        baseTextSize = P4gTheme.dp(activity, 10);
        paint.setTextSize(baseTextSize);
        paint.setColor(P4gTheme.YELLOW);
        // ARGB colour with alpha 0xb3, so the box behind the text is partly see-through.
        background.setColor(0xb3141414);
        activity.addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        requestPhysicalBuffer();
    }

    /**
     * Posted to the UI thread so it reads the panel size after layout; both fields are touched
     * only there.
     */
    private void requestPhysicalBuffer() {
        if (panel == null) return;
        panel.post(() -> {
            if (panel == null) return;

            Rect bounds = Api30.windowBounds(activity);
            int width = bounds.width();
            int height = bounds.height();

            // Match the buffer orientation to the panel's current layout.
            int panelWidth = panel.getWidth();
            int panelHeight = panel.getHeight();
            // Example: window bounds 2400x1080 but the panel laid out 1080x2400 gives a 1080x2400
            // buffer. An unlaid-out panel, with zero size, keeps the bounds as they are.
            if (panelWidth > 0 && panelHeight > 0
                    && (panelWidth > panelHeight) != (width > height)) {
                int swap = width;
                width = height;
                height = swap;
            }
            if (width <= 0 || height <= 0) return;
            // setFixedSize triggers surfaceChanged, which calls back here; this check stops that
            // from repeating.
            if (width == fixedBufferWidth && height == fixedBufferHeight) return;
            fixedBufferWidth = width;
            fixedBufferHeight = height;
            panel.getHolder().setFixedSize(width, height);
        });
    }

    void start() {
        // Does nothing without a panel or while a loop is already running.
        if (panel == null || thread != null) return;
        int token = ++generation;
        thread = new HandlerThread("P4G-overlay", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The runnable keeps this local handler even after stop clears the field; the token check
        // is what ends it.
        Handler worker = this.worker = new Handler(thread.getLooper());
        panel.setVisibility(View.VISIBLE);
        worker.post(new Runnable() {
            // The first tick has no previous sample, so FPS and CPU show a dash.
            private boolean first = true;

            @Override
            public void run() {
                if (token != generation) return;
                long now = SystemClock.elapsedRealtime();
                long appCpu = cpu ? Process.getElapsedCpuTime() : 0L;
                long frames = -1L;
                if (fps) {
                    try {
                        frames = GameActivity.nativeFrames();
                    } catch (UnsatisfiedLinkError ignored) {
                    }
                }

                long elapsed = now - lastTime;
                StringBuilder text = new StringBuilder();
                if (fps) {
                    // Example: frames going from 600 to 660 over 1000 ms gives 60.0; max(0) hides
                    // a counter that went backward.
                    append(text, first || elapsed <= 0 || frames < 0 || lastFrames < 0
                            ? "FPS: \u2014"
                            : String.format(Locale.US, "FPS: %.1f",
                            Math.max(0L, frames - lastFrames) * 1000.0 / elapsed));
                }
                if (cpu) {
                    // Example: 2000 ms of CPU time over 1000 ms on 8 cores gives 2000*100/8000 =
                    // 25%, capped at 100.
                    append(text, first || elapsed <= 0
                            ? "CPU app: \u2014"
                            : String.format(Locale.US, "CPU app: %.0f%%",
                            Math.min(100.0, Math.max(0L, appCpu - lastCpu) * 100.0
                                    / (elapsed * cpuCores))));
                }
                if (gpu) append(text, "GPU: " + gpuUsage());
                if (ram) append(text, "RAM app: " + residentMemory());

                lastTime = now;
                lastCpu = appCpu;
                // Stored even when -1, so the next tick also shows a dash rather than a rate
                // against a bogus base.
                lastFrames = frames;
                first = false;
                draw(text.toString(), token);
                // Reschedules only while this loop is current; stop also removes any pending tick.
                if (token == generation) worker.postDelayed(this, 1000L);
            }
        });
    }

    /**
     * Runs on the worker thread and paints the box in the top-left corner, shrinking the text to
     * fit small buffers.
     */
    private void draw(String value, int token) {
        if (token != generation || !surfaceReady || panel == null) return;
        SurfaceHolder holder = panel.getHolder();
        Canvas canvas = null;
        // An IllegalArgumentException while locking or drawing skips this frame; the next tick
        // tries again.
        try {
            canvas = holder.lockCanvas();
            if (canvas == null) return;
            // Wipes the previous frame so only the new box is visible over the game.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            String[] lines = value.split("\\n");
            float shortSide = Math.max(1f, Math.min(canvas.getWidth(), canvas.getHeight()));
            // Margin and padding use dp but are capped by the short side; e.g. a 200 px short side
            // limits the margin to 4 px.
            float margin = Math.min(P4gTheme.dp(activity, 6), shortSide * 0.020f);
            float padding = Math.min(P4gTheme.dp(activity, 5), shortSide * 0.018f);
            paint.setTextSize(baseTextSize);
            float width = 0f;
            for (String line : lines) width = Math.max(width, paint.measureText(line));
            float height = paint.getTextSize() * 1.2f;
            float horizontalScale = (canvas.getWidth() - margin * 2 - padding * 2)
                    / Math.max(1f, width);
            float verticalScale = (canvas.getHeight() - margin * 2 - padding * 1.4f)
                    / Math.max(1f, lines.length * height);
            // Capped at 1, so text never grows beyond its base size and only shrinks to fit.
            float scale = Math.min(1f, Math.min(horizontalScale, verticalScale));
            if (scale < 1f) {
                // Never below 6 px; widths are measured again at the new size rather than scaled.
                paint.setTextSize(Math.max(6f, paint.getTextSize() * scale));
                width = 0f;
                for (String line : lines) width = Math.max(width, paint.measureText(line));
                height = paint.getTextSize() * 1.2f;
            }
            // The box is clipped to the buffer minus its margins.
            float boxWidth = Math.min(canvas.getWidth() - margin * 2, width + padding * 2);
            float boxHeight = Math.min(canvas.getHeight() - margin * 2,
                    lines.length * height + padding * 1.4f);
            canvas.drawRoundRect(margin, margin, margin + boxWidth, margin + boxHeight,
                    padding, padding, background);
            // drawText takes the baseline, so the first line sits one text size below the top
            // padding.
            float y = margin + padding + paint.getTextSize();
            for (String line : lines) {
                canvas.drawText(line, margin + padding, y, paint);
                y += height;
            }
        } catch (IllegalArgumentException ignored) {
        } finally {
            // Any locked canvas must be posted back, even after an exception, or later locks on
            // the surface fail.
            if (canvas != null) holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Called by stop on the caller's thread to erase the panel before it is hidden.
     */
    private void clear() {
        if (!surfaceReady || panel == null) return;
        Canvas canvas = null;
        try {
            canvas = panel.getHolder().lockCanvas();
            if (canvas != null) canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } catch (IllegalArgumentException ignored) {
        } finally {
            if (canvas != null) panel.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private static void append(StringBuilder output, String line) {
        // Separates lines with newlines, which draw splits on.
        if (output.length() != 0) output.append('\n');
        output.append(line);
    }

    /**
     * Returns the trimmed first line; an empty file throws, so callers treat it as a failed
     * counter.
     */
    private static String read(String path) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String value = reader.readLine();
            if (value == null) throw new IOException("Empty counter");
            return value.trim();
        }
    }

    private String gpuUsage() {
        if (gpuUnavailable) return "N/A";
        try {
            // The path is found once and cached; later ticks only read it.
            if (gpuCounter == null) gpuCounter = findGpuCounter();
            if (gpuCounter == null) {
                gpuUnavailable = true;
                return "N/A";
            }
            double value = parseGpuUsage(read(gpuCounter));
            if (value < 0) {
                gpuUnavailable = true;
                return "N/A";
            }
            return String.format(Locale.US, "%.0f%%", value);
        } catch (Exception ignored) {
            gpuUnavailable = true;
            return "N/A";
        }
    }

    /**
     * Tries a fixed list of sysfs paths, then devfreq devices whose directory name or "name" file
     * mentions mali or gpu. The first path whose content parses as a usage wins; null when none
     * does.
     */
    private static String findGpuCounter() {
        String[] direct = {
                "/sys/class/kgsl/kgsl-3d0/gpubusy",
                "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
                "/sys/class/misc/mali0/device/utilization",
                "/sys/class/misc/mali0/device/utilisation",
                "/sys/class/misc/mali0/device/load",
                "/sys/class/misc/mali0/device/gpu_load",
                "/sys/kernel/gpu/gpu_busy",
                "/sys/devices/platform/mali/utilization",
                "/sys/devices/platform/gpusysfs/gpu_busy"
        };
        for (String path : direct) if (validGpuCounter(path)) return path;

        File[] devices = new File("/sys/class/devfreq").listFiles();
        if (devices == null) return null;
        for (File device : devices) {
            String name = device.getName().toLowerCase(Locale.US);
            try {
                // The name file is optional; if it can't be read, only the directory name is
                // matched.
                name += " " + read(new File(device, "name").getPath()).toLowerCase(Locale.US);
            } catch (Exception ignored) {
            }
            if (!name.contains("mali") && !name.contains("gpu")) continue;
            String[] children = {"load", "utilization", "utilisation", "gpu_load", "gpu_busy"};
            for (String child : children) {
                String path = new File(device, child).getPath();
                if (validGpuCounter(path)) return path;
            }
        }
        return null;
    }

    /**
     * A path counts only if it can be read and yields a non-negative usage.
     */
    private static boolean validGpuCounter(String path) {
        try {
            return parseGpuUsage(read(path)) >= 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the first two numbers as busy and total; returns a percentage, or -1 when the line is
     * unusable.
     */
    private static double parseGpuUsage(String line) {
        double busy = -1;
        double total = -1;
        // Splits on runs of anything but digits and dots; empty tokens and ones such as "1.2.3"
        // that fail to parse are skipped.
        for (String token : line.trim().split("[^0-9.]+")) {
            if (token.length() == 0) continue;
            try {
                if (busy < 0) busy = Double.parseDouble(token);
                else {
                    total = Double.parseDouble(token);
                    break;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        if (busy < 0) return -1;
        // With '@', '%' or a single number, busy is the percentage itself, e.g. "45 %" gives 45
        // and "150" gives -1.
        if (line.indexOf('@') >= 0 || line.indexOf('%') >= 0 || total < 0) {
            return busy <= 100 ? busy : -1;
        }
        // Two numbers form a ratio, e.g. "300 1000" gives 30; a zero total or busy above total
        // gives -1.
        return total <= 0 || busy > total ? -1 : Math.min(100, busy * 100 / total);
    }

    private static String residentMemory() {
        try {
            String[] fields = read("/proc/self/statm").split("\\s+");
            // The second field of statm is resident pages; e.g. 51200 pages of 4096 bytes is 200
            // MiB.
            long pages = Long.parseLong(fields[1]);
            long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
            if (pageSize <= 0 || pages < 0) return "N/A";
            return String.format(Locale.US, "%.0f MiB",
                    pages * (double) pageSize / (1024.0 * 1024.0));
        } catch (Exception ignored) {
            return "N/A";
        }
    }

    void stop() {
        // Bumping the generation first makes a tick that is already running skip its draw and
        // rescheduling.
        generation++;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        // quitSafely lets the worker finish the message it is handling before the thread ends.
        if (thread != null) thread.quitSafely();
        worker = null;
        thread = null;
        clear();
        // Can be called repeatedly, and before start; with no panel only the counters change.
        if (panel != null) panel.setVisibility(View.GONE);
    }

    void close() {
        // The panel stays attached to the activity; only the loop stops and the panel is hidden.
        stop();
    }

    /**
     * Holds getCurrentWindowMetrics, which needs API level 30.
     */
    private static final class Api30 {
        static Rect windowBounds(GameActivity activity) {
            return activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        }
    }
}
