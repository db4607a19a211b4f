/*
 * Shows a title and, on a second line, a smaller subtitle, both rendered from one HTML string in
 * which the subtitle is wrapped in a font tag using the stored sub-text colour. Setting either the
 * title or the subtitle stores it and rebuilds the whole string through the two-argument setText,
 * so a colour given to setSubTextColor shows only after the next text change.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ColorUtil;

public class TwoLineTextView extends AppCompatTextView {
    private String mSubText;
    private String mText;
    private int mSubTextColor;


    public TwoLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Edit mode (the layout preview) skips init, so the gray sub-text colour is never resolved
        // there.
        if (!isInEditMode()) {
            init();
            setupUi();
        }
    }

    private void init() {
        mSubTextColor = ContextCompat.getColor(getContext(),R.color.gray);
        setAllCaps(false);
    }

    private void setupUi() {

    }

    private void updateText() {
        setText(mText, mSubText);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setGravity(int gravity) {
    }

    public void setSubText(String text) {
        mSubText = text;
        updateText();
    }

    public void setSubTextColor(int color){
        mSubTextColor=color;
    }

    /**
     * Must be html
     */
    public void setText(String text) {
        mText = text;
        updateText();
    }

    /**
     * The title goes into the HTML as given, then a line break, then the subtitle inside small and
     * font tags; a null subtitle is concatenated as the text null.
     */
    public void setText(String title, String subtitle) {
        setText(Html.fromHtml(title + "<br/><small><font color=" +
                ColorUtil.getHexColor(mSubTextColor) + ">" + subtitle + "</font></small>"));
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }
}
