package com.fensara.mapsdk.app.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

/**
 * Header shown during navigation: the step instruction, its icon, the distance to the next step
 * and a close button. The child views are bound in onFinishInflate, so the setters need an
 * inflated instance.
 */
public class NavigatingHeaderView extends LinearLayout {

  private TextView instructionView;
  private TextView distanceView;
  private ImageView iconView;
  private Runnable closeListener;

  public NavigatingHeaderView (Context context) {
    super (context);
  }

  public NavigatingHeaderView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public NavigatingHeaderView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.instructionView = (TextView) this.findViewById (R.id.tv_instruction);
    this.distanceView = (TextView) this.findViewById (R.id.tv_distance);
    this.iconView = (ImageView) this.findViewById (R.id.iv_nav_icon);
    ImageButton closeButton = (ImageButton) this.findViewById (R.id.btn_close);
    closeButton.setOnClickListener (new OnClickListener () {
      @Override public void onClick (View v) {
        if (NavigatingHeaderView.this.closeListener != null) {
          NavigatingHeaderView.this.closeListener.run ();
        }
      }
    });
  }

  public void setInstruction (String instruction) {
    this.instructionView.setText (instruction);
  }

  /**
   * Metres, rounded; 0 or less hides the distance (arrival, blockers).
   */
  public void setDistance (float distance) {
    if (distance <= 0) {
      this.distanceView.setVisibility (View.GONE);
    } else {
      this.distanceView.setVisibility (View.VISIBLE);
      this.distanceView.setText (getResources ().getString (R.string.PMPMAP_N_METER, String.valueOf (Math.round (distance))));
    }
  }

  /**
   * The engine names icons by image file ("icon_nav_left@2x"); the drawable of that name without
   * the scale suffix is shown, and an unknown or empty name hides the icon.
   */
  public void setIconImage (String name) {
    int resId = 0;
    if (!TextUtils.isEmpty (name)) {
      String drawableName = name.replace ("@2x", "").replace ("@3x", "").replace (".png", "");
      resId = getResources ().getIdentifier (drawableName, "drawable", getContext ().getPackageName ());
    }
    if (resId == 0) {
      this.iconView.setVisibility (View.GONE);
    } else {
      this.iconView.setImageResource (resId);
      this.iconView.setVisibility (View.VISIBLE);
    }
  }

  public Runnable getOnCloseClickedListener () {
    return this.closeListener;
  }

  public void setOnCloseClickedListener (Runnable listener) {
    this.closeListener = listener;
  }
}
