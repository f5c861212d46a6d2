/*
 * Builds a route-overview header with start and destination buttons, a walk-mode button, a close
 * button and two mode switches, and turns their clicks and toggles into plain Runnable callbacks.
 * onFinishInflate looks up every child view, gives the walk-mode button a state-dependent
 * background, seeds both switches from the CoreEngine singleton and then attaches the click and
 * toggle listeners. Callers register Runnables through the setters and read the switch states back
 * through the getters. The dimming methods for the start and destination buttons tie each button's
 * enabled state to the alpha passed in.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.location.PMPApplication;

import java.util.ArrayList;
import java.util.List;

public class RouteOverviewHeaderView extends LinearLayout {
    public RouteOverviewHeaderView(Context context) {
        super(context);
    }

    public RouteOverviewHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RouteOverviewHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RouteOverviewHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Every view field stays null until onFinishInflate assigns it, so the getters and setters
     * that touch views only work once the layout has been inflated.
     */
    private TextView titleView;
    private TextView fromLabel;
    private Button fromButton;
    private TextView toLabel;
    private Button toButton;
    private ImageButton walkModeButton;
    private ImageButton closeButton;
    private SwitchCompat disabilityModeSwitch;
    private View ageRestrictedView;
    private SwitchCompat ageRestrictedSwitch;

    /**
     * Buttons that act as one single-choice group; onFinishInflate adds only the walk-mode button.
     */
    private List<View> modeButtons = new ArrayList<View>();

    /**
     * Returns the view with id age_restricted_txt rather than the switch itself, so a caller can,
     * for example, show or hide that view.
     */
    public View getAgeRestrictedModeSwitch() {
        return ageRestrictedView;
    }
    /**
     * The checked state is seeded as the inverse of CoreEngine's isAgeRestrict flag, so a checked
     * switch corresponds to that flag being false at inflation.
     */
    public boolean getAgeRestrictedModeSwitchState() {
        return ageRestrictedSwitch.isChecked();
    }
    public boolean getDisabilityModeSwitchState() {
        return disabilityModeSwitch.isChecked();
    }
    /**
     * Each callback takes no arguments, so a handler has to read the new state back through the
     * getters; a null callback means the event is ignored.
     */
    private Runnable ageRestrictedListener;
    public Runnable getOnChangeAgeRestrictedListener() { return ageRestrictedListener; }
    private Runnable destinationListener;
    public Runnable getOnChangeDestinationListener() { return  destinationListener; }
    private Runnable disabilityModeListener;
    public Runnable getOnChangeDisabilityModeListenerListener() { return disabilityModeListener; }
    private Runnable startLocationListener;
    public Runnable getOnChangeStartLocationListener() { return startLocationListener; }
    private Runnable closeListener;
    public Runnable getOnCloseClickedListener() { return closeListener; }

    /**
     * Clears selection on every registered mode button and then selects the clicked one, so at
     * most one mode appears selected at a time.
     */
    private View.OnClickListener modeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            for (View b : modeButtons) {
                b.setSelected(false);
            }

            v.setSelected(true);
        }
    };

    /**
     * Once the switch listeners are attached, a programmatic change to the checked state also runs
     * the registered Runnable, just as a user toggle would.
     */
    public void setAgeRestrictedModeSwitchState(boolean b) {
        ageRestrictedSwitch.setChecked(b);
    }
    public void setDisabilityModeSwitchState(boolean b) {
        disabilityModeSwitch.setChecked(b);
    }

    public void setFromButtonEnabled(boolean enabled) {
        fromButton.setEnabled(enabled);
    }
    public void setFromLocation(String location) {
        fromButton.setText(location);
    }
    /**
     * Full opacity gives white text and disables the button. An alpha such as 0.5 keeps the button
     * opaque but uses semi-transparent text and leaves it enabled. An alpha of 0 or below hides
     * the button yet still leaves it enabled.
     */
    public void setFromLocationAlpha(float alpha) {
        if (alpha == 1.0f) {
            fromButton.setAlpha(1.0f);
            fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else if(0<alpha){
            fromButton.setAlpha(1.0f);
            fromButton.setTextColor(Color.parseColor("#8aFFFFFF"));
        }
        else {
            fromButton.setAlpha(0.0f);
        }
        // The button is enabled for any alpha except exactly 1.0f, so the comparison depends on
        // the caller passing that exact value.
        setFromButtonEnabled(alpha != 1.0f);
    }
    public void setOnChangeAgeRestrictedListener(Runnable r) {
        ageRestrictedListener = r;
    }
    public void setOnChangeDestinationListener(Runnable r) {
        destinationListener = r;
    }
    public void setOnChangeDisabilityModeListener(Runnable r) {
        disabilityModeListener = r;
    }
    public void setOnChangeStartLocationListener(Runnable r) {
        startLocationListener = r;
    }
    public void setOnCloseClickedListener(Runnable r) {
        closeListener = r;
    }

    public void setToButtonEnabled(boolean enabled) {
        toButton.setEnabled(enabled);
    }
    public void setToLocation(String location) {
        toButton.setText(location);
    }
    /**
     * Unlike the start button, the alpha is applied directly to the whole button, and the button
     * is again disabled only at exactly 1.0f.
     */
    public void setToLocationAlpha(float alpha) {
        toButton.setAlpha(alpha);
        setToButtonEnabled(alpha != 1.0f);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView)findViewById(R.id.tv_title);
        fromLabel = (TextView)findViewById(R.id.tv_from);
        fromButton = (Button)findViewById(R.id.btn_from);
        toLabel = (TextView)findViewById(R.id.tv_to);
        toButton = (Button)findViewById(R.id.btn_to);
        walkModeButton = (ImageButton)findViewById(R.id.btn_walk_mode);
        ageRestrictedView = findViewById(R.id.age_restricted_txt);

        // A StateListDrawable uses the first state set that matches, so the empty default set must
        // come last or it would match every state. Pressed and selected show the resource
        // background; any other state uses the SDK theme colour.
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.pmp_path_mode_background));
        listDrawable.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(R.drawable.pmp_path_mode_background));
        listDrawable.addState(new int[]{}, new ColorDrawable(PMPMapSDK.getMapUISetting().getThemeColor()));

        walkModeButton.setBackground(listDrawable);

        closeButton = (ImageButton)findViewById(R.id.btn_close);
        disabilityModeSwitch = (SwitchCompat)findViewById(R.id.switch_disability_mode);
        // Both switches are seeded before their change listeners are attached further down, so the
        // initial values do not run any callback. The engine is read only when an application
        // instance exists.
        if (PMPApplication.getApplication() != null) {
            disabilityModeSwitch.setChecked(CoreEngine.getInstance().isDisability());
        }
        ageRestrictedSwitch = (SwitchCompat) findViewById(R.id.switch_age_restricted_mode);
        if (PMPApplication.getApplication() != null) {
            // The switch is set to the opposite of the engine's age-restrict flag.
            ageRestrictedSwitch.setChecked(!CoreEngine.getInstance().isAgeRestrict());
        }
        fromButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startLocationListener != null) {
                    startLocationListener.run();
                }
            }
        });


        toButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (destinationListener != null) {
                    destinationListener.run();
                }
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.run();
                }
            }
        });

        disabilityModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (disabilityModeListener != null) {
                    disabilityModeListener.run();
                }
            }
        });
        ageRestrictedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ageRestrictedListener != null) {
                    ageRestrictedListener.run();
                }
            }
        });
        // The walk button is registered as the only mode button and starts selected, and the
        // destination button starts disabled until a caller enables it.
        modeButtons.add(walkModeButton);
        walkModeButton.setOnClickListener(modeClickListener);
        walkModeButton.setSelected(true);
        setToButtonEnabled(false);
    }
}
