/*
 * Bottom sheet listing a group of POIs in a RecyclerView under a RecyclerViewHeader, with an
 * expand button shown while collapsed. setGroupAdapter sizes the sheet and arms an automatic
 * scroll that onDraw and the system UI listener perform; header touches, list drags and collapsing
 * disarm it through the shared adapterSet and userDragging flags. Header touches are shifted and
 * forwarded to the map view of the CocosFragment. When scrolling stops, the first row's position
 * decides whether the list snaps open, snaps back to the collapsed position or fires the collapse
 * listener.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeria.pmpmap.CocosFragment;
import com.zenmeria.pmpmap.ui.RecyclerViewHeader;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.app.adapter.POIGroupAdapter;
import com.fensara.mapsdk.external.PMPMapSDK;

public class POIGroupFooterView extends RelativeLayout {

  private final static int layoutId = R.layout.pmp_view_footer_poi_group;
  private final        int dragThreshold;
  private Runnable        collapseListener;
  private Runnable        expandClickListener;
  private RecyclerView    recyclerView;
  private Button expandButton;
  private POIGroupAdapter groupAdapter;
  private boolean    expanded;
  private             RecyclerView.OnScrollListener scrollListener;
  private             RecyclerViewHeader header;
  /**
   * Pixel height of the sheet when collapsed, computed by setGroupAdapter; it is also the offset
   * used to place the first row at header height minus this value.
   */
  private             float                       collapsedHeight;
  /**
   * Together with userDragging this gates the automatic scroll: it runs only while adapterSet is
   * true and userDragging is false, which setGroupAdapter sets up and any header touch, list drag
   * or collapse undoes.
   */
  private             boolean                     adapterSet;
  private             boolean                     userDragging;
  /**
   * Pixel height of all rows at 104 dp each, clamped to the available height when the rows would
   * not fit.
   */
  private             int                         contentHeight;
  private CocosFragment cocosFragment;

  /**
   * Looks a string resource up by name in the SDK application's package and returns its text, or
   * an empty string when no application is registered. A name with no matching resource gives id
   * 0, which getString rejects with Resources.NotFoundException.
   */
  public static String getResourceString (String stringID) {
    String stringToBeReturned = "";

    if (PMPMapSDK.getApplication () != null) {
      int resId = PMPMapSDK.getApplication ().getResources ().getIdentifier (stringID, "string", PMPMapSDK.getApplication ().getPackageName ());
      stringToBeReturned = PMPMapSDK.getApplication ().getString (resId);
    }
    return stringToBeReturned;
  }

  /**
   * All four constructors set the same starting state: collapsed, no adapter and no user drag.
   */
  public POIGroupFooterView (Context context) {
    super (context);
    this.dragThreshold = 40;
    this.expanded = false;
    this.adapterSet = false;
    this.userDragging = false;
    this.contentHeight = 0;
  }

  public POIGroupFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
    this.dragThreshold = 40;
    this.expanded = false;
    this.adapterSet = false;
    this.userDragging = false;
    this.contentHeight = 0;
  }

  public POIGroupFooterView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
    this.dragThreshold = 40;
    this.expanded = false;
    this.adapterSet = false;
    this.userDragging = false;
    this.contentHeight = 0;
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public POIGroupFooterView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
    this.dragThreshold = 40;
    this.expanded = false;
    this.adapterSet = false;
    this.userDragging = false;
    this.contentHeight = 0;
  }


  /**
   * Must follow inflation, since it uses recyclerView and the layout params. Example at density 2
   * with 3 POIs: contentHeight is 3 × 104 × 2 = 624 px. With totalHeight 2000, 40% is 800, more
   * than 624, so the sheet collapses to 624; with 1000, 40% is 400, so it collapses to 400; with
   * 500 the rows do not fit, contentHeight becomes 500 and the collapsed height 200.
   */
  public void setGroupAdapter (POIGroupAdapter groupAdapter, int totalHeight) {
    this.adapterSet = true;
    this.userDragging = false;

    DisplayMetrics metrics = getResources ().getDisplayMetrics ();
    this.contentHeight = (int) (groupAdapter.getPOICount () * 104 * metrics.density);
    groupAdapter.selectedIndex = 0;
    this.groupAdapter = groupAdapter;
    this.recyclerView.setAdapter (this.groupAdapter);

    if (totalHeight > this.contentHeight) {
      if (totalHeight * 0.4f > this.contentHeight) {
        this.collapsedHeight = this.contentHeight;
      } else {
        this.collapsedHeight = totalHeight * 0.4f;
      }
    } else {
      this.contentHeight = totalHeight;
      this.collapsedHeight = this.contentHeight * 0.4f;
    }

    // Writes the height into the existing layout params, so the view must already have them, then
    // requests a layout to apply it.
    this.getLayoutParams ().height = (int) this.collapsedHeight;
    this.requestLayout ();
  }

  public POIGroupAdapter getGroupAdapter () {
    return this.groupAdapter;
  }

  public Runnable getOnCollapseEventListener () {
    return this.collapseListener;
  }

  public Runnable getOnExpandButtonClickedListener () {
    return this.expandClickListener;
  }

  /**
   * Auto-scroll check run on each draw: when an adapter has just been set, the user has not
   * dragged and the first row sits right under a non-empty header, the list is scrolled forward by
   * the collapsed height.
   */
  @Override protected void onDraw (Canvas canvas) {
    super.onDraw (canvas);
    if (this.recyclerView.getChildAt (0) != null &&
        this.adapterSet &&
        !this.userDragging &&
        this.recyclerView.getChildAt (0).getTop () == this.header.getHeight () &&
        this.header.getHeight () > 0) {
      if (this.recyclerView.getChildAt (0).getTop () != (this.header.getHeight () - this.collapsedHeight)) {
        this.recyclerView.scrollBy (0, (int) this.collapsedHeight);
      }
    }
  }

  @Override protected void onFinishInflate () {
    super.onFinishInflate ();

    this.setBackgroundColor (Color.TRANSPARENT);
    this.recyclerView = (RecyclerView) this.findViewById (R.id.rv_poi);
    this.expandButton = (Button) this.findViewById (R.id.btn_expand);
    this.recyclerView.setVisibility (View.VISIBLE);
    this.expandButton.setText (getResourceString ("PMPMAP_POI_GROUP_SHOW_LIST"));

    LinearLayoutManager layoutManager = new LinearLayoutManager (this.getContext ());

    this.recyclerView.setLayoutManager (layoutManager);

    this.expandButton.setOnClickListener (new OnClickListener () {
      @Override public void onClick (View v) {
        if (POIGroupFooterView.this.expandClickListener != null) {
          POIGroupFooterView.this.expandClickListener.run ();
        }
      }
    });

    this.header = (RecyclerViewHeader) this.findViewById (R.id.header);
    this.header.setVisibility (View.VISIBLE);


    this.header.setOnTouchListener (new OnTouchListener () {
      @Override public boolean onTouch (View v, MotionEvent event) {

        // Any header touch disarms the automatic scroll until setGroupAdapter is called again.
        POIGroupFooterView.this.userDragging = true;
        POIGroupFooterView.this.adapterSet = false;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[event.getPointerCount ()];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[event.getPointerCount ()];

        // Translate the touch into the map's coordinate space and forward it
        for (int i = 0; i < event.getPointerCount (); i++) {
          pp[i] = new MotionEvent.PointerProperties ();
          pc[i] = new MotionEvent.PointerCoords ();
          event.getPointerProperties (i, pp[i]);
          event.getPointerCoords (i, pc[i]);
          // Offsets each pointer's y by this view's Y position minus the list's scroll, leaving x
          // unchanged, before the copy is sent to the map.
          pc[i].y += POIGroupFooterView.this.getY () - POIGroupFooterView.this.recyclerView.getScrollY ();

        }
        event = MotionEvent.obtain (
                event.getDownTime (), event.getEventTime (), event.getAction (), event.getPointerCount (), pp, pc,
                event.getMetaState (), event.getButtonState (), event.getXPrecision (), event.getYPrecision (), event.getDeviceId (), event.getEdgeFlags (), event.getSource (), event.getFlags ());
        // cocosFragment must have been set through setCocosFragmentReference before the header is
        // touched. Returning true marks the touch as consumed by the header.
        POIGroupFooterView.this.cocosFragment.getMapView ().onTouchEvent (event);


        return true;
      }
    });

    this.recyclerView.setOnSystemUiVisibilityChangeListener (new OnSystemUiVisibilityChangeListener () {
      @Override public void onSystemUiVisibilityChange (int visibility) {
        if (POIGroupFooterView.this.recyclerView.getChildAt (0) != null &&
            POIGroupFooterView.this.adapterSet &&
            !POIGroupFooterView.this.userDragging &&
            POIGroupFooterView.this.recyclerView.getChildAt (0).getTop () == POIGroupFooterView.this.header.getHeight () &&
            POIGroupFooterView.this.header.getHeight () > 0) {


          if (POIGroupFooterView.this.recyclerView.getChildAt (0).getTop () != POIGroupFooterView.this.header.getHeight () - POIGroupFooterView.this.collapsedHeight) {

            POIGroupFooterView.this.recyclerView.scrollBy (0, (int) POIGroupFooterView.this.collapsedHeight);
          }

        }
      }
    });
    this.header.attachTo (this.recyclerView);

    // A drag on the list disarms the automatic scroll the same way a header touch does; returning
    // false declines the drag itself.
    this.recyclerView.setOnDragListener (new OnDragListener () {
      @Override public boolean onDrag (View v, DragEvent event) {

        POIGroupFooterView.this.userDragging = true;
        POIGroupFooterView.this.adapterSet = false;
        return false;
      }
    });


    this.scrollListener = new RecyclerView.OnScrollListener () {
      @Override public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged (recyclerView, newState);
        float collapsedTop = POIGroupFooterView.this.header.getHeight () - POIGroupFooterView.this.collapsedHeight;
        float top = collapsedTop;
        if (recyclerView.getChildAt (0) != null) {
          top += recyclerView.getChildAt (0).getTop ();
        }

        // Only acts once scrolling stops with the first row below the list's top. Example with a
        // 1000 px header, collapsed height 400 and density 2: the collapsed position is 600, the
        // midpoint 300 and the snap limit 600 + 100 = 700. A top of 200 scrolls by 200, bringing
        // the first row to the top; 450 scrolls by −150 back to 600; 750 falls through to the
        // collapse listener.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getChildAt (0) != null && recyclerView.getChildAt (0).getTop () > 0) {
          DisplayMetrics displayMetrics = POIGroupFooterView.this.getResources ()
                                                                .getDisplayMetrics ();

          if (recyclerView.getChildAt (0).getTop () < (POIGroupFooterView.this.header.getHeight () - POIGroupFooterView.this.collapsedHeight) / 2.0f) {
            recyclerView.scrollBy (0, recyclerView.getChildAt (0).getTop ());

            return;
          }

          if (recyclerView.getChildAt (0).getTop () >= (POIGroupFooterView.this.header.getHeight () - POIGroupFooterView.this.collapsedHeight) / 2.0f &&
              recyclerView.getChildAt (0).getTop () < POIGroupFooterView.this.header.getHeight () - POIGroupFooterView.this.collapsedHeight + displayMetrics.density * 50.0f) {
            recyclerView.scrollBy (0, recyclerView.getChildAt (0).getTop () - (POIGroupFooterView.this.header.getHeight () - (int) POIGroupFooterView.this.collapsedHeight));
            return;
          }


          // Reached only when the row rests at or past the snap limit; with no listener set
          // nothing happens.
          if (POIGroupFooterView.this.collapseListener != null) {
            POIGroupFooterView.this.collapseListener.run ();
          }
        }
      }


      @Override public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled (recyclerView, dx, dy);
      }
    };

    this.recyclerView.addOnScrollListener (this.scrollListener);

    this.invalidate ();

  }

  public void setCocosFragmentReference (CocosFragment cf) {

    this.cocosFragment = cf;
  }

  /**
   * Visibility and button changes run only when the state actually flips, while clickability is
   * set on every call. Expanding after a user drag snaps the first row to the collapsed position;
   * collapsing marks a drag so the automatic scroll stays off until setGroupAdapter runs again.
   */
  public void setExpaned (boolean expand) {
    boolean changed = this.expanded != expand;
    this.expanded = expand;
    if (this.expanded) {
      if (changed) {
        this.header.setVisibility (View.VISIBLE);
        this.recyclerView.setVisibility (View.VISIBLE);
        // The expand button stays in layout but is made invisible through alpha and disabled so it
        // ignores clicks while the list shows.
        this.expandButton.setAlpha (0);
        this.expandButton.setEnabled (false);
      }
      this.setClickable (true);
      if (this.userDragging && this.recyclerView.getChildAt (0) != null) {
        this.recyclerView.scrollBy (0, this.recyclerView.getChildAt (0).getTop () - (this.header.getHeight () - (int) this.collapsedHeight));
      }
    } else {
      this.userDragging = true;
      this.adapterSet = false;
      this.setClickable (false);
      if (changed) {
        this.header.setVisibility (View.GONE);
        this.recyclerView.setVisibility (View.GONE);
        this.expandButton.setAlpha (1f);
        this.expandButton.setEnabled (true);
      }
    }

  }

  public void setOnCollapseEventListener (Runnable listener) {
    this.collapseListener = listener;
  }

  public void setOnExpandButtonClickedListener (Runnable listener) {
    this.expandClickListener = listener;
  }

}
