package com.android.internal.util;

/**
 * Stand-in for Android's hidden com.android.internal.util.Predicate, which PMPBeacon imports and
 * android-all 15 no longer ships: a test on one value.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
