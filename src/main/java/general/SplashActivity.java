/*
 * Shows a splash layout and registers itself in the Registry under SplashWindow, so other code can
 * look it up and call closeWindow. closeWindow unregisters it, fades the layout out over one
 * second and finishes the activity when the fade ends. The back button is disabled, so only that
 * call dismisses the splash.
 */
package general;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import exceptions.ExceptionManager;

import tracking.solutions.ptlib.R;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.splash_window);
            Registry registry = Registry.GetInstance();
            registry.SetAttribute("SplashWindow", this);
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onCreate");
        } finally {
            // This runs in finally so the soft keyboard stays hidden even if layout or
            // registration fails.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public void closeWindow() {
        try {
            Registry registry = Registry.GetInstance();
            // The entry is removed before the fade starts, so a lookup during the one-second
            // animation no longer finds the splash.
            registry.RemoveAttribute("SplashWindow");

            RelativeLayout layout = findViewById(R.id.splash_window);
            ObjectAnimator objectAnimator =
                    ObjectAnimator.ofFloat(layout, View.ALPHA, 1f, 0f);
            objectAnimator.setDuration(1000).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // finish() waits for the end of the fade, so the layout is fully transparent
                    // before the activity closes.
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "closeWindow");
        }
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

}
