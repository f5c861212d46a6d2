package com.zenmeria.starbeacon.common;

import android.content.Context;

/**
 * Common base of the beacon SDK's components: holds the context they were created with.
 */
public class Base {
    protected final Context context;

    public Base(Context context) {
        this.context = context;
    }
}
