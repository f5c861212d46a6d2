package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Red strip under the map toolbar that tells why positioning cannot work (Bluetooth off, no
 * network, location off, no GPS). The map screens set the text of its message view and show or
 * hide the strip. messageText is the same view under the name the legacy screen uses.
 */
public class ErrorHeaderView extends FrameLayout {
    public TextView messageView;
    public TextView messageText;

    public ErrorHeaderView(Context context) {
        super(context);
        initViews();
    }

    public ErrorHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ErrorHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setBackgroundColor(Color.parseColor("#C62828"));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        messageView = new TextView(getContext());
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding, padding, padding);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageText = messageView;
    }
}
