/*
 * Busy indicator built from an optional background ring and five partial rings, inflated into this
 * ConstraintLayout. show fades the view in and then runs step 1, where the two inner rings rotate
 * in opposite directions forever. setStep(2) falls back to one spinning ring. setStep(3), or
 * complete, fades ring two out and the outer three in one after another, waits, then hide fades
 * the whole view out, sets it GONE and calls the StateObserver. Two flags gate the steps:
 * isConnecting stops step 1 restarting while it runs, and isDisappearing blocks every step once
 * completion begins, until show clears it.
 */
package ca.dalvenia.teleporte.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ca.dalvenia.teleporte.R;

/**
 * Busy indicator built from stacked partial ring images,
 * animated with rotations and fades.
 */

public class BusySpinner extends ConstraintLayout {
    /**
     * Read from the hasBackground XML attribute, defaulting to false, and applied once in
     * onFinishInflate.
     */
    private boolean hasBackground = false;

    // Inflate our icons here
    private ImageView background = null;
    private ImageView partial1 = null;
    private ImageView partial2 = null;
    private ImageView partial3 = null;
    private ImageView partial4 = null;
    private ImageView partial5 = null;

    /**
     * Called once per hide that runs, after its fade-out ends.
     */
    private StateObserver stateObserver = null;

    /**
     * Only step1 reads this flag; step2 and the end of hide clear it.
     */
    private boolean isConnecting = false;
    /**
     * Set by step3 and cleared only by show, so a completed spinner ignores setStep until it is
     * shown again.
     */
    private boolean isDisappearing = false;

    public interface StateObserver {
        void finished();
    }

    public void setStateObserver(StateObserver observer) {
        stateObserver = observer;
    }

