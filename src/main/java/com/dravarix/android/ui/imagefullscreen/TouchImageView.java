/*
 * Adds pinch zoom to an image view: every touch event goes to a ScaleGestureDetector, and each
 * scale step multiplies the view's current image matrix.
 */
package com.dravarix.android.ui.imagefullscreen;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view zoomed with a pinch. The image keeps its scale type until the first pinch, which
 * continues from the matrix that scale type gave.
 */
public class TouchImageView extends AppCompatImageView {

    private final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Copies the matrix currently in effect, so each step builds on the previous
                    // one. The detector's factor is the change since the last event, not since the
                    // gesture began.
                    Matrix matrix = new Matrix(getImageMatrix());
                    // Scaling about the focus point keeps the spot between the fingers fixed on
                    // screen.
                    matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    // In MATRIX mode the view draws with the matrix given here and no longer
                    // recomputes it from the old scale type.
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(matrix);
                    return true;
                }
            });

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScaleDetector.onTouchEvent(event);
    }
}
