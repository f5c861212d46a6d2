package com.zenmeria.pmpmap.ui;

/**
 * The visibility listener under the name the legacy map screen uses.
 */
public interface ViewStatEvent extends VisibilityListener {
}
