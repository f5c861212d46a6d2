/*
 * Row view for one POI in a group list, showing name, address, duration and distance texts, a
 * distance icon whose visibility the caller controls, and an icon image loaded from a URL. Views
 * are found in onFinishInflate, so the setters rely on inflation having finished.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.utils.PMPUtil;

public class POIGroupItemView extends RelativeLayout {

  private TextView poiNameView;
  private TextView durationView;
  private TextView distanceView;
  private TextView addressView;
  private ImageView imageView;
  private ImageView distanceImageView;


  public POIGroupItemView (Context context) {
    super (context);
  }

  public POIGroupItemView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public POIGroupItemView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public POIGroupItemView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();
    this.poiNameView = (TextView) this.findViewById (R.id.tv_poi_name);

    this.addressView = (TextView) this.findViewById (R.id.tv_address);

    this.durationView = (TextView) this.findViewById (R.id.tv_duration);

    this.distanceView = (TextView) this.findViewById (R.id.distance);
        this.distanceImageView = (ImageView) this.findViewById (R.id.distance_iv);

    this.imageView = (ImageView) this.findViewById (R.id.iv_icon);


  }

  /**
   * Each text setter replaces the label's whole text with its argument, unchanged.
   */
  public void setAddress (String address) {
    this.addressView.setText (address);
  }

  public void setDistance (String distance) {
    this.distanceView.setText (distance);
  }


  public void setDuration (Context context, String duaration) {
    this.durationView.setText (duaration);
  }


  /**
   * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and applies it to the
   * distance icon only; the distance text keeps its own visibility.
   */
  public void setDistanceImgVisibility(int visibility){
    distanceImageView.setVisibility (visibility);
  }


  /**
   * Loading is delegated to PMPUtil.loadImage with the icon view and the URL as given.
   */
  public void setImageURL (String imageURL) {
    PMPUtil.loadImage (this.imageView, imageURL);
  }

  public void setPOIName (String name) {
    this.poiNameView.setText (name);
  }
}
