/*
 * Saturation-value square for one hue: a horizontal gradient between white and the hue color,
 * overlaid by a vertical black-to-transparent gradient, with a ring marking the selected point.
 * Inside an 8 dp margin, x maps to saturation 0..1 from left to right and y to value 1..0 from top
 * to bottom; posFromColor and getColor convert between the two. The hsv array is shared scratch
 * state: getColor keeps the hue already in hsv[0] and overwrites the rest, while each colorToHSV
 * call replaces all three. setColor, setHue and setSelectedColor only change fields, so callers
 * follow them with updateUi to rebuild the hue gradient and redraw.
 */
package com.selrelio.hijricalendar.NewColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPaletteView extends View {
    private LinearGradient mBlackGradient;
    private float mDensity;
    private float mMargin;
    private OnValueChangeListener mOnValueChangeListener;
    private LinearGradient mWhiteGradient;
    private float mX;
    private float mY;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * hsv[0] carries the current hue between calls; getColor reads it.
     */
    private float[] hsv = new float[3];
    private boolean mIsReady = false;
    private RectF mRect = new RectF();
    private int mColor = Color.RED;
    /**
     * The full-saturation, full-value color of the current hue, used for the right end of the main
     * gradient.
     */
    private int mHueColor = Color.RED;

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
        // 8 dp inset around the square; all position math subtracts it from both sides.
        mMargin = mDensity * 8.0F;

        hsv[0] = 0.0F;
        hsv[1] = 0.0F;
        hsv[2] = 0.0F;
    }

    private void initMainGradient(int mHueColor) {
        // Runs from the hue at the right edge to white at the left, so saturation rises to the
        // right.
        mWhiteGradient = new LinearGradient(getWidth(), 0.0F, 0.0F, 0.0F,
                new int[]{mHueColor, Color.WHITE}, new float[]{0, 1}, Shader.TileMode.CLAMP);
    }

    private void initPaletteGradient() {
        // Black at the bottom fading to transparent at the top, which lowers value downward.
        mBlackGradient = new LinearGradient(0.0F, getHeight(), 0.0F, 0.0F,
                new int[]{Color.BLACK, Color.TRANSPARENT}, new float[]{0, 1}, Shader.TileMode.CLAMP);
    }

    /**
     * With a 216 px view and 8 px margin (200 px usable), saturation 0.5 gives x = 108 and value
     * 0.25 gives y = 216 - (8 + 50) = 158. colorToHSV also replaces the hue in hsv[0] with this
     * color's hue.
     */
    private void posFromColor(int color) {
        float density = getResources().getDisplayMetrics().density;
        Color.colorToHSV(color, hsv);

        float availableHeight = getHeight() - 2.0F * mMargin;
        float oneColorQuarter = availableHeight / 100.0F;
        float oneSaturationQuarter = (getWidth() - 2.0F * mMargin) / 100.0F;

        float x = hsv[1] * 100.0F;
        float y = hsv[2] * 100.0F;

        mY = getHeight() - (mMargin + y * oneColorQuarter);
        mX = mMargin + x * oneSaturationQuarter;
    }

    public int getColor() {
        return getColor(mX, mY);
    }

    /**
     * Inverse of posFromColor using the hue already in hsv[0]: x = 108, y = 158 from the example
     * there give saturation 0.5 and value 0.25.
     */
    public int getColor(float x, float y) {
        float oneColorQuarter = (getHeight() - 2.0F * mMargin) / 100.0F;
        float oneSaturationQuarter = (getWidth() - 2.0F * mMargin) / 100.0F;
        hsv[1] = ((x - mMargin) / oneSaturationQuarter) / 100.0F;
        hsv[2] = (100.0F - ((y - mMargin) / oneColorQuarter)) / 100.0F;

        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsReady) {
            return;
        }

        // draw color selected
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setShader(mWhiteGradient);
        canvas.drawRect(mMargin, mMargin, getWidth() - mMargin, getHeight() - mMargin, mPaint);

        // draw color palette like white and back gradient
        mPaint.setShader(mBlackGradient);
        canvas.drawRect(mMargin, mMargin, getWidth() - mMargin, getHeight() - mMargin, mPaint);
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(mMargin, mMargin, getWidth() - mMargin, getHeight() - mMargin, mPaint);

        // The marker is a white ring of radius 5 dp with a 2 dp stroke around a black ring 2 dp
        // smaller.
        float border = mDensity * 2.0F;
        float radius = mDensity * 5.0F;

        mPaint.setStrokeWidth(border);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mX, mY, radius, mPaint);

        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(1.5F * mDensity);
        canvas.drawCircle(mX, mY, radius - border, mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed || mIsReady) {
            return;
        }

        mRect.set(left, top, right, bottom);
        initPaletteGradient();
        initMainGradient(mHueColor);

        // The marker is placed from mColor before mIsReady is set; onDraw does nothing until then.
        setMarkPositionByColor(mColor);
        mIsReady = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and MOVE are handled and consumed; other actions go to View's default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
        } else {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        mX = x;
        mY = y;
        // The color and callback use the raw touch point; only the marker position below is
        // clamped to the square.
        mColor = getColor(x, y);
        if (null != mOnValueChangeListener) {
            mOnValueChangeListener.onValueChanged(mColor);
        }

        float density = getResources().getDisplayMetrics().density;
        float left = mMargin;
        float right = getWidth() - mMargin;
        float top = mMargin;
        float bottom = getHeight() - mMargin;

        // we have to recalculate y and x value to live within drawing area
        mX = x < left ? left : x;
        mX = mX > right ? right : mX;

        mY = y < top ? top : y;
        mY = mY > bottom ? bottom : mY;

        invalidate();

        return true;
    }

    /**
     * Computes the pure hue color and the marker position but builds no gradient and does not
     * redraw; updateUi does that.
     */
    public void setColor(int color) {
        // get hue color
        Color.colorToHSV(color, hsv);
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        mHueColor = Color.HSVToColor(hsv);

        // get position of the color
        posFromColor(color);
        mColor = color;
    }

    /**
     * hue is in degrees as HSV expects; getColor then recomputes the selected color at the current
     * marker with the new hue.
     */
    public void setHue(int hue) {
        hsv[0] = hue;
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        int color = Color.HSVToColor(hsv);

        mHueColor = color;
        mColor = getColor();
    }

    /**
     * Moves only the marker; the hue gradient stays as built.
     */
    public void setMarkPositionByColor(int color) {
        posFromColor(color);
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Like setColor but leaves the marker where it is.
     */
    public void setSelectedColor(int color) {
        Color.colorToHSV(color, hsv);
        hsv[1] = 1.0F;
        hsv[2] = 1.0F;
        mHueColor = Color.HSVToColor(hsv);
        mColor = color;
    }

    /**
     * Rebuilds the hue gradient from mHueColor so changes from setColor, setHue or
     * setSelectedColor become visible; needCallback also reports mColor.
     */
    public void updateUi(boolean needCallback) {
        initMainGradient(mHueColor);
        invalidate();

        if (needCallback && null != mOnValueChangeListener) {
            mOnValueChangeListener.onValueChanged(mColor);
        }
    }

    public interface OnValueChangeListener {
        void onValueChanged(int color);
    }
}
