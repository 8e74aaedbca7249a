/*
 * Animates a view's width and height linearly between the given start and end sizes. On each frame
 * it rewrites the view's layout params and requests a new layout. The view's layout params must be
 * ConstraintLayout.LayoutParams, or the cast in applyTransformation fails.
 */
package ca.dalvenia.teleporte.controls;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ResizeAnimation extends Animation
{
    private float toHeight;
    private float fromHeight;
    private float toWidth;
    private float fromWidth;
    private View view;

    public ResizeAnimation(View v, float fromWidth, float toWidth, float fromHeight, float toHeight) {
        this.toHeight = toHeight;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.fromWidth = fromWidth;
        this.view = v;
        // Default length; callers such as LockControl can shorten it with setDuration.
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear interpolation: from 100 to 200 at interpolatedTime 0.5 gives 150. The int casts
        // below truncate, so 150.7 becomes 150.
        float height =
                (toHeight - fromHeight) * interpolatedTime + fromHeight;
        float width =
                (toWidth - fromWidth) * interpolatedTime + fromWidth;
        ViewGroup.LayoutParams p = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        p.height = (int) height;
        p.width = (int) width;
        view.requestLayout();
    }
}
