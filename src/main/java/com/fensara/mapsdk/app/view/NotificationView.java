package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

/**
 * The type PMP notification view.
 */
public class NotificationView extends LinearLayout {

  private TextView warningView = null;
  private int      notificationType;

  /**
   * Gets notification type.
   *
   * @return the notification type
   */
  public int getNotificationType () {
    return this.notificationType;
  }

  /**
   * Instantiates a new Pmp notification view.
   *
   * @param context the context
   */
  public NotificationView (Context context) {
    super (context);
  }

  /**
   * Instantiates a new Pmp notification view.
   *
   * @param context the context
   * @param attrs   the attrs
   */
  public NotificationView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  /**
   * Instantiates a new Pmp notification view.
   *
   * @param context  the context
   * @param attrs    the attrs
   * @param defStyle the def style
   */
  public NotificationView (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);
  }


  /**
   * Instantiates a new Pmp notification view.
   *
   * @param context      the context
   * @param attrs        the attrs
   * @param defStyleAttr the def style attr
   * @param defStyleRes  the def style res
   */
  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public NotificationView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Initialize.
   */
  @Override protected void onFinishInflate () {
    super.onFinishInflate ();
    // warningView is null until inflation finishes, and setNotificationType dereferences it.
    this.warningView = (TextView) this.findViewById (R.id.warning);
  }

  /**
   * Sets notification type. Types 2, 3 and 4 show a warning message; any other type hides the view.
   *
   * @param type the type
   */
  public void setNotificationType (int type) {
    // Type 1 and any unlisted type hide the whole view, while 2, 3 and 4 show it with their own
    // message. The type is stored even when hidden, so getNotificationType returns the last value
    // passed.
    this.notificationType = type;
    int visibility;
    // Reset to GONE first so a hiding type never leaves an earlier message visible on the inner
    // text view.
    this.warningView.setVisibility (GONE);
    switch (this.notificationType) {
      case 1:
        visibility = View.GONE;
        break;
      case 2:
        this.warningView.setVisibility (VISIBLE);
        this.warningView.setText (getContext ().getString (R.string.PMPMAP_NAV_PREVIEW_SECURIT_CHECK_MSG));

        visibility = View.VISIBLE;
        break;
      case 3:
        this.warningView.setText (getContext ().getString (R.string.PMPMAP_NAV_PREVIEW_POI_CLOSED_MSG));
        this.warningView.setVisibility (VISIBLE);

        visibility = View.VISIBLE;
        break;
      case 4:

        this.warningView.setVisibility (VISIBLE);
        this.warningView.setText (getContext ().getString (R.string.PMPMAP_NAV_PREVIEW_SECURITY_CHECK_MSG));

        visibility = View.VISIBLE;
        break;
      default:
        visibility = View.GONE;
        break;

    }
    // The whole view's visibility is applied last, after the message is set, so it matches the
    // chosen branch.
    this.setVisibility (visibility);
  }
}
