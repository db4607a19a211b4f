/*
 * Renders a vertical prayer-time widget into a bitmap: a rounded header holding the Hijri and
 * Gregorian dates, above a body with one row per prayer. getBitmap calls drawHeader twice. The
 * first call, with drawBorder false, only measures and draws nothing, which gives the body its
 * start line. The second call paints the header after the body, so the header covers where the two
 * overlap. All steps share one TextPaint, so each sets the size, colour and style it relies on.
 */
package com.selrelio.hijricalendar.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PrayerTimeWidgetPainter {

    public Bitmap getBitmap(Context context, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel sizes are kept as floats here and truncated only when the bitmap is created.
        float refWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        float refHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        SharedPreferences prefs = Settings.getPrefs(context);
        final Typeface defTypeface = ViewUtil.getDefTypeface(context, "ptw_font_family", Preferences.strToInt(prefs, "font_family_id", -1));
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(defTypeface);
        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                (int) refWidthPx, (int) refHeightPx,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // measure the header first, draw the body, then draw the header on top
        float headerHeight = drawHeader(context, canvas, textPaint, refWidthPx,  false);

        drawBody(context, canvas, textPaint, refWidthPx, refHeightPx, headerHeight);

        drawHeader(context, canvas, textPaint, refWidthPx,  true);
        return bitmap;
    }

    /**
     * Fills a bottom-rounded body background starting 2*padding above top. It then splits the
     * space from top to bottom into equal rows and draws a prayer name and time in each. The row
     * of the next prayer gets a filled, bordered rounded highlight.
     */
    private void drawBody(Context context, Canvas canvas, TextPaint textPaint, float width, float bottom, float top) {
        final float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        final Calendar calendar = DateTime.create(context);
        final String jumuah = context.getString(R.string.jumuah);
        final boolean friday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        final int[] prayerNameIds = {
                R.string.fajr, R.string.sunrise, R.string.dhuhr, R.string.asr, R.string.maghrib, R.string.ishaa
        };
        SharedPreferences prefs = Settings.getPrefs(context);
        int tSize = Preferences.strToInt(prefs, "ptw_body_text_size", 12);
        final float textSize = tSize * scaledDensity;
        int color = prefs.getInt("ptw_body_color", Color.WHITE);
        int textColor = prefs.getInt("ptw_body_text_color", Color.BLACK);
        int nextPrayerColor = prefs.getInt("ptw_next_prayer_color", Color.parseColor("#4CAF50"));
        int nextPrayerBorderColor = prefs.getInt("ptw_next_prayer_border_color", Color.TRANSPARENT);
        int nextPrayerTextColor = prefs.getInt("ptw_next_prayer_text_color", Color.WHITE);
        int percent = Preferences.strToInt(prefs, "ptw_background_alpha", 100);
        int alpha = percent * 255 / 100;
        int baseColor = ColorUtils.setAlphaComponent(color, alpha);
        boolean use24Hour = Settings.use24Hour(context);
        boolean showSunrise = prefs.getBoolean("ptw_show_sunrise_time", true);
        DateFormat df;
        Locale numberLocale = Settings.getTimeNumberLocale(context);
        if (use24Hour) {
            df = new SimpleDateFormat("HH:mm", numberLocale);
        } else {
            String format = "hh:mm";
            if (prefs.getBoolean("ptw_show_am_pm", true))
                format = "hh:mm a";
            df = new SimpleDateFormat(format, numberLocale);
        }
        Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(context);
        final int currentIndex = PrayerTimeHelper.getNextPrayerIndex(prayerTimes);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setColor(baseColor);

        final float padding = 2*density;
        final float cornerRadius = 4*density;
        final float body_cornerRadius = 16*density;
        Path path = new Path();
        // The background begins 4*density above top. That is exactly the bottom of the header
        // strip (text height + 8*density against text height + 12*density - 4*density), so the two
        // shapes meet without a gap.
        RectF rectF = new RectF(0, top - padding*2, width, bottom);
        float[] radii = new float[]{0, 0, 0, 0, body_cornerRadius, body_cornerRadius, body_cornerRadius, body_cornerRadius};
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(path, textPaint);

        Rect rect = new Rect();
        textPaint.getTextBounds(jumuah, 0, jumuah.length(), rect);

        // Each row's height is the body height divided by the visible row count, minus padding.
        // With a 600 px body, 6 rows and density 2, that gives 96 px.
        float lineHeight = (bottom - top) / (showSunrise ? 6f : 5f) - padding;
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(0f);
        for (int i = 0; i < prayerTimes.length; i++) {
            if (i == 1 && !showSunrise)
                continue; // skip sunrise
            String text1, text2;
            String time = df.format(prayerTimes[i]);
            String name;
            if (friday && i == 2)
                name = jumuah;
            else
                name = context.getString(prayerNameIds[i]);
            // Under right-to-left the time is placed on the left and the name on the right.
            final boolean rightToLeft = context.getResources().getBoolean(R.bool.right_to_left);
            if (rightToLeft) {
                text1 = time;
                text2 = name;
            }
            else {
                text1 = name;
                text2 = time;
            }
            final Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
            // When sunrise is hidden, later prayers move up one row so no empty row is left.
            int lineIndex = !showSunrise && i > 1 ? i - 1 : i;
            float linePointY = top + lineIndex * lineHeight;
            textPaint.setStyle(Paint.Style.STROKE);
            // The row box is inset by padding on every side. It is used only for the next-prayer
            // highlight.
            rectF = new RectF(padding, linePointY + padding, width - padding, linePointY + lineHeight - padding);
            if (currentIndex == i) {
                textPaint.setFakeBoldText(true);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(nextPrayerColor);
                textPaint.setStrokeWidth(0f);
                // The fill is drawn before the border stroke so that the border stays visible on
                // top. Afterwards the paint is switched to the next-prayer text colour.
                canvas.drawRoundRect(rectF, 3*density, 3*density, textPaint);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(nextPrayerBorderColor);
                textPaint.setStrokeWidth(density * 1.2f);
                canvas.drawRoundRect(rectF, 3*density, 3*density, textPaint);
                textPaint.setColor(nextPrayerTextColor);
                textPaint.setStrokeWidth(0f);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                textPaint.setFakeBoldText(false);
                textPaint.setColor(textColor);
            }
            // The layout is the measured text width plus 4*padding, and the centred text inside it
            // is vertically centred in the row.
            textPaint.getTextBounds(text1, 0, text1.length(), rect);
            StaticLayout textLayout = StaticLayout.Builder
                    .obtain(text1, 0, text1.length(), textPaint, (int) (rect.width() + 4*padding))
                    .setAlignment(alignment)
                    .build();
            canvas.save();
            canvas.translate(cornerRadius , linePointY + lineHeight*0.5f - textLayout.getHeight() * 0.5f);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textLayout.draw(canvas);
            canvas.restore();
            canvas.save();

            textPaint.getTextBounds(text2, 0, text2.length(), rect);
            textLayout = StaticLayout
                    .Builder
                    .obtain(text2, 0, text2.length(), textPaint, (int) (rect.width() + 4*padding))
                    .setAlignment(alignment)
                    .build();
            // The layout starts rect.width() + 12*density from the right edge. Centring inside its
            // width + 8*density leaves the time ending 8*density from the right edge.
            canvas.translate(width - (rect.width() + 2*padding*3), linePointY + lineHeight*0.5f - textLayout.getHeight() * 0.5f);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Builds a two-line centred layout with the Hijri date over the Gregorian date. When
     * drawBorder is set it paints a strip with rounded top corners and the text over it. When
     * drawBorder is false it draws nothing. Either way it returns 3*padding plus the text height.
     */
    private float drawHeader(Context context, Canvas canvas, TextPaint textPaint, float width, boolean drawBorder) {
        final DateTime dateTime = DateTime.create(context);

        SharedPreferences prefs = Settings.getPrefs(context);
        final float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        float padding = 4 * density;
        float margin = 8 * density;
        float cornerRadius = 16 * density;
        int textSize = Preferences.strToInt(prefs, "ptw_header_text_size", 12);
        float textSizePx = textSize * scaledDensity;
        int decentBlue = Color.parseColor("#4CAF50");
        int primaryColor = prefs.getInt("ptw_header_color", decentBlue);
        int textColor = prefs.getInt("ptw_header_text_color", Color.WHITE);
        int percent = Preferences.strToInt(prefs, "ptw_background_alpha", 100);
        int alpha = percent * 255 / 100;
        int baseColor = ColorUtils.setAlphaComponent(primaryColor, alpha);

        textPaint.setTextSize(textSizePx);
        // When the language resource string is contained in "ar", the day precedes the month. A
        // non-zero date_format preference switches to a numeric pattern.
        final String date = "ar".contains(context.getString(R.string.language)) ? " EEE, dd MMM, yyyy" : " EEE, MMM dd, yyyy";
        String format = Settings.getPrefs(context).getInt("date_format", 0) == 0 ?
                date : "EEE yyyy/MM/dd";
        final String headerText = DateUtil.hijriFormat(
                context, dateTime,
                format)
                + "\n" + DateUtil.gregorianDateFormat(context, dateTime, TimeZone.getDefault());
        final StaticLayout mainText = StaticLayout
                .Builder
                .obtain(headerText, 0, headerText.length(), textPaint, (int) width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        textPaint.setColor(baseColor);
        if (drawBorder) {

            // The strip is the text height plus margin, that is 4*density above and below the
            // text, since the text is shifted down by padding.
            RectF rectF = new RectF(0, 0, width, mainText.getHeight() + margin);
            Path path = new Path();
            float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            path.addRoundRect(rectF, radii, Path.Direction.CW);
            canvas.drawPath(path, textPaint);
            textPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }

        textPaint.setColor(textColor);
        textPaint.setFakeBoldText(true);
        canvas.save();
        canvas.translate(0, padding);

        if (drawBorder)
            mainText.draw(canvas);
        // Fake bold is switched off again so that later users of the shared paint start unbolded.
        textPaint.setFakeBoldText(false);
        canvas.restore();
        return 2*padding + mainText.getHeight() + padding;
    }
}
