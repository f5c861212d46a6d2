package com.fensara.mapsdk.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

/**
 * Footer shown while a start point is picked on the map: a title line and a hint line. The text
 * views are bound in onFinishInflate.
 */
public class StartPointSelectionFooterView extends LinearLayout {

  private TextView poiNameView;
  private TextView addressView;

  public StartPointSelectionFooterView (Context context) {
    super (context);
  }

  public StartPointSelectionFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public StartPointSelectionFooterView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.poiNameView = (TextView) this.findViewById (R.id.tv_poi_name);
    this.addressView = (TextView) this.findViewById (R.id.tv_address);
  }

  public void setPOIName (String name) {
    this.poiNameView.setText (name);
  }

  public void setAddress (String address) {
    this.addressView.setText (address);
  }
}
