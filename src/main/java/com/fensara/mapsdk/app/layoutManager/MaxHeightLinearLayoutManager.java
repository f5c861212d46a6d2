package com.fensara.mapsdk.app.layoutManager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager that caps the RecyclerView's measured height at maxHeight (by default no
 * cap) and leaves the measured width unchanged.
 */
public class MaxHeightLinearLayoutManager extends LinearLayoutManager {

  private Context context;
  private int     maxHeight = Integer.MAX_VALUE;

  /**
   * Creates a vertical LinearLayoutManager
   *
   * @param context Current context, will be used to access resources.
   */
  public MaxHeightLinearLayoutManager (Context context) {
    super (context);
    this.context = context;
  }

  /**
   * @param context       Current context, will be used to access resources.
   * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or
   *                      {@link #VERTICAL}.
   * @param reverseLayout When set to true, layouts from end to start.
   */
  public MaxHeightLinearLayoutManager (Context context, int orientation, boolean reverseLayout) {
    super (context, orientation, reverseLayout);
    this.context = context;
  }

  /**
   * Constructor used when layout manager is set in XML by RecyclerView attribute
   * "layoutManager".
   */
  public MaxHeightLinearLayoutManager (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
  }

  /**
   * Every measure pass goes through here, so any height above maxHeight is replaced by maxHeight
   * before it is recorded.
   */
  @Override public void setMeasuredDimension (int widthSize, int heightSize) {
    super.setMeasuredDimension (widthSize, heightSize > maxHeight ? maxHeight : heightSize);
  }
}