    // Constructor and Init
    public BusySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before the layout is inflated; the ring lookups wait until
        // onFinishInflate.
        initializeSpinner(context, attrs);
    }

    // Look up all our spinner rings
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        background = findViewById(R.id.ivPartialSpinner0);
        partial1 = findViewById(R.id.ivPartialSpinner1);
        partial2 = findViewById(R.id.ivPartialSpinner2);
        partial3 = findViewById(R.id.ivPartialSpinner3);
        partial4 = findViewById(R.id.ivPartialSpinner4);
        partial5 = findViewById(R.id.ivPartialSpinner5);
        // Starting GONE means hide does nothing until show has run.
        setVisibility(GONE); // Keep me out of existence till I need to be created :)
        updateBackground(); // Update the background
    }

    /**
     * Fade the spinner in, then start spinning the first two rings.
     */

    public void show() {
        // Takes the view out of GONE so it joins layout again.
        if (getVisibility() != INVISIBLE) {
            setVisibility(INVISIBLE);
        }

        // Clearing this lets step1 run again after an earlier completion.
        isDisappearing = false;

        // Animate me
        AlphaAnimation alphaControl = new AlphaAnimation(0.0f, 1.0f);
        alphaControl.setDuration(200);
        // With fillAfter, the final alpha of 1 stays in effect once the fade has ended.
        alphaControl.setFillAfter(true);

        // Only the first two rings show at first
        partial1.setVisibility(VISIBLE);
        partial2.setVisibility(VISIBLE);
        partial2.setImageAlpha(255);

        // The outer rings stay hidden until the spinner completes
        partial3.setVisibility(INVISIBLE);
        partial4.setVisibility(INVISIBLE);
        partial5.setVisibility(INVISIBLE);

        startAnimation(alphaControl);

        // The listener is attached after startAnimation but before any frame runs, so
        // onAnimationEnd still reaches step1 about 200 ms later.
        alphaControl.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                step1(); // Start spinning
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // Fade out, then hide and notify the observer
    public void hide() {
        // When already GONE there is no fade and no observer call.
        if (getVisibility() == GONE) {
            return;
        }

        AlphaAnimation alphaControl = new AlphaAnimation(1.0f, 0.0f);
        alphaControl.setDuration(200);
        alphaControl.setFillAfter(true);
        alphaControl.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
                // Clearing isConnecting lets the next show start the two-ring spin again.
                isConnecting = false;
                if (stateObserver != null) {
                    stateObserver.finished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(alphaControl);
    }

    /**
     * Cancels and then resets, so the animation goes back to its initial state. A null argument
     * covers rings with no animation attached.
     */
    private void cancelAnimation(Animation animationToCancel) {
        if (animationToCancel != null) {
            animationToCancel.cancel();
            animationToCancel.reset();
        }
    }

    // Read the attributes and inflate the layout
    private void initializeSpinner(Context context, AttributeSet attrs) {
        // With no attributes, hasBackground keeps its false default. The TypedArray is recycled
        // once the value is read.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusySpinner);
            hasBackground = a.getBoolean(R.styleable.BusySpinner_hasBackground, false);
            a.recycle();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.busy_spinner, this);
    }

    // Show the background ring only when requested
    private void updateBackground() {
        if (hasBackground) {
            background.setVisibility(VISIBLE);
        } else {
            background.setVisibility(GONE);
        }
    }

    // Spin the first two rings in opposite directions
    private void step1() {
        // Returns while the spin is already running or completion has begun, so repeated show or
        // setStep(1) calls never restart the rotation.
        if ((isConnecting) || (isDisappearing)) {
            return; // Already connecting
        }

        isConnecting = true;

        // Clears whatever each ring was running, including step 2's single spin, before the fresh
        // rotations start.
        cancelAnimation(partial1.getAnimation());
        cancelAnimation(partial2.getAnimation());
        cancelAnimation(partial3.getAnimation());
        cancelAnimation(partial4.getAnimation());
        cancelAnimation(partial5.getAnimation());

        // Each ring turns a full 360 degrees about its own center every 600 ms at constant speed
        // and repeats forever; ring two turns the opposite way.
        RotateAnimation animation1 = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        RotateAnimation animation2 = new RotateAnimation(0.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(600);
        animation2.setDuration(600);

        animation1.setInterpolator(new LinearInterpolator());
        animation2.setInterpolator(new LinearInterpolator());
        animation1.setRepeatCount(Animation.INFINITE);
        animation2.setRepeatCount(Animation.INFINITE);
        animation1.setRepeatMode(Animation.RESTART);
        animation2.setRepeatMode(Animation.RESTART);

        partial1.startAnimation(animation1);
        partial2.startAnimation(animation2);
    }

    // Fall back to only the first ring spinning
    private void step2() {
        if (isDisappearing) {
            return; // Already disappearing
        }

        // Clearing isConnecting lets a later step1 restart the two-ring spin.
        isConnecting = false;

        partial1.setVisibility(VISIBLE);
        partial2.setVisibility(VISIBLE);

        // Only two rings
        partial3.setVisibility(INVISIBLE);
        partial4.setVisibility(INVISIBLE);
        partial5.setVisibility(INVISIBLE);

        cancelAnimation(partial2.getAnimation());
        cancelAnimation(partial3.getAnimation());
        cancelAnimation(partial4.getAnimation());
        cancelAnimation(partial5.getAnimation());

        // Keep the first ring spinning
        if (partial1.getAnimation() == null) {
            RotateAnimation animation1 = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation1.setDuration(600);
            animation1.setInterpolator(new LinearInterpolator());
            animation1.setRepeatCount(Animation.INFINITE);
            animation1.setRepeatMode(Animation.RESTART);
            partial1.startAnimation(animation1);
        }
    }

    // Fade out the second ring, fade in the outer rings one after another, then hide
    private void step3() {
        if (isDisappearing) {
            return; // Already disappearing
        }

        // Set first, so any step call made during the completion sequence returns at once.
        isDisappearing = true;

        // Ring one's rotation is cancelled too, so every ring stops turning during completion.
        cancelAnimation(partial1.getAnimation());
        cancelAnimation(partial2.getAnimation());
        cancelAnimation(partial3.getAnimation());
        cancelAnimation(partial4.getAnimation());
        cancelAnimation(partial5.getAnimation());

        // Reset all
        partial1.setVisibility(VISIBLE); // Keep what was visible visible
        partial2.setVisibility(VISIBLE);
        partial3.setVisibility(VISIBLE);
        partial4.setVisibility(VISIBLE);
        partial5.setVisibility(VISIBLE);

        // Timeline: ring two fades out from 0 to 200 ms and stays hidden through fillAfter; ring
        // three fades in from 0 to 200 ms, ring four from 200 to 400 and ring five from 400 to
        // 600. Ring five's end calls finish, which waits another 600 ms before hide's 200 ms fade,
        // so the view goes GONE about 1400 ms after step3.
        AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation animation3 = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation animation4 = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation animation5 = new AlphaAnimation(0.0f, 1.0f);

        animation2.setDuration(200);
        animation2.setFillAfter(true);
        animation3.setDuration(200);
        animation4.setDuration(200);
        animation5.setDuration(200);

        animation4.setStartOffset(200);
        animation5.setStartOffset(400);

        animation5.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        partial2.startAnimation(animation2);
        partial3.startAnimation(animation3);
        partial4.startAnimation(animation4);
        partial5.startAnimation(animation5);
    }

    private void finish() {
        Runnable timed = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };
        // A Handler made with no arguments uses the calling thread's looper; here that is the UI
        // thread, because finish runs from an animation callback.
        new Handler().postDelayed(timed, 600); // Hide after a short delay
    }

    // Move the spinner to the given step; other values are ignored
    public void setStep(int step) {
        // Steps may be requested in any order; the flag checks in each step decide whether it
        // runs.
        switch (step) {
            case 3:
                step3(); // Complete and hide
                break;
            case 2:
                step2(); // Single ring spinning
                break;
            case 1:
                step1(); // Two rings spinning
                break;
            case 0:
            default:
                break;
        }
    }

    public void complete() {
        setStep(3);
    }
}
