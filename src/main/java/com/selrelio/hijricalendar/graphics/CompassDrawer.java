/*
 * Renders a compass dial into a new offscreen bitmap of fixed size. The dial has cardinal letters,
 * a crosshair, ticks every five degrees with degree labels, red and blue markers at north and
 * south, and, when enabled, a two-tone qibla pointer with a Kaaba icon at the center. Lengths are
 * scaled by the display density read from the view in the constructor, and text by the scaled
 * density. The setters change the theme, bearing and qibla visibility, which take effect on the
 * next getBitmap call.
 */
package com.selrelio.hijricalendar.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class CompassDrawer {

    private final Paint mPaint;
    private final float density;
    private final float scaledDensity;
    private final int mW;
    private final int mH;
    private boolean isDark = true;
    private Bitmap mKaabaBitmap;
    /**
     * Top offset of the ticks and labels; the constructor sets it to zero.
     */
    private float padding = 20f;
    /**
     * Degrees clockwise, since Canvas.rotate turns positive angles clockwise on screen.
     */
    private double mBearing;
    private boolean mShowQibla = true;

    public CompassDrawer(View view, int width, int height) {
        mW = width;
        mH = height;
        Resources resources = view.getResources();
        density = resources.getDisplayMetrics().density;
        scaledDensity = resources.getDisplayMetrics().scaledDensity;
        // The icon is 25 dp square, for example 50 px at density 2.
        int kaabaIconSize = (int) (25 * density);
        Bitmap originalKaabaBitmap = ViewUtil.getBitmapFromVectorDrawable(view.getContext(), R.drawable.ic_kaaba_icon);
        mKaabaBitmap = Bitmap.createScaledBitmap(originalKaabaBitmap, kaabaIconSize, kaabaIconSize, true);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(18f * scaledDensity);
        padding = 0 * density;
    }

    private void draw(Canvas canvas) {
        int angle;
        float len = 0;

        float cx = mW * 0.5f;
        float cy = mH * 0.5f;

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float len90 = 15 * density;
        float len45 = 15 * density;
        float len15 = 10 * density;
        float len5 = 7 * density;
        float len10 = 20 * density;
        Rect bounds = new Rect();

        //draw directions
        float dirTextSize = 18 * scaledDensity;
        mPaint.setTextSize(dirTextSize);

        mPaint.getTextBounds("N", 0, 1, bounds);
        // Half of descent plus ascent, truncated before halving, which is negative because ascent
        // is negative. With ascent -34 and descent 9 it is -12.5, so each baseline drops 12.5 px
        // and the letter is centered vertically on its target point.
        float s1 = (int) (mPaint.descent() + mPaint.ascent()) * 0.5f;
        canvas.drawText("N", cx - bounds.width() * 0.5f, mH * 0.25f - s1, mPaint);
        mPaint.getTextBounds("E", 0, 1, bounds);
        canvas.drawText("E", mW - mW * 0.25f - bounds.width() * 0.5f, cy - s1, mPaint);
        mPaint.getTextBounds("S", 0, 1, bounds);
        canvas.drawText("S", cx - bounds.width() * 0.5f, mH - mH * 0.25f - s1, mPaint);
        mPaint.getTextBounds("W", 0, 1, bounds);
        canvas.drawText("W", mW * 0.25f - bounds.width() * 0.5f, cy - s1, mPaint);
        // Each crosshair line spans the middle third of the dial.
        canvas.drawLine(cx, mH / 3f, cx, mH - mH / 3f, mPaint);
        canvas.drawLine(mW / 3f, cy, mW - mW / 3f, cy, mPaint);
        // degree labels and the north/south marker triangle
        float textSize = 12 * scaledDensity;
        // Labels sit just below the longest ticks. The marker triangle's tip adds 20 raw pixels,
        // while its base uses density-scaled values.
        float textY = textSize + len90;
        Path npath = new Path();
        npath.moveTo(cx, textY + padding + 20);
        npath.lineTo(cx - 15 * density, 25 * density + (len10 + len90) + padding);
        npath.lineTo(cx + 15 * density, 25 * density + (len10 + len90) + padding);
        npath.close();
        mPaint.setTextSize(textSize);
        mPaint.setStrokeWidth(1);
        String s = null;
        // Each pass draws at the top center and then turns the canvas 5 degrees about the center.
        // The 72 passes add up to 360, so the canvas is back to upright before the qibla pointer
        // is drawn.
        for (angle = 0; angle < 360; angle = angle + 5) {

            // Checked from the coarsest step down, so 90 and 45 get the long ticks, 30 gets len15
            // with a label, and 35 gets len5 with no label.
            if ((angle % 90) == 0) {
                s = "" + angle;
                len = len90 + padding;
            }
            else if ((angle % 45) == 0) {
                s = "" + angle;
                len = len45 + padding;
            }
            else if ((angle % 15) == 0) {
                s = "" + angle;
                len = len15 + padding;
            }
            else if ((angle % 5) == 0) {
                len = len5 + padding;
                s = null;
            }

            // The same north triangle path is drawn red at 0 and blue at 180, where the canvas has
            // turned half way round.
            if (angle == 0) {
                mPaint.setColor(Color.parseColor("#ff3535"));
                canvas.drawPath(npath, mPaint);
                mPaint.setColor(Color.WHITE);
            }
            else if (angle == 180) {
                mPaint.setColor(Color.parseColor("#0081f4"));
                canvas.drawPath(npath, mPaint);
                mPaint.setColor(Color.WHITE);
            }
            if (s != null) {
                mPaint.setStrokeWidth(1 * density);
                mPaint.getTextBounds(s, 0, s.length(), bounds);
                mPaint.setColor(Color.WHITE);
                canvas.drawText(s, cx - bounds.width() * 0.5f, textY + padding, mPaint);
            }
            mPaint.setStrokeWidth(2 * density);
            // Each tick runs down from the top offset to the length chosen above.
            canvas.drawLine(cx, padding, cx, len, mPaint);
            canvas.rotate(5, cx, cy);
        }
        if (mShowQibla) {
            // Both halves share the tip at y = len90 and the point cy + r2, so they meet along the
            // vertical axis. r2 sets the half-width and r3 how far the tail reaches below the
            // center.
            float r1 = 25 * density;
            float r2 = 20 * density;
            float r3 = 40 * density;
            RectF rect = new RectF();
            rect.set(cx - r1, cy - r1, cx + r1, cy + r1);
            Path pathG = new Path();
            pathG.moveTo(cx, len90);
            pathG.lineTo(cx - r2, cy + r3);
            pathG.lineTo(cx, cy + r2);
            pathG.close();
            Path pathW = new Path();
            pathW.moveTo(cx, len90);
            pathW.lineTo(cx + r2, cy + r3);
            pathW.lineTo(cx, cy + r2);
            pathW.close();
            int colorG = Color.parseColor("#ffd37c");
            int colorW = Color.parseColor("#ffb82a");
            //rotate towards the qibla
            canvas.rotate((float) mBearing, cx, cy);
            //draw the qibla pointer halves
            mPaint.setColor(colorW);
            canvas.drawPath(pathW, mPaint);
            mPaint.setColor(colorG);
            canvas.drawPath(pathG, mPaint);

            if (mKaabaBitmap != null) {
                // These are top-left coordinates that center the icon on the dial. The canvas is
                // still rotated by the bearing, so the icon turns with the pointer.
                float kaabaCenterX = cx - mKaabaBitmap.getWidth() * 0.5f;
                float kaabaCenterY = cy - mKaabaBitmap.getHeight() * 0.5f;
                mPaint.setColor(isDark ? Color.WHITE : Color.BLACK);
                //draw kaaba bitmap
                canvas.drawBitmap(mKaabaBitmap, kaabaCenterX, kaabaCenterY, mPaint);
            }
        }

    }

    /**
     * Allocates a new ARGB_8888 bitmap on each call, 4 bytes per pixel, so 400 by 400 takes
     * 640,000 bytes.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Only selects the paint color set just before the Kaaba icon is drawn.
     */
    public void setIsLightTheme(boolean lightTheme) {
        isDark = !lightTheme;
    }

    public void setQiblaAngle(double angle) {
        mBearing = angle;
    }

    public void setShowQibla(boolean show) {
        mShowQibla = show;
    }
}
