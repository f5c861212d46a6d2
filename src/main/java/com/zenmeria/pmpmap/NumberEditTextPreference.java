package com.zenmeria.pmpmap;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A text preference of the debug settings screen (R.xml.options) that keeps its value as an int, or
 * as a float when android:inputType is numberDecimal: PMPConfigActivity and the location manager
 * read these settings with getInt/getFloat.
 */
public class NumberEditTextPreference extends EditTextPreference {
    private final boolean decimal;

    public NumberEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        decimal = (getEditText().getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return decimal ? String.valueOf(getPersistedFloat(0f)) : String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return decimal ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
        } catch (NumberFormatException | NullPointerException e) {
            // An empty or malformed entry keeps the stored number.
            return false;
        }
    }
}
