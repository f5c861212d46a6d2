/*
 * Shows a voice on/off panel whose two buttons flip the disabled flag on a TTSEngine that each
 * panel creates for itself. The buttons are looked up and wired in onFinishInflate, so they do
 * nothing before inflation. Each click sets the flag and swaps both icons at once. The "on" icon
 * for the disable button comes from the SDK's UI settings, while every other icon is a fixed
 * drawable. Until the first click, the icons are whatever the layout supplies.
 */
package com.fensara.mapsdk.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenmeria.pmpmap.tts.TTSEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;

/**
 * Panel with enable/disable voice buttons, which switch its voice engine's flag and swap the icons.
 */
public class TTSControlPanelView extends RelativeLayout {
    private ImageButton enableButton;
    private ImageButton disableButton;
    private ListView languageList;
    /**
     * A panel-private engine instance, created with the view; the buttons change only its disabled
     * field.
     */
    private TTSEngine ttsEngine = new TTSEngine();

    public TTSControlPanelView(Context context) {
        super(context);
    }

    public TTSControlPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTSControlPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TTSControlPanelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        enableButton = (ImageButton)findViewById(R.id.btn_tts_enable);
        disableButton = (ImageButton)findViewById(R.id.btn_tts_disable);
        languageList = (ListView)findViewById(R.id.lv_tts_language);

        // Turning voice on clears the engine flag, then shows the enable button as on and the
        // disable button as off.
        enableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ttsEngine != null) {
                    ttsEngine.disabled = false;
                    enableButton.setImageResource(R.drawable.icon_voice_enable_on);
                    disableButton.setImageResource(R.drawable.icon_voice_disable_off);
                }
            }
        });

        // Turning voice off sets the flag, shows the enable button as off and uses the
        // SDK-configured image for the active disable button.
        disableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ttsEngine != null) {
                    ttsEngine.disabled=true;
                    enableButton.setImageResource(R.drawable.icon_voice_enable_off);
                    disableButton.setImageResource(PMPMapSDK.getMapUISetting().getTtsButtonOnImageResource());
                }
            }
        });

    }
}
