package com.dravarix.android.ui.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;

import com.dravarix.android.R;

/**
 * This view displays a gauge with progress.
 */
public class GaugeProgressView
    extends View
{
    private Paint mTextPaint;

    private Paint mGaugePaint;
    private Path mGaugePath;
    private RectF mGaugeBounds;

    private Paint mProgressPaint;
    private Path mProgressPath;

    private Rect mTextBounds;

    private RectF mBounds;

    private boolean mAttached;

    private float mGaugeWidth;

    private boolean mShowText;

    private int mMax;
    private int mProgress;

    private boolean mBarMode;

    public GaugeProgressView(Context context)
    {
        super(context);
        init(context,null,3);
    }

    public GaugeProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context,attrs,3);
    }

    public GaugeProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context,attrs,defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mGaugePaint = new Paint();
        mGaugePaint.setStyle(Paint.Style.STROKE);
        mGaugePaint.setAntiAlias(true);

        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setAntiAlias(true);

        mBounds = new RectF();
        mGaugeBounds = new RectF();
        mTextBounds = new Rect();

        // Create paths that will draw arced paths.
        mGaugePath = new Path();
        mProgressPath = new Path();

        // Values are read by index into R.styleable.GaugeProgress. The indices must follow the
        // styleable's attribute order, or each read returns a different attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeProgress,defStyleAttr,R.style.AppTheme_GaugeProgress);
        setBarMode(a.getBoolean(0,true));
        // Must come before setProgressColor below. setProgress picks its own indicator colour,
        // which the styled colour then replaces.
        setProgress(a.getInt(6,0),a.getInt(5,100));
        setGaugeWidth(a.getDimensionPixelSize(4,UiUtil.dpToPixels(context,8)));
        setGaugeColor(a.getColor(1,UiUtil.getColorCompat(context,R.color.colorGrayDark)));
        setProgressColor(a.getColor(7,UiUtil.getColorCompat(context,R.color.colorWhite)));
        setShowText(a.getBoolean(2,true));
        setTextSize(a.getDimensionPixelSize(9,UiUtil.spToPixels(context,12)));
        setTextColor(a.getColor(8,UiUtil.getColorCompat(context,R.color.colorWhite)));
        a.recycle();
    }

    public void setBarMode(boolean barMode) {
        mBarMode = barMode;

        requestRedraw();
    }

    /**
     * Sets the progress completed.
     * @param progress The current progress value.
     * @param max The maximum progress value.
     */

    public void setProgress(int progress, int max)
    {
        // Zero progress paints the indicator with colour 0, which is fully transparent; any other
        // value uses primaryGreen. This overrides any earlier setProgressColor call.
        if (progress == 0) {
            setProgressColor(0);
        }else{
            setProgressColor(getContext().getResources().getColor(R.color.primaryGreen));

        }

        // A negative max becomes 0, and progress is clamped to [0, mMax]. For example, (150, 100)
        // stores 100/100 and (-5, 100) stores 0/100.
        mMax = Math.max(max,0);
        mProgress = Math.max(progress,0);
        // Restrict progress to the max
        mProgress = Math.min(mMax,mProgress);

        updateProgressPath();

        requestRedraw();
    }

    /**
     * Sets the size of the progress text.
     * @param size The new text size.
     */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);

        requestRedraw();
    }

    /**
     * Sets the size of the progress text. The SP parameter will be converted into pixels.
     * @param size The new text size.
     */
    public void setTextSizeSP(float size) {
        setTextSize(UiUtil.spToPixels(getContext(),size));
    }

    /**
     * Sets whether the progress text should be displayed.
     * @param show {@code true} to show.
     */
    public void setShowText(boolean show) {
        // No redraw is requested; the change shows on the next draw.
        mShowText = show;
    }

    /**
     * Sets the color to paint the progress text with.
     * @param color The new text color.
     */
    public void setTextColor(@ColorInt int color) {
        mTextPaint.setColor(color);
        requestRedraw();
    }

    /**
     * Sets the color to paint the progress text with.
     * @param resId The resource ID describing the new text color.
     */
    public void setTextColorRes(@ColorRes int resId) {
        setTextColor(UiUtil.getColorCompat(getContext(), resId));
    }

    /**
     * Sets the color to paint the progress gauge with.
     * @param color The new gauge color.
     */
    public void setGaugeColor(@ColorInt int color) {
        mGaugePaint.setColor(color);
        requestRedraw();
    }

    /**
     * Sets the color to paint the progress gauge with.
     * @param resId The resource ID describing the new gauge color.
     */
    public void setGaugeColorRes(@ColorRes int resId) {
        setGaugeColor(UiUtil.getColorCompat(getContext(), resId));
    }

    /**
     * Sets the color to paint the progress gauge indicator with.
     * @param color The new indicator color.
     */
    public void setProgressColor(@ColorInt int color) {
        mProgressPaint.setColor(color);
        requestRedraw();
    }

    /**
     * Sets the color to paint the progress gauge indicator with.
     * @param resId The resource ID describing the new indicator color.
     */
    public void setProgressColorRes(@ColorRes int resId) {
        setProgressColor(UiUtil.getColorCompat(getContext(), resId));
    }
    /**
     * Sets the width of the progress gauge.
     * @param width The new gauge width.
     */
    public void setGaugeWidth(float width)
    {
        // Negative widths become 0. The arc inset in onSizeChanged uses the width from the last
        // size change, so a new width alters the arc inset only after the next size change.
        mGaugeWidth = Math.max(width,0);
        mGaugePaint.setStrokeWidth(mGaugeWidth);
        mProgressPaint.setStrokeWidth(mGaugeWidth);
        requestRedraw();
    }

    /**
     * Sets the width of the progress gauge. The DP parameter will be converted into pixels.
     * @param widthDp The new gauge width.
     */
    public void setGaugeWidthDP(float widthDp)
    {
        widthDp = Math.max(widthDp,0);
        setGaugeWidth(UiUtil.dpToPixels(getContext(),widthDp));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // mAttached gates requestRedraw. Setters called before attachment only update state, which
        // shows on the first draw.
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    /**
     * Gets the ratio of the progress vs the stated max.
     * @return Float in the range of [0,1].
     */
    private float getProgressRatio()
    {
        // A max of 0 yields 0 instead of dividing by zero. For example, 3 of 4 gives 0.75.
        if (mMax > 0 && mProgress > 0)
        {
            return ((float)Math.min(mProgress,mMax))/mMax;
        }
        return 0;
    }

    private String getProgressPercentText()
    {
        // The percentage is truncated, not rounded: 2 of 3 shows 66%.
        return Integer.toString((int)(getProgressRatio()*100))+"%";
    }

    private String getProgressCountText()
    {
        return Integer.toString(mProgress)+"/"+Integer.toString(mMax);
    }

    /**
     * Depends on mGaugeBounds, which is set only in onSizeChanged. Before the first layout the arc
     * is built on empty bounds and is rebuilt there.
     */
    private void updateProgressPath()
    {
        mProgressPath.reset();
        // Angles run clockwise from 3 o'clock. The arc starts at 150° and a full gauge sweeps
        // 240°, ending at 30°, which leaves the bottom 120° open. A ratio of 0.5 sweeps 120°.
        mProgressPath.addArc(mGaugeBounds,150,240*getProgressRatio());
    }

    private void updateGaugePath()
    {
        mGaugePath.reset();
        mGaugePath.addArc(mGaugeBounds,150,240);
    }

    /**
     * Requests a redraw if attached to the window.
     */
    private void requestRedraw() {
        if (mAttached) {
            // postInvalidate lets setters be called from a non-UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bounds form a square of side min(w,h) inside the padding, centred along the longer
        // side. For w=200 and h=100 it moves to x=50.
        mBounds.set(getPaddingLeft(),getPaddingTop(),Math.min(w,h)-getPaddingRight(),Math.min(w,h)-getPaddingBottom());
        if (w > h)
        {
            mBounds.offsetTo(w/2f-h/2f,mBounds.top);
        }
        else if (h > w)
        {
            mBounds.offsetTo(mBounds.left,h/2f-w/2f);
        }

        mGaugeBounds.set(mBounds);
        // The inset is the full stroke width while the stroke straddles the path, so half a width
        // stays free. A width of 8 reaches 4 past the arc.
        mGaugeBounds.inset(mGaugeWidth,mGaugeWidth);

        updateGaugePath();
        updateProgressPath();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(mBarMode){
            String text;

            float yPos = 0;

            if (mShowText)
            {
                text = getProgressCountText();
                mTextPaint.getTextBounds(text,0,text.length(),mTextBounds);

                // The bounds are moved into view coordinates so that their bottom can position the
                // bar below the text.
                mTextBounds.offsetTo((int)mBounds.left,(int)mBounds.top-mTextBounds.centerY());

                canvas.drawText(text,getWidth()/2f,mTextBounds.centerY(),mTextPaint);
            }

            // The bar starts half a gauge width below the text, or below the top when text is
            // hidden, and is half a gauge width tall.
            yPos += (mShowText ? mTextBounds.bottom : 0)+(mGaugeWidth/2f);

            canvas.drawRect(getPaddingLeft(),yPos,getWidth()-getPaddingRight(),yPos+mGaugeWidth/2f,mGaugePaint);
            canvas.drawRect(getPaddingLeft(),yPos,getPaddingLeft()+(getWidth()-getPaddingLeft()-getPaddingRight())*getProgressRatio(),yPos+mGaugeWidth/2f,mProgressPaint);
        }else {

        // The gauge is drawn first so the progress indicator is painted over it.
            canvas.drawPath(mGaugePath, mGaugePaint);
            canvas.drawPath(mProgressPath, mProgressPaint);

            String text;

            if (mShowText) {
                text = getProgressPercentText();
                mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);

                // Subtracting the bounds' centre Y from the baseline centres the glyphs vertically
                // in the gauge.
                canvas.drawText(text, mGaugeBounds.centerX(), mGaugeBounds.centerY() - mTextBounds.centerY(), mTextPaint);
            }
        }
    }
}
