package com.zenmeria.pmpmap.ui;

/**
 * Told each visibility a view is given.
 */
public interface VisibilityListener {
    void onVisibilityChanged(int visibility);
}
