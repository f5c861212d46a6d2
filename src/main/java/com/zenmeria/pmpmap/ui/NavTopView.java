/*
 * Navigation banner at the top of the map that shows the current step icon, the instruction, the
 * destination text and the remaining distance, plus a proximity banner. updateNavInfo is the
 * refresh path: it posts its work onto the view's own queue, so callers may use a non-UI thread
 * while the views change on the UI thread. The background colour shows the state: the theme colour
 * at creation and on refreshThemeColor, and fixed colours for arrived, pending and bypass, each
 * replacing the last. All listener callbacks are optional and null-checked.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.external.PMPMapSDK;

import java.io.InputStream;

public class NavTopView extends FrameLayout {

	public interface CloseNavigationListener {
		void onNavigationClosed();
	}

	public interface ProximityClickListener {
		void onProximityBannerClicked();

		void onCloseClicked();
	}

	private View rootView;
	private RelativeLayout navHolder;
	private RelativeLayout proximityBanner;
	private LinearLayout topBar;
	private ImageView navIcon;
	private TextView navDistanceText;
	private TextView instructionText;
	private TextView destNameText;
	private TextView distanceText;
	private Button offNavButton;
	private CloseNavigationListener closeNavListener;
	private ProximityClickListener proximityClickListener;
	private Pois poi;

	public NavTopView(Context context) {
		super(context);
		initViews();
	}

	public NavTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public NavTopView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.pmp_nav_top_view, this);

		navHolder = rootView.findViewById(R.id.rl_nav_holder);
		// The theme colour is read once here. Later theme changes show only after
		// refreshThemeColor is called.
		navHolder.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
		proximityBanner = rootView.findViewById(R.id.rl_proximity_msg);
		topBar = rootView.findViewById(R.id.rl_nav_top_bar);
		navIcon = rootView.findViewById(R.id.iv_nav_icon);
		navDistanceText = rootView.findViewById(R.id.tv_nav_distance);
		instructionText = rootView.findViewById(R.id.tv_instruction);
		destNameText = rootView.findViewById(R.id.tv_dest_name);
		offNavButton = rootView.findViewById(R.id.btn_off_nav);
		distanceText = rootView.findViewById(R.id.tv_distance);

		// This close button reports to the proximity listener's onCloseClicked, not to the
		// close-navigation listener that the off button uses.
		Button closeNavButton = rootView.findViewById(R.id.btn_close);
		closeNavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (proximityClickListener != null) {
					proximityClickListener.onCloseClicked();
				}
			}
		});

		offNavButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (closeNavListener != null) {
					closeNavListener.onNavigationClosed();
				}
			}
		});

		proximityBanner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (proximityClickListener != null) {
					proximityClickListener.onProximityBannerClicked();
				}
			}
		});

		// inflate with this view as root returns this view, so the listener consumes every touch
		// that no child takes, and none reach the views behind the banner.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
	}

	/**
	 * Fires the same callback as the off button, for closing without a tap.
	 */
	public void closeNavigation() {
		if (closeNavListener != null) {
			closeNavListener.onNavigationClosed();
		}
	}

	public void updateNavInfo(final int navType, final String stepMessage,
			final String poiMessage, final String iconFileName,
			final float stepDistance, final float remainDistance) {
		post(new Runnable() {
			@Override
			public void run() {
				// Hidden only when the distance is exactly 0. The text is still set, rounded to no
				// decimals, so 12.6 becomes "13" inside the meter string.
				if (remainDistance == 0) {
					distanceText.setVisibility(GONE);
				} else {
					distanceText.setVisibility(VISIBLE);
				}

				distanceText.setText(String.format(
								getResources().getString(R.string.PMPMAP_N_METER),
								String.format("%.0f", remainDistance)));

				// With a POI message the banner uses two lines, the step on top and the POI below.
				// Without one, the step message alone fills the destination line, centred.
				if (poiMessage != null && poiMessage.length() != 0) {
					instructionText.setVisibility(VISIBLE);
					destNameText.setGravity(Gravity.TOP);
					instructionText.setText(stepMessage);
					destNameText.setText(poiMessage);
				} else {
					instructionText.setVisibility(GONE);
					destNameText.setGravity(Gravity.CENTER_VERTICAL);
					instructionText.setText("");
					destNameText.setText(stepMessage);
				}

				// The default icon is set first, so it stays when no matching .png asset exists or
				// when loading fails for any reason.
				navIcon.setImageResource(R.drawable.icon_nav_forward);
				try {
					InputStream is = getContext().getAssets().open(
							iconFileName + ".png");
					Drawable d = Drawable.createFromStream(is, null);
					navIcon.setImageDrawable(d);
				} catch (Exception e) {
					// keep the default forward icon
				}

				// The text is black only for nav type 2 while a POI is set, and white otherwise.
				int color = (navType == 2 && poi != null) ? Color.BLACK
                        : Color.WHITE;
				instructionText.setTextColor(color);
				destNameText.setTextColor(color);
			}
		});
	}

	public void refreshThemeColor(){
	    navHolder.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
    }

	/**
	 * Replaces the theme colour until refreshThemeColor or another state setter is called.
	 */
	public void setArrivedState() {
		instructionText.setText("");
		navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.new_nav_arrived_notcoverd_view_color));
	}

	public void setPendingBackground() {
		navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.tansparent_yellow));
	}

    public void setBypassBackground() { 
        navHolder.setBackgroundColor(getContext().getResources().getColor(R.color.nav_bypass_view_color));
    }

	public int getProximityBannerVisibility() {
		return proximityBanner.getVisibility();
	}

	public void setCloseNavigationListener(CloseNavigationListener listener) {
		closeNavListener = listener;
	}

	public void setDistance(String distance) {
		navDistanceText.setText("" + distance);
	}

	public void setIconImage(Bitmap bitmap) {
		navIcon.setImageBitmap(bitmap);
	}

	public void setPoi(Pois poi) {
		this.poi = poi;
	}

	public void setProximityBannerVisibility(int visibility) {
		proximityBanner.setVisibility(visibility);
	}

	public void setProximityClickListener(
			ProximityClickListener proximityClickListener) {
		this.proximityClickListener = proximityClickListener;
	}
}
