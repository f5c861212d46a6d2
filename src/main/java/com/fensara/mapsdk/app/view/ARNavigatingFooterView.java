package com.fensara.mapsdk.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

/**
 * Footer shown over the AR camera view during navigation: destination name, remaining time and the
 * user's current area and floor. The text views are bound in onFinishInflate.
 */
public class ARNavigatingFooterView extends LinearLayout {

  private TextView poiNameView;
  private TextView durationView;
  private TextView currentLocView;

  public ARNavigatingFooterView (Context context) {
    super (context);
  }

  public ARNavigatingFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public ARNavigatingFooterView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.poiNameView = (TextView) this.findViewById (R.id.tv_poi_name);
    this.durationView = (TextView) this.findViewById (R.id.tv_duration);
    this.currentLocView = (TextView) this.findViewById (R.id.tv_location);
  }

  public void setPOIName (String name) {
    this.poiNameView.setText (name);
  }

  public void setDurationText (String duration) {
    this.durationView.setText (duration);
  }

  public void setCurrentLoc (String location) {
    this.currentLocView.setText (location);
  }
}
