/*
 * Bottom panel of the map screen that switches between numbered stages and keeps nearby map
 * controls clear of itself. setBottomHolderStage is the single entry point: it notifies the
 * listener, then either slides the panel out and hides it (stage 0), or slides a visible panel
 * out, picks the inner holder to show, raises the floor control and locate-me insets and the two
 * borrowed buttons, and slides the panel back in after a delay. The map config and both button
 * references come from outside through setters and are used on every stage change, so they must be
 * set first.
 */
package com.zenmeria.pmpmap.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmap.PMPMapConfig;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.PoiCategories;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.utils.PMPUtil;

public class BottomHolderView extends FrameLayout {
    /**
     * Supplied through setPMPMapConfigReference. Every stage change reads it, so changing stage
     * before it is set throws NullPointerException.
     */
    PMPMapConfig mapConfig;
    private View bottomView;
    private RelativeLayout rlPoiHolder;
    private Button startNavButton;
    private TextView nameText;
    private TextView locationText;
    private RelativeLayout rlNavHolder;
    private ImageView iconImage;
    private TextView navTimeText;
    private TextView navDistanceText;
    private TextView destNameText;
    private BottomHolderListener listener;
    private Pois poi;
    /**
     * Last stage passed to setBottomHolderStage: 0 hides the panel, 1 shows it with neither
     * holder, 2 and 3 show the navigation holder, and 4 shows the POI holder.
     */
    private int stage;
    private RelativeLayout rlBypass;
    private Button indoorButton;
    private Button googleMapLocateMeButton;
    private boolean overViewModeEnabled;
    private boolean indoorLocationDetected;

    /**
     * Panel height used as the bottom inset handed to the map config and, negated, as the button
     * offset in dp that setIndoorBtnAnimation scales by screen density.
     */
    private final int collapsedHeight = 80;
    /**
     * Length in milliseconds of every slide. It is also the wait before sliding back in when the
     * panel first has to slide out.
     */
    private final int animDuration = 300;

    public interface BottomHolderListener {
        void onStageChanged(int stage);

        void onStartNavClicked(Pois poi);

        void onPoiClicked(Pois poi);
    }


    public BottomHolderView(Context context) {
        super(context);
        overViewModeEnabled = false;
        indoorLocationDetected = false;
        initViews();
    }

