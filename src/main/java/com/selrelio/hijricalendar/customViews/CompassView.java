/*
 * Shows a compass as an image bitmap rendered by CompassDrawer from the current qibla angle, theme
 * flag and qibla visibility. The bitmap is first built when the view gets a size. After that, each
 * setter that changes one of these settings renders a new bitmap at the current size.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selrelio.hijricalendar.graphics.CompassDrawer;

public class CompassView extends AppCompatImageView {
    private double mQiblaAngle;
    private Bitmap mKaabaBitmap;

    private boolean mIsLightTheme = true;
    /**
     * Stays false until onSizeChanged, so setters called before sizing only store their values.
     */
    private boolean mIsReady = false;
    private boolean mShowQibla = true;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * Builds a new drawer for each render, passing it every current setting.
     */
    private void updateCompassBitmap(int width, int height) {
        CompassDrawer compassDrawer = new CompassDrawer(this, width, height);
        compassDrawer.setQiblaAngle(mQiblaAngle);
        compassDrawer.setIsLightTheme(mIsLightTheme);
        compassDrawer.setShowQibla(mShowQibla);
        setImageBitmap(compassDrawer.getBitmap());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCompassBitmap(w, h);
        // Set after the first render so later setters can re-render at getWidth() by getHeight().
        mIsReady = true;
    }

    public void setKaabaBitmap(Bitmap kaabaBitmap) {
        this.mKaabaBitmap = kaabaBitmap;
    }

    public void setLightTheme(boolean isLightTheme) {
        this.mIsLightTheme = isLightTheme;
        if (mIsReady) {
            updateCompassBitmap(getWidth(), getHeight());
        }
    }

    public void setQiblaAngle(double qiblaAngle) {
        this.mQiblaAngle = qiblaAngle;
        if (mIsReady) {
            updateCompassBitmap(getWidth(), getHeight());
        }
    }

    public void setShowQibla(boolean showQibla) {
        this.mShowQibla = showQibla;
        if (mIsReady) {
            updateCompassBitmap(getWidth(), getHeight());
        }
    }
}
