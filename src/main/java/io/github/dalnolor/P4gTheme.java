/*
 * Holds a dark palette with yellow accents, plus helpers that apply it to the window bars, to
 * buttons and to section headings built in code. Sizes are given in dp and converted to pixels
 * through dp, so they scale with screen density.
 */
package io.github.dalnolor;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class P4gTheme {
    static final int BACKGROUND = Color.rgb(20, 20, 20);
    static final int PANEL = Color.rgb(36, 36, 36);
    static final int YELLOW = Color.rgb(255, 224, 0);
    static final int INK = Color.rgb(20, 20, 20);
    static final int TEXT = Color.rgb(250, 250, 242);
    static final int MUTED = Color.rgb(196, 196, 186);

    private P4gTheme() {}

    /**
     * Multiplies by the display density and rounds; at density 2.75, 48 dp becomes 132 pixels.
     */
    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static void apply(Activity activity) {
        activity.getWindow().setStatusBarColor(BACKGROUND);
        activity.getWindow().setNavigationBarColor(BACKGROUND);
    }

    static void button(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(button.getContext(), 48));
        button.setPadding(dp(button.getContext(), 14), dp(button.getContext(), 10),
            dp(button.getContext(), 14), dp(button.getContext(), 10));
        // Clears any tint on the background so the shape's own fill and stroke show unchanged.
        button.setBackgroundTintList(null);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? YELLOW : PANEL);
        shape.setCornerRadius(dp(button.getContext(), 6));
        shape.setStroke(dp(button.getContext(), 1), YELLOW);
        // A translucent white ripple over the rounded shape; with no mask layer, the ripple is
        // clipped to the shape.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), shape, null));
        // A state list uses the first entry that matches, so the disabled state comes first and
        // the empty set catches every other state. The result is muted text when disabled, dark
        // ink on the yellow primary fill, and yellow on the panel fill otherwise.
        button.setTextColor(new ColorStateList(new int[][] {
            new int[] { -android.R.attr.state_enabled }, new int[0] },
            new int[] { MUTED, primary ? INK : YELLOW }));
    }

    /**
     * Appends a bold yellow heading to container with 20 dp above and 8 dp below, separating
     * groups of controls.
     */
    static void section(LinearLayout container, String title) {
        TextView label = new TextView(container.getContext());
        label.setText(title);
        label.setTextColor(YELLOW);
        label.setTextSize(13);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setLetterSpacing(.08f);
        label.setPadding(0, dp(container.getContext(), 20),
            0, dp(container.getContext(), 8));
        container.addView(label);
    }
}
