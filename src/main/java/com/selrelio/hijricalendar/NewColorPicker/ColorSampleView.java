/*
 * Draws a color sample by filling the whole view with the current color and framing it with a
 * white outer and black inner outline. A checkerboard background is built once after the first
 * layout, so translucent colors let the squares show through. setColor stores the color and
 * redraws.
 */
package com.selrelio.hijricalendar.NewColorPicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Отображение цвета
 */
public class ColorSampleView extends View {

    private Paint           mPaint          = new Paint();
    private int             mColor          = 0xffff0000;
    private float           mDensity;

    /**
     * Был ли уже создан шахматный фон этого View.
     */
    private boolean         mIsReady        = false;

    public ColorSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void drawChess(Canvas canvas) {
        // Squares are 5 dp wide, so at density 2 the step is 10 px. Each row starts with the color
        // opposite to the previous row's start, which gives the checker pattern. x and y are
        // truncated to int after each step, so at density 1.5 the squares start at 0, 7 and 14 and
        // overlap by half a pixel.
        float step = 5 * mDensity;

        int prevStartColor = Color.WHITE;
        int startColor;

        int x = 0;
        int y = 0;

        startColor = prevStartColor;

        while (y < getHeight()) {
            mPaint.setColor(startColor);
            canvas.drawRect(x, y, x + step, y + step, mPaint);

            x = (int) (x + step);
            startColor = (startColor == Color.WHITE) ? Color.LTGRAY : Color.WHITE;

            if (x >= getWidth()) {
                x = 0;
                y = (int) (y + step);
                prevStartColor = (prevStartColor == Color.WHITE) ? Color.LTGRAY : Color.WHITE;
                startColor = prevStartColor;
            }
        }
    }

    private void init() {
        mDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // The 3 px stroke is centered on the view edge, so only a thin white band stays visible.
        // The black rectangle inset by 3 px begins where that white band ends.
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

        mPaint.setColor(Color.BLACK);
        canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // mIsReady limits the bitmap to the first layout that reports a change. Later resizes
        // stretch that same bitmap to the new bounds.
        if (changed && !mIsReady) {

            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(bitmap);
            drawChess(temp);

            // Шахматный фон делает видимой прозрачность цвета
            BitmapDrawable chessBg = new BitmapDrawable(getResources(), bitmap);
            setBackground(chessBg);

            mIsReady = true;
        }
    }

    /**
     * Задает текущий цвет отображения
     *
     * @param color Цвет
     */
    public void setColor(int color) {
        mColor = color;
        invalidate();
    }
}
