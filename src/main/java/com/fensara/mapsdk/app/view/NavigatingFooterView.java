/*
 * Footer shown while navigating: it displays the destination POI name and a duration string, and
 * exposes the AR option controls as public fields for the caller to wire up. All child views are
 * resolved in onFinishInflate, so the fields stay null until inflation completes.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

public class NavigatingFooterView extends LinearLayout {

  private TextView poiNameView;
  private TextView durationView;

  /**
   * Public and assigned only in onFinishInflate; this class attaches no listeners or state to the
   * AR controls.
   */
  public RelativeLayout arOptionsLayout;
  public Button showAROptionButton;
  public Button enableARNavButton;
  public TextView enableARNavText;
  public Switch arNavSwitch;

  public NavigatingFooterView (Context context) {
    super (context);
  }

  public NavigatingFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  @TargetApi (Build.VERSION_CODES.HONEYCOMB)
  public NavigatingFooterView (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public NavigatingFooterView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Each lookup casts to a widget type, so the layout must hold views of these types under these
   * ids or the cast throws.
   */
  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.poiNameView = (TextView) this.findViewById (R.id.tv_poi_name);
    this.durationView = (TextView) this.findViewById (R.id.tv_duration);

    this.arOptionsLayout = (RelativeLayout) this.findViewById (R.id.layout_AROptions);
    this.showAROptionButton = (Button) this.findViewById (R.id.btnShowAROption);
    this.enableARNavButton = (Button) this.findViewById (R.id.btnEnableARNavigation);
    this.enableARNavText = (TextView) this.findViewById (R.id.tvEnableARNav);
    this.arNavSwitch = (Switch) this.findViewById (R.id.switchARNav);
  }

  /**
   * Sets the text exactly as given; no formatting or unit is added here.
   */
  public void setDurationText (String duaration) {
    this.durationView.setText (duaration);
  }

  public void setPOIName (String name) {
    this.poiNameView.setText (name);
  }
}
