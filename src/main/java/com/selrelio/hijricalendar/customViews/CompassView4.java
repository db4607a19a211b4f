/*
 * Draws a compass dial on a canvas that turns by -azimuth. On it sit the N, E, S and W letters,
 * tick marks every 3 degrees with labels every 30, and optionally a qibla arrow with a Kaaba icon
 * turned by the bearing. A grey level dot is drawn first, unrotated, offset by value1 and value2
 * and clamped to a small square around the centre. Labels, letters and the icon are
 * counter-rotated so they stay upright on screen. The setters only store values, so changes show
 * on the next redraw the caller triggers.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selrelio.hijricalendar.R;

public class CompassView4 extends View {
    private float degreeTextSize;
    private float density;
    private Bitmap mKaabaBitmap;
    private Bitmap mQiblaArrow;
    private Paint mPaint;
    private float mBearing;
    private float mValue1;

    private float mValue2;
    private float scaledDensity;
    private int mTextColor = -1;
    private float padding = 20.0f;
    private boolean mShowQibla = true;
    private final Rect bound = new Rect();
    private float mAzimuth = 0f;
    private String northChar = "N";
    private String eastChar = "E";
    private String southChar = "S";
    private String westChar = "W";

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Tints before rasterising. Returns null when the resource gives no drawable.
     */
    public static Bitmap getBitmapFromVectorDrawableWithTint(Context context, int drawableId, int tint) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }

        DrawableCompat.setTint(drawable, tint);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public CompassView4(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Makes sure draw() runs for this view.
        setWillNotDraw(false);
        initDirectionsChars(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // Resolves the theme's colorOnSurface for the letters and ticks. Passing true follows
        // attribute references to the final colour.
        theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true);
        this.mTextColor = typedValue.data;
        this.mPaint = new Paint(1);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        this.scaledDensity = displayMetrics.scaledDensity;
        this.degreeTextSize = this.scaledDensity * 12.0f;
        // 25 density units. It is both the Kaaba icon's side and the arrow's height, which the
        // qibla layout relies on.
        int drawableSize = (int) (this.density * 25.0f);
        mKaabaBitmap = Bitmap.createScaledBitmap(getBitmapFromVectorDrawable(getContext(), R.drawable.ic_kaaba_icon), drawableSize, drawableSize, true);
        // The arrow is 12 density units wider than it is tall.
        mQiblaArrow = Bitmap.createScaledBitmap(getBitmapFromVectorDrawableWithTint(getContext(), R.drawable.ic_baseline_navigation_24, Color.parseColor("#e88d08")), (int)(density * 12) + drawableSize, drawableSize, true);
        // Zero padding leaves tick lengths set only by the short and long paddings.
        this.padding = this.density * 0.0f;
    }

    private void initDirectionsChars(Context context) {
        northChar = context.getString(R.string.north_char);
        eastChar = context.getString(R.string.east_char);
        southChar = context.getString(R.string.south_char);
        westChar = context.getString(R.string.west_char);
    }

    // Clamps value into [low, high]
    private float rangeOf(float low, float high, float value) {
        // With low 10 and high 20, the value 25 gives 20 and the value 5 gives 10.
        return value < low ? low : Math.min(value, high);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float mWidth = (float) getWidth();
        float mHeight = (float) getHeight();
        float centerX = mWidth * 0.5f;
        float centerY = mHeight * 0.5f;

        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setColor(Color.parseColor("#a2a2a2"));
        // The most the dot may move from centre on each axis. A height of 600 at density 2 gives
        // 48 px. The centre cross uses the same limits.
        float halfTravel = 0.04f * mHeight * this.density;
        float paddingVal1 = centerX + this.mValue1;
        float paddingVal2 = centerY + this.mValue2;
        float leftLimit = centerX - halfTravel;
        float rightLimit = centerX + halfTravel;
        float rangeLeftRight = rangeOf(leftLimit, rightLimit, paddingVal1);
        float topLimit = centerY - halfTravel;
        float bottomLimit = centerY + halfTravel;
        float rangeTopBottom = rangeOf(topLimit, bottomLimit, paddingVal2);
        float radius = 10.0f * this.density;
        // Drawn before the rotation, so the dot does not turn with the dial.
        canvas.drawCircle(rangeLeftRight, rangeTopBottom, radius, this.mPaint);

        // Everything after this line turns with the dial.
        canvas.rotate(-mAzimuth, centerX, centerY);

        // Direction chars
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);
        mPaint.setStrokeWidth(density * 1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(20 * scaledDensity);
        mPaint.getTextBounds(northChar, 0, 1, bound);
        float mXOffset2;
        // Half of descent plus ascent, which is negative, puts the E and W baselines so the
        // letters sit centred on centreY. The int cast truncates the sum before halving.
        float mYOffset3 = ((int) (mPaint.descent() + mPaint.ascent()) * 0.5f);
        float mXOffset3 = (bound.width() * 0.5f);

        // Keeps the text colour while N is drawn in red.
        int p = mPaint.getColor();
        mPaint.setColor(Color.RED);
        canvas.save();
        // With centreY at half the height, N's baseline lies two letter heights plus 43 density
        // units below the top.
        canvas.translate((float) (centerX - mXOffset3), (float) (centerY + (bound.height()) - (mHeight * 0.5f) + density * 16 + density * 27 + bound.height()));
        // Turning by +azimuth cancels the dial rotation so the letter stays upright.
        canvas.rotate(mAzimuth, (float) bound.centerX(), (float) bound.centerY());
        canvas.drawText(northChar, 0, 0, mPaint);
        canvas.restore();

        mPaint.setColor(p);
        mPaint.getTextBounds(eastChar, 0, 1, bound);
        mXOffset3 = (bound.width() * 0.5f);
        canvas.save();
        // E sits inward from the right edge by 43 density units plus its width taken two and a
        // half times.
        canvas.translate((float) (centerX + (mHeight * 0.5f) - (bound.width() + density * 27 + mXOffset3 + density * 16) - bound.width()), centerY - mYOffset3);
        canvas.rotate(mAzimuth, (float) bound.centerX(), (float) bound.centerY());
        canvas.drawText(eastChar, 0, 0, mPaint);
        canvas.restore();

        mPaint.getTextBounds(southChar, 0, 1, bound);
        mXOffset3 = mHeight * 0.5f;
        mXOffset2 = (bound.width() * 0.5f);
        canvas.save();
        // S's baseline lies one letter height plus 43 density units above the bottom.
        canvas.translate((float) (centerX - mXOffset2), (float) (centerY + mXOffset3) - ((bound.height()) + density * 16 + density * 27));
        canvas.rotate(mAzimuth, (float) bound.centerX(), (float) bound.centerY());
        canvas.drawText(southChar, 0, 0, mPaint);
        canvas.restore();

        mPaint.getTextBounds(westChar, 0, 1, bound);
        float mXOffset1 = bound.width();
        canvas.save();
        // W sits inward from the left edge by its width plus 43 density units.
        canvas.translate((float) ((centerX - (mHeight * 0.5f) + mXOffset1) + density * 27 + density * 16), centerY - mYOffset3);
        canvas.rotate(mAzimuth, (float) bound.centerX(), (float) bound.centerY());
        canvas.drawText(westChar, 0, 0, mPaint);
        canvas.restore();

        // Center cross, then the degree ticks and texts
        mPaint.setStrokeWidth(density * 2);
        canvas.drawLine(centerX, topLimit, centerX, bottomLimit, mPaint);
        canvas.drawLine(leftLimit, centerY, rightLimit, centerY, mPaint);

        float shortLinePadding = density * 10;
        float longLinePadding = density * 18;
        mPaint.setTextSize(degreeTextSize);
        mPaint.setStrokeWidth(1f);
        // Inner end of each tick, measured from the top: text size plus 35 density units.
        float yLinePosition = mPaint.getTextSize() + density * 35;
        float linePadding = 0f;
        String degreeValue;

        // 120 steps each turn the canvas 3 degrees, 360 in all. The loop therefore ends back in
        // the dial's frame, which the qibla rotation below relies on.
        for (int degree = 0; degree < 360; degree += 3) {
            // The outer end sits at padding plus text size. Labelled ticks run 25 density units
            // and the others 17.
            if (degree % 30 == 0) {
                degreeValue = "" + degree;
                linePadding = shortLinePadding + padding;
            } else if (degree % 3 == 0) {
                linePadding = longLinePadding + padding;
                degreeValue = null;
            } else {
                degreeValue = null;
            }
            int screenDegrees = degree;
            boolean isText = degreeValue != null;
            String text = degreeValue;
            Paint paint = mPaint;
            if (isText) {
                // Centres the label on centreX with its baseline at degreeTextSize from the top.
                paint.getTextBounds(text, 0, text.length(), bound);
                float centralX = (centerX - bound.centerX());
                paint.setColor(screenDegrees == 0 ? Color.RED : mTextColor);
                paint.setStyle(Paint.Style.FILL);
                mPaint.setFakeBoldText(true);
                canvas.save();
                canvas.translate(centralX, degreeTextSize);
                // Cancels both the dial turn and the loop's turn. At 90 degrees the canvas sits at
                // 90 minus azimuth and the label turns by azimuth minus 90, a net of 0.
                canvas.rotate(mAzimuth - (float) degree, (float) bound.centerX(), (float) bound.centerY());
                canvas.drawText(text, 0, 0, mPaint);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setStrokeWidth((float) (isText ? 2.5f : 1.5f) * density);
            // Red marks the 0 tick and its label.
            paint.setColor(screenDegrees == 0 ? Color.RED : mTextColor);
            canvas.drawLine(centerX, yLinePosition, centerX, linePadding + mPaint.getTextSize(), mPaint);
            canvas.rotate(3f, centerX, centerY);
        }

        // Draw the qibla angle
        if (mShowQibla) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Turns from the dial's north by the bearing, so the arrow points to the qibla on the
            // dial.
            canvas.rotate(mBearing, centerX, centerY);
            float qiblaArrowXOffset = centerX - (mQiblaArrow.getWidth() * 0.5f);
            // The arrow spans 0.37 of the height minus 50 density units down to minus 25. The
            // Kaaba icon fills the 25 units just below it.
            float qiblaArrowYOffset = (mHeight * 0.37f) - mQiblaArrow.getHeight() - mKaabaBitmap.getHeight();
            canvas.drawBitmap(mQiblaArrow, qiblaArrowXOffset, qiblaArrowYOffset, mPaint);
            if (mKaabaBitmap != null) {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.save();
                canvas.translate(centerX - (mKaabaBitmap.getWidth() * 0.5f), (mHeight * 0.37f) - mQiblaArrow.getHeight());
                // Turning by azimuth minus bearing cancels both earlier rotations so the icon is
                // upright. Java's % keeps the sign of its left operand.
                canvas.rotate((mAzimuth - mBearing) % 360, mKaabaBitmap.getWidth() * 0.5f, mKaabaBitmap.getHeight() * 0.5f);
                canvas.drawBitmap(mKaabaBitmap, 0f, 0f, mPaint);
                canvas.restore();
            }
        }

    }

    public void setAzimuth(float azimuth) {
        this.mAzimuth = azimuth;
    }

    public void setQiblaAngle(float qiblaAngle) {
        this.mBearing = qiblaAngle;
    }

    public void setShowQibla(boolean showQibla) {
        this.mShowQibla = showQibla;
    }

    public void setValue1(float value1) {
        // Ten pixels per unit: 3 moves the dot 30 px right before clamping.
        this.mValue1 = value1 * 10.0f;
    }

    public void setValue2(float value2) {
        // The negated scale moves the dot up for positive values.
        this.mValue2 = value2 * -10.0f;
    }

}
