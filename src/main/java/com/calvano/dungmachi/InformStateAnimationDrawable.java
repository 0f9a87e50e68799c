/*
 * Copies each frame and its duration from a given AnimationDrawable, then plays like a normal
 * AnimationDrawable. On start, if a listener is set, it schedules one onAnimationEnd call after
 * the summed frame durations. The call is posted through a Handler bound to the looper of the
 * thread that built the drawable.
 */
package com.calvano.dungmachi;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public class InformStateAnimationDrawable extends AnimationDrawable {
    public static interface OnAnimationStateListener {
        public void onAnimationEnd();
    }
 
    private OnAnimationStateListener mListener;
    private Handler                  mHandler = new Handler();
    
    public InformStateAnimationDrawable(AnimationDrawable drawable) {
        for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
            addFrame(drawable.getFrame(i), drawable.getDuration(i));
        }
    }

	public void setOnAnimationStateListener(OnAnimationStateListener listener) {
        mListener = listener;
    }
 
    public void start() {
        super.start();
        if (mListener != null) {
            // The end is worked out from the durations, not observed: frames of 100 and 200 ms
            // give a callback 300 ms after start, even if the animation is stopped sooner or
            // loops.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mListener.onAnimationEnd();
                }
            }, getTotalDurationMs());
        }
    }
 
    public int getTotalDurationMs() {
        int duration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            duration += getDuration(i);
        }
        return duration;
    }
}
