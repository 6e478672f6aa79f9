/*
 * Backs a stored integer preference with a seek bar whose progress 0..(max-min) maps to values
 * min..max, optionally snapped to an interval. The value is shown as a summary taken from a string
 * array, a formatted label resource or the plain number, and the bar can be tinted from a
 * per-value color array. XML attributes are read once in the constructor, and onSetInitialValue
 * loads or persists the starting value. onBindViewHolder wires the SeekBar and pushes the value
 * into it. onProgressChanged passes each move through the change listener, then stores, persists
 * and redraws it.
 */
package org.velrolia.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import org.velrolia.R;

/**
 * Preference showing a seek bar, with optional value labels and per-value colors read from XML.
 */
public class AndroSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

  /**
   * Built from the runtime class name, so subclasses log under their own name.
   */
  private final String TAG = getClass().getName();

  /**
   * Only max is read from the standard Android attribute namespace; min, labels, interval and
   * arrays come from the app namespace below.
   */
  private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
  private static final String APPLICATIONNS = "http://velrolia.org";
  /**
   * Returned by onGetDefaultValue when the defaultValue attribute holds no integer.
   */
  private static final int DEFAULT_VALUE = 50;

  private int mMaxValue = 100;
  private int mMinValue = 0;
  /**
   * Step that onProgressChanged snaps values to; 1 means no snapping.
   */
  private int mInterval = 1;
  /**
   * This and the two fields below are string resource ids; 0 means the attribute was absent.
   */
  private int labelBL;
  private int labelBR;
  private int label;
  /**
   * Held in value units (min..max), not in bar progress units.
   */
  private int mCurrentValue;
  private SeekBar mSeekBar;
  /**
   * When set, the current value is an index into this array and the range becomes 0..length-1.
   */
  String[] arrayValues;
  /**
   * Entry i tints the bar when the current value is i.
   */
  int[] colorArray;

  public AndroSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPreference(context, attrs);
  }

  public AndroSeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPreference(context, attrs);
  }

  public AndroSeekBarPreference(Context context) {
    super(context);
    initPreference(context, null);
  }

  public AndroSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initPreference(context, attrs);
  }

  /**
   * Shared by every constructor; attrs is null only from the context-only one, which keeps the
   * defaults 0..100 with step 1.
   */
  private void initPreference(Context context, AttributeSet attrs) {
    if (attrs != null) {
      setValuesFromXml(attrs);
    }
    setLayoutResource(R.layout.andro_seek_bar_preference);
  }

  private void setValuesFromXml(AttributeSet attrs) {
    mMaxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
    mMinValue = attrs.getAttributeIntValue(APPLICATIONNS, "min", 0);

    labelBL = attrs.getAttributeResourceValue(APPLICATIONNS, "labelBL", 0);
    labelBR = attrs.getAttributeResourceValue(APPLICATIONNS, "labelBR", 0);
    label = attrs.getAttributeResourceValue(APPLICATIONNS, "label", 0);

    // Interval is read as a raw string so an unparsable value is logged and the step stays 1
    // instead of failing inflation.
    try {
      String newInterval = attrs.getAttributeValue(APPLICATIONNS, "interval");
      if (newInterval != null)
        mInterval = Integer.parseInt(newInterval);
    } catch (Exception e) {
      Log.e(TAG, "Invalid interval value", e);
    }

    int valueArrayId = attrs.getAttributeResourceValue(APPLICATIONNS, "valueArray", 0);
    int colorArrayId = attrs.getAttributeResourceValue(APPLICATIONNS, "colorArray", 0);
    // A value array overrides min, max and interval: five entries give range 0..4 with step 1, so
    // each bar position selects one entry.
    if (valueArrayId > 0) {
      arrayValues = getContext().getResources().getStringArray(valueArrayId);
      mMinValue = 0;
      mMaxValue = arrayValues.length - 1;
      mInterval = 1;
    }

    if (colorArrayId > 0) {
      // Each entry must be in a form Color.parseColor accepts, such as #RRGGBB.
      String[] strColors = getContext().getResources().getStringArray(colorArrayId);
      colorArray = new int[strColors.length];

      for (int i = 0; i < colorArray.length; i++) {
        colorArray[i] = Color.parseColor(strColors[i]);
      }
    }
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder view) {
    super.onBindViewHolder(view);

    mSeekBar = (SeekBar) view.findViewById(R.id.seekBarPrefSeekBar);
    // The bar spans only the width of the range, so progress 0 stands for min; with min 10 and max
    // 30 the bar runs 0..20.
    mSeekBar.setMax(mMaxValue - mMinValue);
    mSeekBar.setOnSeekBarChangeListener(this);

    // Hint texts are replaced only when a resource was given; otherwise the layout's own text
    // stays.
    if (labelBL > 0) {
      TextView mStatusText = (TextView) view.findViewById(R.id.seekBarPrefHintLeftBottom);
      mStatusText.setText(labelBL);
    }

    if (labelBR > 0) {
      TextView mStatusText = (TextView) view.findViewById(R.id.seekBarPrefHintRightBottom);
      mStatusText.setText(labelBR);
    }

    // Passing false pushes the stored value into the freshly bound bar, not just into the summary.
    updateView(false);
  }

  /**
   * fromUser true means the bar already shows the value, so only the summary changes; false also
   * moves the bar and applies the tint.
   */
  protected void updateView(boolean fromUser) {
    // Failures while building the summary or moving the bar are logged rather than thrown.
    try {
      if (arrayValues != null) {
        String val = arrayValues[mCurrentValue];
        setSummary(val);
      } else if (label > 0) {
        // The label is formatted with the value as a string argument, so a resource "%s dB" with
        // value 7 gives "7 dB".
        String msg = getContext().getResources().getString(label, "" + mCurrentValue);
        setSummary(msg);
      } else {
        setSummary(String.valueOf(mCurrentValue));
      }

      if (!fromUser && mSeekBar != null) {
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        updateColor();
      }

    } catch (Exception e) {
      Log.e(TAG, "Error updating seek bar preference", e);
    }

  }

  private void updateColor() {
    // Tint lists need API 21; earlier versions keep the default colors.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (colorArray != null) {
        ColorStateList csl = ColorStateList.valueOf(colorArray[mCurrentValue]);
        mSeekBar.setThumbTintList(csl);
        mSeekBar.setProgressTintList(csl);
      }
    }
  }

  /**
   * 实现改变OnSeekBarChangeListener的onProgressChanged方法
   */
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Converts bar progress back to a value; with min 10, progress 5 gives 15.
    int newValue = progress + mMinValue;

    if (newValue > mMaxValue) {
      newValue = mMaxValue;
    } else if (newValue < mMinValue) {
      newValue = mMinValue;
    } else if (mInterval != 1 && newValue % mInterval != 0) {
      // Rounds to the nearest multiple of the interval, then clamps: with interval 5, a value of
      // 12 gives round(2.4)*5 = 10 and 13 gives round(2.6)*5 = 15.
      newValue = Math.max(mMinValue, Math.min(mMaxValue, Math.round(((float) newValue) / mInterval) * mInterval));
    }

    // On a veto the bar is moved back to the last accepted value. That setProgress re-enters this
    // method with the old value.
    if (!callChangeListener(newValue)) {
      seekBar.setProgress(mCurrentValue - mMinValue);
      return;
    }

    // The value is stored before updateView reads it, and the summary is refreshed before the
    // value is persisted and the tint applied.
    mCurrentValue = newValue;
    updateView(fromUser);
    persistInt(newValue);
    updateColor();
  }

  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  public void onStopTrackingTouch(SeekBar seekBar) {
    // Refreshes the bound row once the drag ends, rather than on every progress step.
    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray ta, int index) {
    return ta.getInt(index, DEFAULT_VALUE);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // Reads the stored int, falling back to the current field value (0 unless already set).
    if (restoreValue) {
      mCurrentValue = getPersistedInt(mCurrentValue);
    } else {
      // A default that is not an Integer leaves 0, and that 0 is still persisted as the initial
      // value.
      int temp = 0;
      try {
        temp = (Integer) defaultValue;
      } catch (Exception ex) {
        Log.e(TAG, "Invalid default value: " + defaultValue.toString());
      }

      persistInt(temp);
      mCurrentValue = temp;
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // mSeekBar is null until the first bind, so only the preference state changes before that.
    if (mSeekBar != null) {
      mSeekBar.setEnabled(enabled);
    }
  }

  @Override
  public void onDependencyChanged(Preference dependency, boolean disableDependent) {
    super.onDependencyChanged(dependency, disableDependent);

    // Disable movement of seek bar when dependency is false
    if (mSeekBar != null) {
      mSeekBar.setEnabled(!disableDependent);
    }
  }

  /**
   * Updates the summary and bar only; it neither persists the value nor calls the change listener.
   */
  public void setValue(Integer value) {
    mCurrentValue = value;
    updateView(false);
  }
}
