/*
 * Shows a route-search panel with a top bar for the destination name and a bottom bar that pages
 * through numbered route results, plus start and close buttons. Button clicks go to a
 * NavigationListener, which also receives the new index after each left or right click. Callers
 * set the result count with setTotalNumberOfResult, which recomputes arrow visibility and the
 * route label from the current index; setCurrentPathIndex alone does neither. showError and
 * hideError swap the error view with the bottom bar, and each setVisibility call is reported to
 * the VisibilityListener.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;

public class SearchOverView extends FrameLayout {

	private Button leftButton, rightButton;
	private TextView destNameView;
	private TextView routeNameView;
	private TextView timeView;
	private TextView routeDistanceView;
	private View topHolder;
	private View rootView;
	private View bottomHolder;
	private View routeSelectionHolder;

	private NavigationListener navigationListener;

	public static int collapsedHeight = 135;
	public static int expandedHeight = 145;
	/** Heights in dp of the top bar (destination) and the bottom bar (route info). */
	public static int topBarHeight = 90;
	/**
	 * Takes collapsedHeight's value once, when the class initialises, so later changes to
	 * collapsedHeight do not carry over.
	 */
	public static int bottomBarHeight = collapsedHeight;
	private VisibilityListener viewStatListener;
	/**
	 * Zero-based index of the selected route; the label shows pathIndex + 1.
	 */
	private int pathIndex = 0;
	/**
	 * Stays 0 until setTotalNumberOfResult is called, and with 0 both arrows are hidden.
	 */
	private int totalResults;
	private ErrorView errorView;

	public SearchOverView(Context context) {
		super(context);
		initViews();
	}

	public SearchOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SearchOverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Runs from every constructor, so the view fields are set before any setter is used. Because
	 * inflate attaches to this view, rootView is this FrameLayout itself.
	 */
	private void initViews() {
		rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.pmp_search_overview, this);
		topHolder = rootView.findViewById(R.id.rl_top_holder);
		topHolder
				.setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());
		bottomHolder = rootView.findViewById(R.id.rl_bottom_holder);
		destNameView = rootView.findViewById(R.id.tv_dst_location);
		routeSelectionHolder = rootView
				.findViewById(R.id.rl_route_selection_holder);
		errorView = rootView.findViewById(R.id.error_view);

		// Returning true consumes touches on both bars, so they do not fall through to views
		// behind the panel.
		topHolder.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		bottomHolder.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rootView.findViewById(R.id.btn_start).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (navigationListener != null) {
							navigationListener.onStart();
						}
					}
				});
		rootView.findViewById(R.id.btn_close).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (navigationListener != null) {
							navigationListener.onClose();
						}
					}
				});

		leftButton = rootView.findViewById(R.id.btn_left);
		// The index stops at 0, but the listener is still notified when the click did not move it.
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pathIndex > 0) {
					pathIndex--;
				}
				updateRouteNav();
				if (navigationListener != null) {
					navigationListener.onPathChanged(pathIndex,
							SearchOverView.this);
				}
			}
		});
		rightButton = rootView.findViewById(R.id.btn_right);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index never passes the last route. The listener is notified on every click,
				// whether or not the index moved.
				if (pathIndex < totalResults - 1) {
					pathIndex++;
				}
				updateRouteNav();
				if (navigationListener != null) {
					navigationListener.onPathChanged(pathIndex,
							SearchOverView.this);
				}
			}
		});
		routeNameView = rootView.findViewById(R.id.tv_route_name);
		timeView = rootView.findViewById(R.id.tv_time);
		routeDistanceView = rootView
				.findViewById(R.id.tv_route_distance);
	}

	/**
	 * Both arrows are hidden first and then shown only where a neighbour exists. For example, with
	 * totalResults 3 and pathIndex 0, the right arrow is visible, the left stays hidden and the
	 * label gets "1". INVISIBLE keeps each arrow's layout space.
	 */
	private void updateRouteNav() {
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setVisibility(View.INVISIBLE);
		if (pathIndex < (totalResults - 1))
			rightButton.setVisibility(View.VISIBLE);
		if (pathIndex > 0)
			leftButton.setVisibility(View.VISIBLE);
		// update the routes name
		setRouteName(String.format(
				getResources().getString(R.string.PMPMAP_ROUTE_N),
				String.valueOf(pathIndex + 1)));
	}

	/**
	 * Fires the same callback as the close button but does not change this view's visibility.
	 */
	public void close() {
		if (navigationListener != null) {
			navigationListener.onClose();
		}
	}

	/**
	 * The error view takes the bottom bar's place, and GONE frees the bar's space.
	 */
	public void showError(int errorType, ErrorView.RetryListener retryListener) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setErrorType(errorType);
		errorView.setRetryCallback(retryListener);
		bottomHolder.setVisibility(View.GONE);

	}

	/**
	 * Without a location there are no routes to choose between.
	 */
	public void showExitRegion() {
		setShowRouteSelection(false);
	}

	public void hideError() {
		errorView.setVisibility(View.GONE);
		bottomHolder.setVisibility(View.VISIBLE);
	}
	/**
	 * Returns 0 until the view has been laid out; the same holds for getTopHolderHeight.
	 */
	public int getBottomHolderHeight() {
		return bottomHolder.getHeight();
	}

	public int getCurrentPathIndex() {
		return pathIndex;
	}

	public int getTopHolderHeight() {
		return topHolder.getHeight();
	}

	public VisibilityListener getViewStatEvent() {
		return viewStatListener;
	}

	/**
	 * The value is not clamped and does not refresh the arrows or label; setTotalNumberOfResult
	 * does that afterwards.
	 */
	public void setCurrentPathIndex(int pathIndex) {
		this.pathIndex = pathIndex;
	}

	public void setDestName(String destName) {
		// destName must not be null, and toUpperCase uses the default locale.
		destNameView.setText(destName.toUpperCase());
	}

	public void setNavigationListener(NavigationListener navigationListener) {
		this.navigationListener = navigationListener;
	}

	public void setRouteDistance(String routeDistance) {
		routeDistanceView.setText(routeDistance);
	}

	public void setRouteName(String routeName) {
		routeNameView.setText(routeName);
	}

	public void setShowRouteSelection(boolean showRouteSelection) {
		routeSelectionHolder.setVisibility(showRouteSelection ? View.VISIBLE
				: View.GONE);
	}

	public void setTime(String time) {
		timeView.setText(time);
	}

	public void setTotalNumberOfResult(int total) {
		this.totalResults = total;
		updateRouteNav();
	}

	public void setViewStatEvent(VisibilityListener viewStatEvent) {
		this.viewStatListener = viewStatEvent;
	}

	/**
	 * Reports every call, even one that leaves visibility unchanged, after the superclass has
	 * applied it.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (this.viewStatListener != null) {
			this.viewStatListener.onVisibilityChanged(visibility);
		}
	}

	public interface NavigationListener {
		public void onClose();

		public void onPathChanged(int index, SearchOverView view);

		public void onStart();
	}

}
