/*
 * Drives ControlsEditor under Robolectric, opened from the launcher's button or directly, and
 * checks through config.txt that drags, hidden controls, the mirror and size settings and
 * malformed layout strings are stored and read back. Each test reads the positions the editor
 * loaded from pos and the radii its view gives for a 1600 by 900 layout.
 */
package io.github.dalnolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    static ControlsEditor open(Intent intent) {
        ControlsEditor editor = Robolectric.buildActivity(ControlsEditor.class, intent).setup().get();
        // A fixed 1600 by 900 layout gives the touch points and radii known pixel values; the
        // radius checks scale by the height of 900.
        editor.view.layout(0, 0, 1600, 900);
        return editor;
    }

    static ControlsEditor editor() {
        Launcher launcher = Testing.launcher();
        Intent started = Testing.click(launcher, "Edit touch controls");
        assertEquals(ControlsEditor.class.getName(), started.getComponent().getClassName());
        return open(started);
    }

    static void touch(ControlsEditor editor, int action, float x, float y) {
        // Down time 0, a single pointer and no meta state; only the action and position matter to
        // the editor.
        editor.view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void save(ControlsEditor editor) {
        Testing.find(editor, Button.class, "Save").performClick();
        // Saving must also close the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aDragMovesTheFaceButtonsTogetherAndSaveKeepsIt() {
        ControlsEditor editor = editor();
        float[][] before = new float[ControlsEditor.NAMES.length][];
        for (int i = 0; i < before.length; i++) before[i] = editor.pos[i].clone();
        // Presses at 0.94 and 0.66 of the view, then moves 160 and 90 pixels, which is 0.1 of the
        // width and of the height; only the first four controls are expected to move, each by 0.1
        // on both axes.
        touch(editor, MotionEvent.ACTION_DOWN, 0.94f * 1600, 0.66f * 900);
        touch(editor, MotionEvent.ACTION_MOVE, 0.94f * 1600 - 160, 0.66f * 900 - 90);
        touch(editor, MotionEvent.ACTION_UP, 0, 0);
        for (int i = 0; i < before.length; i++) {
            float shift = i < 4 ? 0.1f : 0f;
            assertEquals(before[i][0] - shift, editor.pos[i][0], 1e-4f);
            assertEquals(before[i][1] - shift, editor.pos[i][1], 1e-4f);
        }
        save(editor);
        // A is stored with four decimals at 0.84 and 0.56, its press point less 0.1, followed by
        // its size 0.068.
        assertTrue(Launcher.readConfig(Launcher.configFile()).get("NX_TOUCH_LAYOUT").startsWith("A:0.8400,0.5600,0.0680;B:0.7750,"));
        // An intent with no extras makes the editor load the saved layout again.
        ControlsEditor again = open(new Intent());
        for (int i = 0; i < before.length; i++) assertArrayEquals(editor.pos[i], again.pos[i], 1e-4f);
    }

    @Test
    public void hiddenControlsAreSaved() {
        ControlsEditor editor = editor();
        Testing.find(editor, Button.class, "Show / hide buttons").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        // Toggles rows 4 and 9, which are expected to store as the names "R" and "PLUS", joined by
        // a comma.
        for (int row : new int[] {4, 9}) rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the dialog before saving.
        shadowOf(Looper.getMainLooper()).idle();
        save(editor);
        assertEquals("R,PLUS", Launcher.readConfig(Launcher.configFile()).get("NX_TOUCH_HIDDEN"));
    }

    @Test
    public void mirrorAndSizeFromTheLauncherReachTheEditor() {
        Launcher launcher = Testing.launcher();
        Testing.find(launcher, Switch.class, "Mirror the stick").performClick();
        SeekBar size = Testing.find(launcher, SeekBar.class, null);
        size.setProgress(150);
        // setProgress alone writes nothing, so the listener's end of drag is called by hand as a
        // real drag would.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        Map<String, String> config = Launcher.readConfig(Launcher.configFile());
        assertEquals("1", config.get("NX_TOUCH_MIRROR"));
        assertEquals("150", config.get("NX_TOUCH_SIZE"));
        ControlsEditor editor = open(new Intent());
        // The mirrored stick starts at x 0.85.
        assertEquals(0.85f, editor.pos[ControlsEditor.STICK][0], 1e-4f);
        // Size 150 scales a face button to 0.068 × 1.5 × 900 = 91.8 pixels, while the stick stays
        // at 0.120 × 900 = 108.
        assertEquals(0.068f * 1.5f * 900, editor.view.radius(0), 1e-2f);
        assertEquals(0.120f * 900, editor.view.radius(ControlsEditor.STICK), 1e-2f);
    }

    @Test
    public void malformedLayoutEntriesAreSkipped() {
        Map<String, String> config = Launcher.readConfig(Launcher.configFile());
        // A has only two numbers and B a non-number, so both keep their defaults; "UP" has no ':'
        // and "Q" is no control name, so both are skipped; only Y's entry is applied.
        config.put("NX_TOUCH_LAYOUT", "A:0.5,0.5;B:x,0.2,0.1;UP;Q:1,1,1;Y:0.3,0.4,0.05");
        Launcher.writeConfig(Launcher.configFile(), config);
        ControlsEditor editor = open(new Intent());
        assertArrayEquals(ControlsEditor.DEFAULTS[0], editor.pos[0], 0f);
        assertArrayEquals(ControlsEditor.DEFAULTS[1], editor.pos[1], 0f);
        // Y's entry lands in pos[3].
        assertArrayEquals(new float[] {0.3f, 0.4f, 0.05f}, editor.pos[3], 0f);
    }
}
