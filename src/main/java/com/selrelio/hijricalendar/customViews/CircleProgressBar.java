/*
 * Draws a square, round progress control that can also act as a button. The control is a dark full
 * disc with a coloured wedge on top, sized by value over max and swept clockwise from twelve
 * o'clock. In style 0 a dark ring is painted over it. A centre disc follows, coloured by the last
 * touch action, and the text is centred on it. onMeasure keeps the view square, and onLayout
 * builds the oval and gradient that onDraw reads, so drawing relies on a first layout. Touches
 * store their action, redraw the control, and click when the finger lifts inside the bounds.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleProgressBar extends View {
    private int mButtonColor;
    private int mButtonPressedColor;
    /**
     * Set on the first changed layout so the oval and gradient are built once.
     */
    private boolean mIsReady;
    private int mMaxValue;
    private int mMinValue;
    /**
     * Last MotionEvent action, read by onDraw: 0 (down) or 2 (move) selects the pressed colour.
     */
    private int mMotionEventAction;
    private Paint mPaint;
    private int mPieColor;
    /**
     * Style 0 adds the shadow ring and shrinks the centre disc.
     */
    private int mStyle;
    private RectF mOvalRect;
    private RadialGradient mShadowGradient;
    private Rect mBoundRect;
    private int mEmptyColor;
    private String mText;
    private boolean mIsReverse;
    private int mValue;

    public int getMaxValue() {
        return this.mMaxValue;
    }

    public int getMinValue() {
        return this.mMinValue;
    }

    public int getValue() {
        return this.mValue;
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts as ACTION_UP (1) so the first draw shows the unpressed colour.
        this.mMotionEventAction = 1;
        this.mBoundRect = new Rect();
        this.mMaxValue = 100;
        this.mMinValue = 0;
        this.mValue = 0;
        this.mIsReverse = false;
        this.mText = "";
        this.mEmptyColor = Color.parseColor("#222222");
        this.mStyle = 0;
        init();
    }

    private void init() {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.mPaint = new Paint(1);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPieColor = Color.parseColor("#d45500");
        this.mButtonPressedColor = Color.parseColor("#3d3d3d");
        this.mButtonColor = Color.parseColor("#5d5d5d");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float sweep;
        int mValue = this.mValue;
        int mButtonColor;
        // The smaller side sets the radii of the shadow and centre circles.
        int width = Math.min(getWidth(), getHeight());
        this.mPaint.setStyle(Paint.Style.FILL);
        float gradientRadiusFactor = 0.45f;
        // Value 25 with max 100 gives 90 degrees. Max must be non-zero, because float division by
        // zero yields infinity or NaN.
        sweep = ((float) mValue) * 360.0f / ((float) this.mMaxValue);
        if (this.mIsReverse) {
            // Reversing fills the complement: 25 of 100 becomes a 270-degree wedge.
            sweep = 360.0f - sweep;
        }
        // Arc angle 0 points at three o'clock, so turning the canvas -90 degrees starts the wedge
        // at twelve o'clock.
        canvas.rotate(-90.0f, ((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f);
        this.mPaint.setColor(this.mEmptyColor);
        // The full empty-colour disc is drawn first, then the wedge is painted over its share.
        canvas.drawArc(this.mOvalRect, 0.0f, 360.0f, true, this.mPaint);
        this.mPaint.setColor(this.mPieColor);
        canvas.drawArc(this.mOvalRect, 0.0f, sweep, true, this.mPaint);
        if (this.mStyle == 0) {
            this.mPaint.setShader(this.mShadowGradient);
            canvas.drawCircle(((float) getWidth()) * 0.5f, ((float) getHeight()) * 0.5f, ((float) width) * 0.5f, this.mPaint);
            // Clears the shader so the later fills use plain colours.
            this.mPaint.setShader(null);
            // The centre disc shrinks from 0.45 to 0.43 of the side so part of the shadow ring
            // shows around it.
            gradientRadiusFactor = 0.43f;
        }
        int motionAction = this.mMotionEventAction;
        if (!(motionAction == 0 || motionAction == 2)) {
            mButtonColor = this.mButtonColor;
        } else {
            mButtonColor = this.mButtonPressedColor;
        }

        this.mPaint.setColor(mButtonColor);
        canvas.drawCircle(((float) getWidth()) * 0.5f, ((float) getHeight()) * 0.5f, ((float) width) * gradientRadiusFactor, this.mPaint);
        this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.mPaint.setColor(-1);
        // The text is 25 units scaled by display density.
        this.mPaint.setTextSize(25.0f * getResources().getDisplayMetrics().density);
        this.mPaint.getTextBounds(this.mText, 0, this.mText.length(), this.mBoundRect);
        // Undoes the -90 rotation so the text is drawn upright.
        canvas.rotate(90.0f, ((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f);
        // Subtracting the centre of the text bounds centres the glyph box itself. exactCenterY is
        // negative because glyphs sit above the baseline, so the baseline moves down.
        canvas.drawText(this.mText, (((float) getWidth()) * 0.5f) - this.mBoundRect.exactCenterX(), (((float) getHeight()) * 0.5f) - this.mBoundRect.exactCenterY(), this.mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Later layouts with a new size reuse the first rect and gradient.
        if (changed && !this.mIsReady) {
            int width = Math.min(getWidth(), getHeight());
            // Transparent, black, transparent at stops 0, 0.9 and 1 gives a dark ring. For a 200
            // px side the radius is 90 px and the ring peaks about 81 px from the centre.
            this.mShadowGradient = new RadialGradient(((float) width) * 0.5f, ((float) width) * 0.5f, ((float) width) * 0.45f, new int[]{0, Color.BLACK, 0}, new float[]{0.0f, 0.9f, 1.0f}, Shader.TileMode.CLAMP);
            this.mIsReady = true;
            // A 4-density-unit inset keeps the pie's edge inside the view.
            float offset = getResources().getDisplayMetrics().density * 4.0f;
            this.mOvalRect = new RectF(offset, offset, ((float) getWidth()) - offset, ((float) getHeight()) - offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller spec size whatever the mode: 300 by 500 measures as 300 by 300.
        int minimumSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(minimumSize, minimumSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view that is not clickable records no pressed state.
        if (!isClickable()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        this.mMotionEventAction = action;
        if (action == 0) {
            invalidate();
            return true;
        } else if (action == 1) {
            invalidate();
            float x = event.getX();
            float y = event.getY();
            // Lifting outside the bounds only redraws the button unpressed and does not click.
            if (x >= 0.0f && x < ((float) getWidth()) && y >= 0.0f && y < ((float) getHeight())) {
                performClick();
            }
            return true;
        } else if (action != 2) {
            return super.onTouchEvent(event);
        } else {
            invalidate();
            return true;
        }
    }

    /**
     * Takes effect on the next redraw, as does every setter here without invalidate().
     */
    public void setButtonColor(int buttonColor) {
        this.mButtonColor = buttonColor;
    }

    public void setButtonPressedColor(int buttonPressedColor) {
        this.mButtonPressedColor = buttonPressedColor;
    }

    public void setEmptyProgressColor(int emptyProgressColor) {
        this.mEmptyColor = emptyProgressColor;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.mMaxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.mMinValue = minValue;
    }

    public void setOnProgressFinishedListener(OnProgressFinishedListener listener) {
    }

    public void setProgressColor(int progressColor) {
        this.mPieColor = progressColor;
        invalidate();
    }

    public void setReverseProgress(boolean isReverse) {
        this.mIsReverse = isReverse;
    }

    public void setStyle(int newStyle) {
        this.mStyle = newStyle;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setValue(int newValue) {
        this.mValue = newValue;
        invalidate();
    }

    public interface OnProgressFinishedListener {

    }
}
