/*
 * Fades a view in or out using the view's own property animator.
 */
package yo.lib.skyeraser.ui.anim;

import android.view.View;

public class FadeAnimator {
    private final View view;

    public FadeAnimator(View view) {
        this.view = view;
    }

    public void show() {
        // Starting from transparent makes the fade begin at 0 even if the view was partly visible.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1);
    }

    public void hide() {
        view.animate().alpha(0).withEndAction(new Runnable() {
            public void run() {
                // The view becomes GONE only after the fade ends, so it stays laid out while
                // fading.
                view.setVisibility(View.GONE);
            }
        });
    }
}
