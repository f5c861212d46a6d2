/*
 * Exercises the debug settings screen against the live singletons. Editing a preference and idling
 * the main looper must push the new value into CoreEngine and PMPLocationManager. Turning Record
 * on starts recording and closes the screen; a new screen still shows Record on, and turning
 * Playback on stops recording, starts playback of the written log and closes that screen too.
 * Playback is stopped at the end.
 */
package com.zenmeria.pmpmap;

import android.app.Application;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;

import com.fensara.mapsdk.location.PMPLocationManager;
import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The debug settings screen: changed settings reach the engine and positioning; record, then play the log back. */
@RunWith(RobolectricTestRunner.class)
public class PMPConfigActivityTest {

    @Test
    public void settingsArePushedLiveAndTheSwitchesRecordAndPlayBack() {
        Application app = RuntimeEnvironment.getApplication();
        PMPIndoorLocationManager.getSharedPMPManager(app).onCreate(app); // as the SDK starts
        // The screen works on this shared location manager, so its state is read here after each
        // change.
        PMPLocationManager location = PMPLocationManager.getShared();
        PMPConfigActivity config = Robolectric.buildActivity(PMPConfigActivity.class).setup().get();

        ((EditTextPreference) config.findPreference(app.getString(R.string.Preference_DestinationThreshold))).setText("7.5");
        ((EditTextPreference) config.findPreference(app.getString(R.string.Preference_NumOfFloorBeaconDetection))).setText("5");
        // The new values are only asserted after idling, once the main looper has run anything the
        // change posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The text "7.5" reaches the engine as the float 7.5.
        assertEquals(7.5f, CoreEngine.getInstance().getDestinationThreshold(), 0f);
        assertEquals(5, location.getNumOfFloorBeaconDetection());

        ((SwitchPreference) config.findPreference("Record")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(location.isRecording());
        // isFinishing shows the screen closed itself after the switch changed.
        assertTrue(config.isFinishing());

        // nothing was heard while recording, so the log written before is the one played back
        config.writeLogFile("0,10,500,100,1,0\n");
        // A fresh screen reads Record's saved state, so its switch is still on.
        PMPConfigActivity again = Robolectric.buildActivity(PMPConfigActivity.class).setup().get();
        assertTrue(((SwitchPreference) again.findPreference("Record")).isChecked());
        ((SwitchPreference) again.findPreference("Playback")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning Playback on turns recording off.
        assertFalse(location.isRecording());
        assertTrue(location.isPlayback());
        assertTrue(again.isFinishing());
        // Stops playback so it does not keep running into later tests in the same process.
        location.stopPlayBack();
    }
}
