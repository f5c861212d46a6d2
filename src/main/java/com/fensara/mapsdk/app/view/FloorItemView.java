/*
 * Renders one floor cell: a title whose text colour and background switch between on and off
 * values from the SDK's map UI settings, plus an optional indicator label. Child views are looked
 * up once inflation finishes, so every setter must be called after the view is inflated.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;

public class FloorItemView extends RelativeLayout {

  /**
   * Layout resource id of the floor cell; nothing in this class inflates it.
   */
  public final static  int layoutId = R.layout.pmp_cell_floor;
  private TextView titleView;
  private TextView indicatorView;
  private boolean selected;

  public FloorItemView (Context context) {
    super (context);
  }

  public FloorItemView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public FloorItemView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public FloorItemView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.titleView = (TextView) this.findViewById (R.id.tv_floor);
    this.indicatorView = (TextView) this.findViewById (R.id.tv_indicator);
  }

  /**
   * Null or empty text sets the indicator to GONE, so it takes no space instead of showing an
   * empty label; any other text makes it visible again.
   */
  public void setIndictorText (String text) {
    if (TextUtils.isEmpty (text)) {
      this.indicatorView.setVisibility (View.GONE);
    } else {
      this.indicatorView.setVisibility (View.VISIBLE);
      this.indicatorView.setText (text);
    }
  }

  /**
   * Both colours are read from the SDK settings on each call, so a settings change shows up the
   * next time the status is set.
   */
  public void setSelectedStatus (boolean selected) {
    this.selected = selected;
    if (this.selected) {
      this.titleView.setTextColor (PMPMapSDK.getMapUISetting ().getFloorNameTextColorOn ());
      this.titleView.setBackgroundColor (PMPMapSDK.getMapUISetting ().getFloorCellOnResource ());
    } else {
      this.titleView.setTextColor (PMPMapSDK.getMapUISetting ().getFloorNameTextColorOff ());
      this.titleView.setBackgroundColor (PMPMapSDK.getMapUISetting ().getFloorCellOffResource ());
    }
  }

  public void setTitle (String text) {
    this.titleView.setText (text);
  }
}
