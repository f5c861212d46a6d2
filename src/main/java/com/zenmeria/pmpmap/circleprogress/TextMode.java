package com.zenmeria.pmpmap.circleprogress;

/**
 * What CircleProgressView shows in its centre.
 */
public enum TextMode {
    VALUE
}
