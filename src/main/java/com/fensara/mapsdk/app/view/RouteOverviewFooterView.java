/*
 * Footer for stepping through a route overview: it shows a title, a duration in minutes and an
 * optional reminder, plus previous and next buttons that forward clicks to Runnables set by the
 * caller. The duration carries a leading '*' while a reminder is shown, a rule kept by both
 * setDuration and setReminder so either may be called first. The step area starts hidden once
 * inflation completes.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenmeria.pmpmapsdk.R;

public class RouteOverviewFooterView extends RelativeLayout {

  private TextView    titleView;
  private TextView    durationView;
  private TextView    reminderView;
  private View        stepHolder;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private Runnable    previousClickListener;
  private Runnable    nextClickListener;

  public RouteOverviewFooterView (Context context) {
    super (context);
  }

  public RouteOverviewFooterView (Context context, AttributeSet attrs) {
    super (context, attrs);
  }

  public RouteOverviewFooterView (Context context, AttributeSet attrs, int defStyleAttr) {
    super (context, attrs, defStyleAttr);
  }

  @TargetApi (Build.VERSION_CODES.LOLLIPOP)
  public RouteOverviewFooterView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super (context, attrs, defStyleAttr, defStyleRes);
  }

  public Runnable getOnNextClickListner () {
    return this.nextClickListener;
  }

  public Runnable getOnPreviousClickListener () {
    return this.previousClickListener;
  }

  @Override
  protected void onFinishInflate () {
    super.onFinishInflate ();

    this.titleView = (TextView) this.findViewById (R.id.tv_title);
    this.durationView = (TextView) this.findViewById (R.id.tv_duration);
    this.reminderView = (TextView) this.findViewById (R.id.tv_reminder);

    this.stepHolder = this.findViewById (R.id.ll_step_holder);

    this.previousButton = (ImageButton) this.findViewById (R.id.btn_previous);
    this.nextButton = (ImageButton) this.findViewById (R.id.btn_next);

    // Each click reads the listener field at click time, so setting a new Runnable later takes
    // effect without re-registering the click handler; with none set the click does nothing.
    this.previousButton.setOnClickListener (new OnClickListener () {
      @Override public void onClick (View v) {
        if (RouteOverviewFooterView.this.previousClickListener != null) {
          RouteOverviewFooterView.this.previousClickListener.run ();
        }
      }
    });

    this.nextButton.setOnClickListener (new OnClickListener () {
      @Override public void onClick (View v) {
        if (RouteOverviewFooterView.this.nextClickListener != null) {
          RouteOverviewFooterView.this.nextClickListener.run ();
        }
      }
    });

    // Step holder starts hidden; callers show it with setShowStep(true).
    this.setShowStep (false);
  }

  /**
   * Takes a duration in seconds; a negative value clears the label. Otherwise the value becomes
   * whole minutes rounded up: 150 s gives 2.5, then 3, shown in the plural form; 30 s gives 1 in
   * the singular form; 0 s gives 0, which is raised to 1 and also shown in the singular form.
   */
  public void setDuration (float duration) {

    String dura = "";
    if (duration < 0) {
      this.durationView.setText (dura);
    } else {
      // Seconds to whole minutes, rounded up
      duration /= 60;
      duration = (float) Math.ceil (duration);
      dura = String.format (this.getResources ().getString (R.string.PMPMAP_N_MINS), String.format ("%.0f", duration));
      if (duration <= 1) {
        duration = 1;
      }
      if (duration == 1) {
        dura = String.format (this.getResources ().getString (R.string.PMPMAP_N_MIN), String.format ("%.0f", duration));
      }
      // Adds the marker here so a duration set after the reminder still carries it.
      if (this.reminderView.getText () != null && this.reminderView.getText ().length () > 0) {
        dura = "*" + dura;
      }
      this.durationView.setText (dura);
    }
  }

  /**
   * Swaps the drawable between the on and off arrow images so the arrow matches the enabled state
   * set here.
   */
  public void setEnableNextButton (boolean enable) {
    this.nextButton.setEnabled (enable);
    if (enable) {
      this.nextButton.setImageDrawable (ContextCompat.getDrawable (this.getContext (), R.drawable.btn_step_right_on));
    } else {
      this.nextButton.setImageDrawable (ContextCompat.getDrawable (this.getContext (), R.drawable.btn_step_right_off));
    }
  }

  public void setEnablePreviousButton (boolean enable) {
    this.previousButton.setEnabled (enable);

    if (enable) {
      this.previousButton.setImageDrawable (ContextCompat.getDrawable (this.getContext (), R.drawable.btn_step_left_on));
    } else {
      this.previousButton.setImageDrawable (ContextCompat.getDrawable (this.getContext (), R.drawable.btn_step_left_off));

    }
  }

  public void setOnNextClickListner (Runnable listener) {
    this.nextClickListener = listener;
  }

  public void setOnPreviousClickListener (Runnable listener) {
    this.previousClickListener = listener;
  }

  /**
   * Null is treated as no reminder. A non-empty reminder prefixes '*' to a non-empty duration
   * unless it already starts with one; an empty reminder strips a leading '*', so a duration text
   * of '*3' becomes '3'.
   */
  public void setReminder (String reminder) {
    if (reminder == null) {
      reminder = "";
    }
    this.reminderView.setText (reminder);
    // Mark the duration with a leading '*' while a reminder is shown
    if (reminder.length () > 0 &&
        this.durationView.getText () != null &&
        this.durationView.getText ().length () > 0 &&
        this.durationView.getText ().charAt (0) != '*') {

      this.durationView.setText ("*" + this.durationView.getText ());

    } else if (reminder.length () == 0 &&
               this.durationView.getText () != null &&
               this.durationView.getText ().length () > 0 &&
               this.durationView.getText ().charAt (0) == '*') {

      this.durationView.setText (this.durationView.getText ().subSequence (1, this.durationView.getText ().length ()));
    }
  }

  /**
   * GONE rather than INVISIBLE, so the hidden step area takes no space in the layout.
   */
  public void setShowStep (boolean show) {
    this.stepHolder.setVisibility (show ? View.VISIBLE : View.GONE);
  }
}
