/*
 * Renders a horizontal prayer-time widget into a bitmap sized from dp to pixels. The header strip
 * across the top shows the Hijri date and the location name, with the body colour painted below
 * it. The body below has one column per prayer, with the name above the vertical midpoint and the
 * time below it. A small triangle marks the next prayer. One TextPaint is shared by every step,
 * and each step resets the style, colour and size it needs, so the order header then body matters.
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
import android.text.TextUtils;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrayerTimeHorizontalWidgetPainter {

    public Bitmap getBitmap(Context context, int width, int height) {
        // Non-positive sizes yield null rather than a bitmap, so callers must handle a missing
        // image.
        if (width <= 0 || height <= 0) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height arrive in dp. At density 2, a 250x110 dp request becomes a 500x220 px
        // bitmap.
        int refWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
        int refHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        SharedPreferences prefs = Settings.getPrefs(context);
        final Typeface defTypeface = ViewUtil.getDefTypeface(context, "pthw_font_id", Preferences.strToInt(prefs, "font_family_id", -1));
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTypeface(defTypeface);
        Bitmap bitmap = Bitmap.createBitmap(context.getResources().getDisplayMetrics(),
                refWidthPx, refHeightPx,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The header reports the height of its top strip, and the body lays its columns out below
        // that line.
        float headerHeight = drawHeader(context, canvas, textPaint, refWidthPx, refHeightPx);
        drawBody(context, canvas, textPaint, refWidthPx, refHeightPx, headerHeight);
        return bitmap;
    }

    /**
     * Paints the body background from the strip's bottom edge to the bitmap bottom, then the
     * coloured strip, then the date and location text on top. It returns the strip height, which
     * is the text height plus 2*padding.
     */
    private float drawHeader(Context context, Canvas canvas, TextPaint textPaint, int width, int height) {
        final DateTime dateTime = DateTime.create(context);
        SharedPreferences prefs = Settings.getPrefs(context);
        final float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        float padding = 4 * density;
        float cornerRadius = 8 * density;
        float innerTopRadius = 2*cornerRadius;
        int textSize = Preferences.strToInt(prefs, "pthw_header_text_size", 12);
        float textSizePx = textSize * scaledDensity;
        int decentBlue = Color.parseColor("#4CAF50");
        int primaryColor = prefs.getInt("pthw_header_color", decentBlue);
        int textColor = prefs.getInt("pthw_header_text_color", Color.WHITE);
        int percent = Preferences.strToInt(prefs, "pthw_background_alpha", 100);
        // Maps a 0-100 percentage to an 8-bit alpha with integer division, so 100 gives 255 and 50
        // gives 127.
        int alpha = percent * 255 / 100;
        int baseColor = ColorUtils.setAlphaComponent(primaryColor, alpha);
        boolean rightToLeft = context.getResources().getBoolean(R.bool.right_to_left);
        textPaint.setTextSize(textSizePx);
        // When the language resource string is contained in "ar", the day is placed before the
        // month. A non-zero date_format preference replaces both choices with a numeric
        // year/month/day pattern.
        final String date = "ar".contains(context.getString(R.string.language)) ? " EEE, dd MMM" : " EEE, MMM dd";
        String format = Settings.getPrefs(context).getInt("date_format", 0) == 0 ?
                date : "EEE yyyy/MM/dd";
        final String headerText = DateUtil.hijriFormat(
                context, dateTime,
                format);
        Rect rect = new Rect();
        textPaint.getTextBounds(headerText, 0, headerText.length(), rect);
        // The layout is exactly as wide as the measured text plus padding on each side, so it can
        // be right-aligned against the strip edge further down.
        final StaticLayout mainText = StaticLayout
                .Builder
                .obtain(headerText, 0, headerText.length(), textPaint, (int) (rect.width() + 2*padding))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        // The body background reuses the header's alpha. It is drawn first so that the strip
        // painted later covers its top edge.
        int backgroundColor = prefs.getInt("pthw_body_color", Color.WHITE);
        backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, alpha);
        textPaint.setColor(backgroundColor);
        float bodyHeight = mainText.getHeight() + 2 * padding;
        Path path = new Path();
        RectF rectF = new RectF(0, bodyHeight, width, height);
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the two
        // bottom corners of the body are rounded.
        float[] radii = new float[]{0, 0, 0, 0, innerTopRadius, innerTopRadius, innerTopRadius, innerTopRadius};
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(path, textPaint);

        String location = getLocationName(context);
        // The location is measured at the header text size set above. It is limited to one line
        // and ellipsized at the end beyond half the widget width.
        textPaint.getTextBounds(location, 0, location.length(), rect);
        StaticLayout locationLayout = StaticLayout.Builder
                .obtain(location, 0, location.length(), textPaint, (int) (rect.width() + padding))
                .setEllipsizedWidth(width / 2)
                .setMaxLines(1)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build();

        textPaint.setColor(baseColor);
        path = new Path();
        rectF = new RectF(0, 0, width, mainText.getHeight() + 2*padding);
        // This is the mirror of the body radii: only the strip's top corners are rounded.
        radii = new float[]{innerTopRadius, innerTopRadius, innerTopRadius, innerTopRadius, 0, 0, 0, 0};
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(path, textPaint);

        textPaint.setColor(textColor);
        // Under right-to-left the date sits at the left and the location at the right. Otherwise
        // the location leads on the left.
        StaticLayout layout1 = rightToLeft ? mainText : locationLayout; // the first layout text that appears on the canvas
        StaticLayout layout2 = rightToLeft ? locationLayout : mainText;
        canvas.save();
        canvas.translate(innerTopRadius, padding);
        layout1.draw(canvas);
        canvas.restore();

        canvas.save();
        // Right-aligns the second layout so that it ends innerTopRadius from the right edge,
        // matching the left inset used for the first.
        canvas.translate( width - (layout2.getWidth() + innerTopRadius), padding);
        layout2.draw(canvas);
        canvas.restore();
        return bodyHeight;
    }

    /**
     * Lays the prayers out as equal-width columns across the body, starting at top. It draws each
     * name and time, and the marker for the next prayer. It returns the y of the bottom of the
     * last time text drawn, or 0 when no column is drawn.
     */
    private float drawBody(Context context, Canvas canvas, TextPaint textPaint, int width, int height, float top) {
        float padding, cornerRadius, lineThickness,
                textPadding, lineHeight, margin;

        final float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        final Calendar calendar = DateTime.create(context);
        final String jumuah = context.getString(R.string.jumuah);
        // On Fridays the dhuhr slot (index 2) is labelled with the jumuah string instead.
        final boolean friday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        final int[] prayerNameIds = {
                R.string.fajr, R.string.sunrise, R.string.dhuhr, R.string.asr, R.string.maghrib, R.string.ishaa
        };
        SharedPreferences prefs = Settings.getPrefs(context);
        int tSize = Preferences.strToInt(prefs, "pthw_body_text_size", 12);
        final float textSize = tSize * scaledDensity;
        int color = prefs.getInt("pthw_body_color", Color.BLACK);
        int textColor = prefs.getInt("pthw_body_text_color", Color.BLACK);
        final boolean sunrise = prefs.getBoolean("pthw_show_sunrise_time", false);

        int percent = Preferences.strToInt(prefs, "pthw_background_alpha", 100);
        int alpha = percent * 255 / 100;
        int baseColor = ColorUtils.setAlphaComponent(color, alpha);

        boolean use24Hours = Settings.use24Hour(context);
        DateFormat df;
        Locale numberLocale = Settings.getTimeNumberLocale(context);
        if (use24Hours) {
            df = new SimpleDateFormat("HH:mm", numberLocale);
        } else {
            String format = "hh:mm ";
            if (prefs.getBoolean("pthw_show_am_pm", true))
                format = "hh:mm a";
            df = new SimpleDateFormat(format, numberLocale);
        }

        // The loop indexes prayerNameIds and reversedIndex with positions from this array, so it
        // expects the six times in fajr, sunrise, dhuhr, asr, maghrib, ishaa order.
        Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(context);
        final int currentIndex = PrayerTimeHelper.getNextPrayerIndex(prayerTimes);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(tSize);
        textPaint.setColor(baseColor);

        padding = 2*density;
        cornerRadius = 4*density;

        textPaint.setColor(textColor);
        // Despite its name, lineHeight is the column width. Splitting 500 px into 5 columns when
        // sunrise is hidden gives 100 px each, or about 83 px with six columns.
        lineHeight = width / (sunrise ? 6f : 5f);
        textPadding = 1*density;
        margin = 8*density;
        lineThickness = 0f;

        textPaint.setStrokeWidth(lineThickness);
        textPaint.setColor(textColor);
        // Under right-to-left the prayers are visited from ishaa back to fajr, so fajr ends in the
        // rightmost column.
        int[] reversedIndex = {5, 4, 3, 2, 1, 0};
        // index counts only the columns actually drawn, so skipping sunrise does not leave an
        // empty gap.
        int index = 0;
        final boolean rightToLeft = context.getResources().getBoolean(R.bool.right_to_left);
        // Despite its name, linePointY is the height of the body area, and half of it is the row
        // where names end and times begin.
        float linePointY = height - top;
        float textBottom = 0f;
        for (int i = 0; i < prayerTimes.length; i++) {
            int j = rightToLeft ? reversedIndex[i] : i;
            if (j == 1 && !sunrise)
                continue;
            textPaint.setStyle(Paint.Style.FILL);
            String time = df.format(prayerTimes[j]);
            String name;
            if (friday && j == 2)
                name = jumuah;
            else
                name = context.getString(prayerNameIds[j]);
            textPaint.setTextSize(textSize);
            StaticLayout textLayout = StaticLayout.Builder
                    .obtain(name, 0, name.length(), textPaint, (int) lineHeight)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth((int) lineHeight)
                    .setMaxLines(1)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .build();
            float xTranslate = lineHeight * index;
            // Bold stays set while the time layout below is built and drawn, so both the name and
            // the time of the next prayer appear bold.
            textPaint.setFakeBoldText(j == currentIndex);
            canvas.save();
            // Lifting the name by its own height puts its bottom on the midpoint line, and the
            // time starts on that same line.
            canvas.translate(xTranslate, top + linePointY * 0.5f - textLayout.getHeight());
            textLayout.draw(canvas);
            canvas.restore();

            textPaint.setTextSize(textSize);
            textLayout = StaticLayout.Builder.obtain(time, 0, time.length(), textPaint, (int) lineHeight)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .build();
            canvas.save();
            canvas.translate( xTranslate, top + linePointY * 0.5f);
            textLayout.draw(canvas);
            canvas.restore();
            textBottom = top + linePointY * 0.5f + textLayout.getHeight();
            if (j == currentIndex) {
                RectF rectF = new RectF(margin, top, lineHeight - margin, 5 * density + top);
                float centerX = xTranslate + lineHeight * 0.5f;
                textPaint.setStrokeWidth(textPadding);

                // small triangle under the next prayer time
                Path arrow = new Path();
                arrow.moveTo(centerX, textBottom);
                // The triangle points up with its tip at the bottom of the time text. At density 2
                // it is 12 px tall (padding 4 plus cornerRadius 8) and 16 px wide.
                float y = textBottom + padding + cornerRadius;
                arrow.lineTo(centerX - cornerRadius, y);
                arrow.lineTo(centerX + cornerRadius, y);
                arrow.close();
                canvas.drawPath(arrow, textPaint);
            }
            index++;
        }
        return textBottom;
    }

    /**
     * Returns the saved city name, or failing that the coordinates formatted to at most two
     * decimals in the time-number locale. The default values give "21.39/39.86". Spaces on both
     * sides keep the text off the neighbouring edges.
     */
    private String getLocationName(Context context) {
        SharedPreferences prefs = Settings.getPrefs(context);
        double latitude = Preferences.strToDouble(prefs, "latitude", 21.3891),
                longitude = Preferences.strToDouble(prefs, "longitude", 39.8579);
        String locationName = prefs.getString("city_name", "");
        if (TextUtils.isEmpty(locationName)) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Settings.getTimeNumberLocale(context));
            NumberFormat numberFormat = new DecimalFormat(".##", symbols);
            locationName = numberFormat.format(latitude) + "/" + numberFormat.format(longitude);
        }
        return " " + locationName + " ";
    }
}
