/*
 * Scales its drawable through the image matrix each time the frame is set, so the image covers the
 * frame without being shrunk. With cropBottom it also centers the image horizontally and aligns it
 * to the bottom, cropping from the top.
 */
package ca.dalvenia.teleporte.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ca.dalvenia.teleporte.R;

/**
 * Image view that scales its drawable up to fill the frame
 * and can anchor it to the bottom, horizontally centered.
 */

public class CroppedImageView extends AppCompatImageView {
    /**
     * Set from the cropBottom XML attribute; when false, the scaled image stays anchored at the
     * top-left.
     */
    boolean cropBottom = false;

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CroppedImageView);
            cropBottom = a.getBoolean(R.styleable.CroppedImageView_cropBottom, false);
            a.recycle();
        }

        // MATRIX scale type makes the view draw with the matrix set in setFrame.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        float frameWidth = r - l;
        float frameHeight = b - t;

        // A drawable must already be set when the frame is laid out; otherwise getDrawable returns
        // null and this throws.
        float originalDrawableWidth = getDrawable().getIntrinsicWidth();
        float originalDrawableHeight = getDrawable().getIntrinsicHeight();

        float scaleFactor;
        // Scales up only when the frame is larger than the drawable in some dimension; the larger
        // ratio covers both dimensions. For a 1080x600 frame and a 540x400 drawable, the ratios
        // are 2.0 and 1.5, giving 2.0 and a 1080x800 image. A drawable already larger in both
        // dimensions keeps scale 1.
        if (frameWidth > originalDrawableWidth || frameHeight > originalDrawableHeight) {
            float widthScaleFactor = frameWidth / originalDrawableWidth;
            float heightScaleFactor = frameHeight / originalDrawableHeight;
            scaleFactor = Math.max(widthScaleFactor, heightScaleFactor);
        } else {
            scaleFactor = 1f;
        }

        float scaledDrawableWidth = originalDrawableWidth * scaleFactor;
        float scaledDrawableHeight = originalDrawableHeight * scaleFactor;
        Matrix matrix = getImageMatrix();
        matrix.setScale(scaleFactor, scaleFactor, 0f, 0f);
        if (cropBottom) {
            // For the example above, the shift is (1080-1080)/2 = 0 across and 600-800 = -200
            // down, so the top 200 px are cropped.
            matrix.postTranslate((frameWidth - scaledDrawableWidth) / 2F, frameHeight - scaledDrawableHeight);
        }
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }


}
