/*
 * Horizontal alpha picker: a gradient from the opaque base color at the left to fully transparent
 * at the right, drawn over a checkerboard, with a marker at the current alpha. Nothing is drawn
 * until the first changed layout, which renders the checkerboard into a background bitmap, places
 * the marker and builds the gradient. Touches map x to alpha and report it through
 * OnValueChangedListener; setAlpha and setColor store values before layout and apply them once
 * ready.
 */
package com.selrelio.hijricalendar.NewColorPicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AlphaSliderView extends View {
    private OnValueChangedListener mOnValueChangedListener;

    private Paint mPaint;

    /**
     * Set once at the first changed layout; width-dependent work in setAlpha and setColor waits
     * for it.
     */
    private boolean mIsReady = false;
    private LinearGradient mGradient;
    private float mDensity;

    private int mColor = Color.RED;
    private int mAlpha = 255;
    /**
     * Marker x in pixels; 0 is alpha 255, the full width is alpha 0.
     */
    private float mX;

    public AlphaSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void drawChess(Canvas canvas) {
        int x = 0;
        int y = 0;
        // Cells are 5 dp square.
        float cellSize = 5 * mDensity;

        boolean evenCell = true;
        boolean evenRow = true;

        while (y < getHeight()) {
            // draw one little rect
            mPaint.setColor(evenCell ? Color.WHITE : Color.LTGRAY);
            canvas.drawRect(x, y, x + cellSize, y + cellSize, mPaint);

            // go to next cell
            x += cellSize;
            evenCell = !evenCell;

            // on a new row, start with the color opposite to the previous row's first cell
            if (x >= getWidth()) {
                x = 0;
                y += cellSize;
                evenRow = !evenRow;
                evenCell = evenRow;
            }
        }
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Opaque is at the left: alpha 255 gives 0, alpha 0 gives the full width, and on a 200 px view
     * alpha 51 gives 160.
     */
    private void setCurrentValuePos() {
        float position = mAlpha * 100f / 255f;
        mX = getWidth() - position * getWidth() / 100f;
    }

    public int getColorAlpha() {
        return mAlpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsReady) {
            return;
        }

        mPaint.setShader(mGradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        // draw a line indicating selected alpha
        float margin = 0;
        mPaint.setShader(null);
        mPaint.setColor(Color.BLACK);

        // A marker at the right edge is pulled left by its own 3 dp width so it stays inside the
        // view.
        if (mX >= getWidth()) {
            mX = getWidth();
            margin = mX - 3 * mDensity;
        } else {
            margin = mX;
        }

        canvas.drawRect(margin, 0, margin + 3 * mDensity, getHeight(), mPaint);

        // Same rectangle redrawn as a 1 dp white outline; the style is restored to FILL because
        // the next onDraw fills the gradient with this same Paint.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(1.0F * mDensity);
        canvas.drawRect(margin, 0, margin + 3 * mDensity, getHeight(), mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout that reports a change does the setup; later layouts keep the
        // bitmap made for the first size.
        if (!changed || mIsReady) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawChess(new Canvas(bitmap));

        setBackground(new BitmapDrawable(getResources(), bitmap));

        // mIsReady must be true before setColor, or the gradient would not be built.
        mIsReady = true;
        setCurrentValuePos();
        setColor(mColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is clamped to 0..width before conversion, so alpha stays within 0..255.
        mX = event.getX();
        mX = mX >= 0 ? mX : 0;
        mX = mX <= getWidth() ? mX : getWidth();
        setColorAlpha(mX);
        invalidate();
        if (null != mOnValueChangedListener) {
            mOnValueChangedListener.onValueChanged(mAlpha);
        }

        // DOWN and MOVE return true so the view keeps receiving the gesture; other actions fall
        // through to View's handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (null != mOnValueChangedListener) {
                mOnValueChangedListener.onValueChanged(mAlpha);
            }

            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (null != mOnValueChangedListener) {
                mOnValueChangedListener.onValueChanged(mAlpha);
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Takes an int, so it overloads View.setAlpha(float) and leaves the view's own opacity alone.
     * Before layout the value is only stored.
     */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        if (mIsReady) {
            setCurrentValuePos();
            invalidate();
        }
    }

    public void setColor(int color) {
        mColor = color;

        if (mIsReady) {
            // The alpha channel is dropped so the left end of the gradient is fully opaque.
            color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
            mGradient = new LinearGradient(0, 0, getWidth(), 0, new int[]{color, Color.TRANSPARENT}, new float[]{0, 1}, Shader.TileMode.CLAMP);
            invalidate();
        }
    }

    /**
     * Inverse of setCurrentValuePos: on a 200 px view, x = 50 gives 255 - 63.75, truncated to 191.
     */
    public void setColorAlpha(float position) {
        mAlpha = (int) (255 - position * 100f / getWidth() * 255f / 100f);
    }

    public void setOnValueChangedListener(OnValueChangedListener l) {
        mOnValueChangedListener = l;
    }

    public interface OnValueChangedListener {
        void onValueChanged(int alpha);
    }
}
