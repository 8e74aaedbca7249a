/*
 * Draws a padlock from a shackle image and a body image inside an inner layout, and animates
 * between a locked and an unlocked look. After inflation the lock starts black at the closed
 * height. setLockedState resizes the inner layout's height toward the closed or open dimension
 * with a ResizeAnimation. Only when that animation ends does it swap both images to black (locked)
 * or red (unlocked) and tell the optional Observer. The inner layout, the images and the heights
 * are set only in onFinishInflate, so setLockedState must not be called before inflation finishes.
 */
package ca.dalvenia.teleporte.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

import ca.dalvenia.teleporte.R;

public class LockControl extends ConstraintLayout {
    private Observer observer = null;
    private ConstraintLayout lockLayout = null;
    private CroppedImageView shackle = null;
    private CroppedImageView body = null;
    /**
     * Pixel heights read from dimension resources in onFinishInflate; both stay 0 until then.
     */
    private int openHeight = 0;
    private int closedHeight = 0;

    public LockControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        initializeLockControl(context);
    }

    private void initializeLockControl(Context con) {
        LayoutInflater inflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lock_control, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        lockLayout = findViewById(R.id.lockControlLayout);
        shackle = findViewById(R.id.ivLockShackle);
        body = findViewById(R.id.ivLockBody);

        //set the initial state of the lock to black (and close it)
        shackle.setImageResource(R.drawable.ic_lock_shackle_black);
        body.setImageResource(R.drawable.ic_lock_body_black);

        closedHeight = (int)getResources().getDimension(R.dimen.lock_control_closed_height);
        openHeight = (int)getResources().getDimension(R.dimen.lock_control_open_height);
        // The height is set directly with no animation, so the control first appears already
        // closed.
        lockLayout.getLayoutParams().height = closedHeight;
    }

    public void setObserver(Observer obs)
    {
        this.observer = obs;
    }

    public void setLockedState(final boolean locked)
    {
        //resize the lock to open or close it
        int height = locked ? closedHeight : openHeight;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) lockLayout.getLayoutParams();
        // The width is passed as both start and end, so only the height changes. The start is the
        // current height, so asking for the state already shown animates in place but still
        // recolours and notifies.
        Animation a = new ResizeAnimation(lockLayout, layoutParams.width, layoutParams.width, layoutParams.height, height);
        // Overrides the 500 ms default set in the ResizeAnimation constructor.
        a.setDuration(250);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                //change the color
                if(locked) {
                    shackle.setImageResource(R.drawable.ic_lock_shackle_black);
                    body.setImageResource(R.drawable.ic_lock_body_black);
                }
                else {
                    shackle.setImageResource(R.drawable.ic_lock_shackle_red);
                    body.setImageResource(R.drawable.ic_lock_body_red);
                }

                // The observer is optional; without one the transition ends with only the
                // recolouring.
                if(observer != null) {
                    observer.finishedStateTransition(locked);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        lockLayout.startAnimation(a);
    }

    /**
     * Package-private callback, given the final state once the resize and the recolouring are
     * done.
     */
    interface Observer
    {
        void finishedStateTransition(boolean lockState);
    }

}
