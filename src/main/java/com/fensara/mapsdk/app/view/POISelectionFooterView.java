/*
 * Footer for a selected POI that shows its name, address and category in three labels. The labels
 * are resolved once inflation finishes and each setter replaces one label's text, so the setters
 * depend on onFinishInflate having run.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

public class POISelectionFooterView extends LinearLayout {

  private TextView poiNameView;
  private TextView addressView;
  private TextView categoryView;

  public POISelectionFooterView (Context context) {
    super (context);
  }

  public POISelectionFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }


  public POISelectionFooterView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public POISelectionFooterView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Looks up each label by id and casts it to TextView, so the layout must provide text views
   * under these ids.
   */
  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.poiNameView = (TextView) this.findViewById (R.id.tv_poi_name);
    this.addressView = (TextView) this.findViewById (R.id.tv_address);
    this.categoryView = (TextView) this.findViewById (R.id.tv_category);
  }

  public void setAddress (String address) {
    this.addressView.setText (address);
  }

  public void setCategoryText (String text) {
    this.categoryView.setText (text);
  }

  public void setPOIName (String name) {
    this.poiNameView.setText (name);
  }
}
