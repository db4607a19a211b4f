package com.selrelio.hijricalendar.NewColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Вертикальный ползунок с палитрой для выбора основного цвета.
 * <br> Интерфейс обратного вызова передает выбранный тон (hue)
 *
 */
public class HueSliderView extends View {

  // Для отображения цвета в палитре
  private Paint           mPaint          = new Paint();

  // Текущий цвет
  private int             mCurrentColor;

  private float           mY;
  private float           mDensity;
  private float[]         hsv             = new float[3];

  /**
   * Был ли маркер уже выставлен по текущему цвету после первой разметки.
   */
  private boolean         mIsReady        = false;

  private OnValueChangedListener    mOnValueChangedListener;

  public HueSliderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private int getHue(float y) {
    // Maps the height onto 0..359 degrees. For example, with a height of 720 and y of 180, the hue
    // is 90.
    float hue = y / (getHeight() / 360f);
    return (int) hue;
  }

  private void init() {
    mDensity = getResources().getDisplayMetrics().density;
    hsv[0] = 0f;
    hsv[1] = 1f;
    hsv[2] = 1f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Draws 360 bands, each height/360 tall, with band i at hue i and full saturation and value.
    float step = getHeight() / (360f);
    float y = 0;

    for (int i = 0; i < 360; i++) {
      y = i;
      hsv[0] = y;

      // Получить цвет по цветовой модели HSV
      int color = Color.HSVToColor(hsv);

      mPaint.setColor(color);
      canvas.drawRect(0, y * step, getWidth(), y * step + step, mPaint);
    }

    //Установка цвета для картинки-марки
    mPaint.setColor(Color.BLACK);
    //Рисование картинки-марки
    canvas.drawRect(0, mY, getWidth(), mY + (float) (3.0f * mDensity), mPaint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Before the first layout getHeight() is 0, so setColor would put the marker at 0. The color
    // stored by setSelectedColor is applied here once a real height exists.
    if (changed && !mIsReady) {
      setColor(mCurrentColor);

      mIsReady = true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float y = event.getY();
    mY = y;

    // Keeps the marker inside the view: above the top it sits at 0, and below the bottom it is
    // pulled up by its own 3dp height.
    if (y < 0) {
      mY = 0;
    }

    if (mY > getHeight()) {
      mY = getHeight() - 3 * mDensity;
    }

    int h = Math.max(0, Math.min(359, getHue(y)));

    invalidate();

    if (mOnValueChangedListener != null) {
      mOnValueChangedListener.onValueChanged(h);
    }

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (mOnValueChangedListener != null) {
        mOnValueChangedListener.onValueChanged(h);
      }
      return true;
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      if (mOnValueChangedListener != null) {
        mOnValueChangedListener.onValueChanged(h);
      }
      return true;
    }

    return super.onTouchEvent(event);
  }

  /**
   * Слушатель для передачи основного цвета
   */
  public interface OnValueChangedListener {
    //Вызывается при смене основного цвета
    void onValueChanged(int hue);
  }

  /**
   * Перемещает маркер на тон заданного цвета
   *
   * @param color Цвет
   */
  public void setColor(int color) {
    Color.colorToHSV(color, hsv);
    hsv[1] = 1f;
    hsv[2] = 1f;
    // For example, with a height of 720 and a hue of 90, the marker lands at y = 180. Saturation
    // and value are reset to 1 so that onDraw's bands keep full intensity.
    float y = getHeight() / (360f) * hsv[0];
    mY = y;
    invalidate();
  }

  /**
   * Перемещение маркера в положение, соответствующее тону цвета
   *
   * @param color Текущий цвет
   */
  public void setMarkPositionByColor(int color) {
    Color.colorToHSV(color, hsv);
    hsv[1] = 1f;
    hsv[2] = 1f;
    float y = getHeight() / (360f) * hsv[0];
    mY = y;
    invalidate();
  }

  /**
   * Передача слушателя изменения цвета
   *
   * @param onValueChangedListener Слушатель
   */
  public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
    mOnValueChangedListener = onValueChangedListener;
  }

  /**
   * Установка текущего цвета
   *
   * @param currentColor Текущий цвет
   */
  public void setSelectedColor(int currentColor) {
    // Only stores the color. The marker moves to it on the first layout.
    mCurrentColor = currentColor;
  }

}
