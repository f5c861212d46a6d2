package com.zenmeria.starbeacon.common;

import android.content.Context;

/**
 * Common base of the beacon SDK's components, which are created with a context and keep their own.
 */
public class Base {
    public Base(Context context) {
    }
}
