/*
 * Wraps an endless ObjectAnimator on the view's alpha; start begins the pulse and dispose stops
 * it.
 */
package yo.lib.skyeraser.ui.highlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Draws the eye to a view by pulsing it until disposed. An alternate highlighter pulses out of step
 * with a plain one, so two views beside each other take turns.
 */
public class ViewHighlighter {
    private final View view;
    private final ObjectAnimator pulse;

    public ViewHighlighter(View view) {
        this(view, false);
    }

    public ViewHighlighter(View view, boolean alternate) {
        this.view = view;
        // Plain goes from 1 to 0.4 and alternate from 0.4 to 1, so while one dims the other
        // brightens.
        pulse = alternate ? ObjectAnimator.ofFloat(view, "alpha", 0.4f, 1f) : ObjectAnimator.ofFloat(view, "alpha", 1f, 0.4f);
        pulse.setDuration(600);
        // Repeats forever in reverse, so one bright-dim-bright cycle takes 1200 ms.
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
    }

    public void start() {
        pulse.start();
    }

    public void dispose() {
        pulse.cancel();
        // cancel leaves alpha wherever the pulse was, so full opacity is restored.
        view.setAlpha(1);
    }
}
