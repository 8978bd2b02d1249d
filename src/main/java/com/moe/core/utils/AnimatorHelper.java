/*
 * Blinks an ImageView's alpha and reports the end through one of two listener types. The
 * AniEndListener overload wraps its callback in an AnimatorHelperListener, so both paths go
 * through blink() and a posted start.
 */
package com.moe.core.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.widget.ImageView;

/**
 * The voice bubble's playing animation: the icon blinks a few times, then the listener runs on
 * the main thread.
 */
public class AnimatorHelper {
    private static final int BLINKS = 3;

    /**
     * Re-declares onAnimationEnd as abstract so that every subclass must implement it.
     */
    public abstract static class AnimatorHelperListener extends AnimatorListenerAdapter {
        @Override
        public abstract void onAnimationEnd(Animator animation);
    }

    public interface AniEndListener {
        void onAnimationEnd();
    }

    public static void startAnimator(ImageView view, AnimatorHelperListener listener) {
        ObjectAnimator animator = blink(view);
        animator.addListener(listener);
        // view.post starts the animator from the view's message queue rather than from the
        // caller's thread.
        view.post(animator::start);
    }

    public static void startAnimator(ImageView view, AniEndListener listener) {
        startAnimator(view, new AnimatorHelperListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    private static ObjectAnimator blink(ImageView view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.3f, 1f);
        animator.setDuration(600);
        // One run plus BLINKS - 1 repeats gives 3 blinks of 600 ms, 1800 ms in all.
        animator.setRepeatCount(BLINKS - 1);
        // RESTART sends every repeat along the same 1 → 0.3 → 1 path, so the view ends fully
        // opaque.
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }
}