    public BottomHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overViewModeEnabled = false;
        indoorLocationDetected = false;
        initViews();

    }

    public BottomHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overViewModeEnabled = false;
        indoorLocationDetected = false;
        initViews();
    }

    private void initViews() {
        bottomView = LayoutInflater.from(getContext()).inflate(R.layout.pmp_bottom_holder_view, this);
        rlPoiHolder = bottomView.findViewById(R.id.rl_poi_holder);
        startNavButton = bottomView.findViewById(R.id.btn_start_nav);
        nameText = bottomView.findViewById(R.id.tv_name);
        locationText = bottomView.findViewById(R.id.tv_location);

        // Reports the POI last given to setPOI, which is still null if setPOI was never called.
        startNavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onStartNavClicked(poi);
                }
            }
        });

        rlPoiHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPoiClicked(poi);
                }
            }
        });

        rlNavHolder = bottomView.findViewById(R.id.rl_nav_holder);
        navTimeText = bottomView.findViewById(R.id.tv_nav_time);
        navDistanceText = bottomView.findViewById(R.id.tv_nav_distance);
        destNameText = bottomView.findViewById(R.id.tv_dest_name);
        rlBypass = bottomView.findViewById(R.id.rl_bypass);
        iconImage = bottomView.findViewById(R.id.iv_icon);
    }

    /**
     * Pixel offset reached by the last button animation. The next animation starts from here, so
     * the buttons do not jump back to their resting place first.
     */
    private float lastTranslationY = 0;

    /**
     * Converts dp to pixels and moves both buttons together. Example: translateAmount -80 at
     * density 3 moves both from the previous offset to -240 px over 300 ms.
     */
    private void setIndoorBtnAnimation(float translateAmount) {
        float density = this.getResources().getDisplayMetrics().density;
        float translateAmountPix = translateAmount * density;

        ObjectAnimator animation1 = ObjectAnimator.ofFloat(indoorButton, "translationY", lastTranslationY, translateAmountPix);
        animation1.setDuration(animDuration);
        animation1.setRepeatCount(0);
        animation1.setInterpolator(new LinearInterpolator());
        animation1.start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(googleMapLocateMeButton, "translationY", lastTranslationY, translateAmountPix);
        animation2.setDuration(animDuration);
        animation2.setRepeatCount(0);
        animation2.setInterpolator(new LinearInterpolator());
        animation2.start();

        lastTranslationY = translateAmountPix;
    }

    public void setBottomHolderStage(int stage) {
        this.stage = stage;
        // The listener is told before any view work, and is also told when the new stage equals
        // the old one.
        if (listener != null) {
            listener.onStageChanged(this.stage);
        }

        int delay = 0;

        // Stage 0 hides the holder
        if (stage == 0) {
            // Already hidden: only the insets and buttons are reset, and no slide-out is run.
            if (bottomView.getVisibility() == GONE) {
                mapConfig.pmpSetFloorControlContentInset(0, 0, 0, 0);
                mapConfig.pmpSetLocateMeButtonContentInset(0, 0);
                setIndoorBtnAnimation(0);
                return;
            }
            mapConfig.pmpSetFloorControlContentInset(0, 0, 0, 0);
            mapConfig.pmpSetLocateMeButtonContentInset(0, 0);
            setIndoorBtnAnimation(0);
            // Slides down by the panel's own height. The view is set GONE only when the animation
            // ends, so it stays drawn while it moves.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(animDuration);
            animation.setRepeatCount(0);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    bottomView.setVisibility(GONE);
                }
            });
            bottomView.startAnimation(animation);

            return;
        }

        // A visible panel slides out first and is held off-screen by fill-after, and the slide-in
        // then waits animDuration. Stage 3, or a panel that is already gone, skips this and swaps
        // contents with no delay.
        if (bottomView.getVisibility() != GONE && stage != 3) {
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
            animation.setDuration(animDuration);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setRepeatCount(0);
            bottomView.startAnimation(animation);
            delay = animDuration;
        }

        // All three holders are hidden and then at most one is shown again; this method never
        // shows rlBypass.
        rlPoiHolder.setVisibility(GONE);
        rlNavHolder.setVisibility(GONE);
        rlBypass.setVisibility(GONE);

        // Stage 1 shows neither holder
        if (stage == 2 || stage == 3) {
            rlNavHolder.setVisibility(VISIBLE);
        } else if (stage == 4) {
            rlPoiHolder.setVisibility(VISIBLE);
        }

        // The default offset lifts the buttons by the panel height. In stage 1 with indoor
        // location detected, it uses the search overview's collapsed height plus 20, and the
        // insets use that height plus 10.
        float btnOffset = -collapsedHeight;

        if (stage == 1) {
            mapConfig.pmpSetFloorControlContentInset(0, isIndoorLocationDetected() ? SearchOverView.collapsedHeight + 10 : collapsedHeight, 0, 0);
            mapConfig.pmpSetLocateMeButtonContentInset(0, isIndoorLocationDetected() ? SearchOverView.collapsedHeight + 10 : collapsedHeight);
            if (isIndoorLocationDetected()) {
                btnOffset = -(SearchOverView.collapsedHeight + 20);
            }
        } else {
            mapConfig.pmpSetFloorControlContentInset(0, collapsedHeight, 0, 0);
            mapConfig.pmpSetLocateMeButtonContentInset(0, collapsedHeight);
        }

        setIndoorBtnAnimation(btnOffset);

        final int delay_copy = delay;
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Made visible before the slide-up, which starts one full height below and ends at
                // the resting position.
                bottomView.setVisibility(VISIBLE);

                Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
                animation.setDuration(animDuration);
                animation.setFillAfter(true);
                animation.setFillEnabled(true);
                animation.setRepeatCount(0);
                bottomView.startAnimation(animation);
            }
        }, delay_copy);


    }

    public boolean isIndoorLocationDetected() {
        return indoorLocationDetected;
    }

    public int getBottomHolderStage() {
        return stage;
    }

    public void setBottomHolderListener(BottomHolderListener listener) {
        this.listener = listener;
    }

    public void setDestinationIcon(String iconPath) {
        PMPUtil.loadImage(iconImage, iconPath);
    }

    public void setDestinationName(String name) {
        destNameText.setText(name);
    }

    public void setGoogleMapLocateMeButtonReference(Button b) {
        googleMapLocateMeButton = b;
    }

    public void setIndoorButtonReference(Button b) {
        indoorButton = b;
    }

    /**
     * Read only on the next setBottomHolderStage call, so it must be set before changing to stage
     * 1 to affect the insets and offset.
     */
    public void setIndoorLocationDetected(boolean indoorLocationDetected) {
        this.indoorLocationDetected = indoorLocationDetected;
    }

    public void setNavDistance(String distance) {
        navDistanceText.setText(distance);
    }

    public void setNavTime(String time) {
        navTimeText.setText(time);
    }

    public void setOverViewModeEnable(boolean overViewMode) {
        this.overViewModeEnabled = overViewMode;
    }

    public void setPMPMapConfigReference(PMPMapConfig config) {
        mapConfig = config;
    }

    /**
     * poi must not be null, because its name is read directly. If no category or map is found, the
     * icon or the location text keeps whatever it showed before.
     */
    public void setPOI(Pois poi) {
        this.poi = poi;
        PoiCategories category = PMPUtil.getPoiCategoriesOf(getContext(), poi);
        if (category != null) {
            PMPUtil.loadImage(iconImage, category.getImage());
        }

        nameText.setText(PMPUtil.getLocalizedText(poi.getName()));

        Maps map = PMPUtil.getMapOfPois(this.getContext(), poi);
        if (map != null) {
            locationText.setText(map.getName());
        }
    }
}
