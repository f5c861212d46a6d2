/*
 * Shows the location settings screen, keeps its values in the PREF_PMP_LOCATION_SETTINGS
 * preferences file, and pushes each changed value at once to the indoor location manager, the map
 * config or the core engine. The Record and Playback switches drive the shared location manager.
 * Stopping a recording saves its data to pmp-log/log.csv on external storage, and starting
 * playback reads that file back to replay it. After a Record or Playback change, both switches are
 * reset from the manager's actual state rather than the requested one.
 */
package com.zenmeria.pmpmap;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;

import com.zenmeria.pmpmap.core.CoreEngine;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.location.PMPLocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class PMPConfigActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns the whole of pmp-log/log.csv as one string, read in 2048-char chunks. If the file is
     * missing or a read fails, the exception is printed and whatever was read so far is returned.
     * With nothing read that is an empty string, which the callers treat as no recording.
     */
    public String readLogFile() {
        StringBuilder contents = new StringBuilder();
        try {
            File directory = Environment.getExternalStorageDirectory();
            File pathfile = new File(directory.getAbsolutePath() + "/pmp-log/");

            File file = new File(new File(pathfile, "log.csv").getAbsolutePath());

            //Read text from file
            BufferedReader reader = new BufferedReader(new FileReader(file));
            char[] buf = new char[2048];
            int numRead = 0;
            // read returns -1 only at end of file, and numRead bounds each append so that stale
            // chars left from a longer earlier chunk are not copied.
            while ((numRead = reader.read(buf)) != -1) {
                contents.append(buf, 0, numRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return contents.toString();
    }

    /**
     * The stream opens without append, so each saved recording replaces the previous one. mkdir
     * creates only the pmp-log folder and does nothing if it exists. Bytes use the platform
     * default charset, and errors are printed and dropped, so the caller cannot tell whether the
     * save worked.
     */
    public void writeLogFile(String content) {
        File directory = Environment.getExternalStorageDirectory();
        File pathfile = new File(directory.getAbsolutePath() + "/pmp-log/");
        pathfile.mkdir();
        File file = new File(new File(pathfile, "log.csv").getAbsolutePath());

        FileOutputStream output;
        try {
            output = new FileOutputStream(file);
            output.write(content.getBytes());
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource so the switches read and write this
		// named file. PMPIndoorLocationManager writes the floor prediction value to the same file.
		getPreferenceManager().setSharedPreferencesName("PREF_PMP_LOCATION_SETTINGS");
		addPreferencesFromResource(R.xml.options);

		getPreferenceScreen().getSharedPreferences();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
        // The stored switch values may differ from the manager's state, so both are set from it.
        // The keys must exist in R.xml.options, or findPreference returns null and setChecked
        // throws.
        SwitchPreference pref = (SwitchPreference) getPreferenceManager().findPreference("Record");
        pref.setChecked(PMPLocationManager.getShared().isRecording());
        SwitchPreference pref2 = (SwitchPreference) getPreferenceManager().findPreference("Playback");
        pref2.setChecked(PMPLocationManager.getShared().isPlayback());

        // Runtime permission requests exist from API 23 onward, and both requests use request code
        // 1.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
	}

	/**
	 * Several separate chains test the key, and a key that matches none is ignored. Int and float
	 * keys must be stored with those types, since SharedPreferences throws ClassCastException on a
	 * type mismatch.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
        PMPIndoorLocationManager manager = PMPIndoorLocationManager.getSharedPMPManager(this);
        PMPMapConfig cf = PMPMapConfig.getSharedConfig();
		if (key.equals(getString(R.string.Preference_EnableLog))) {
            manager.setEnableLog(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_EnableLowPassFilter))) {
            manager.setEnableLowPassFilter(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_EnableMaxNumOfBeaconsDetection))) {
            manager.setEnableMaxNumOfBeaconsDetection(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_EnableMovingAverage))) {
            manager.setEnableMovingAverage(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_EnableBeaconAccuracyFilter))) {
            manager.setEnableBeaconAccuracyFilter(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_EnableKalmanFilter))) {
            manager.setEnableKalmanFilter(sharedPreferences.getBoolean(key, false));
		} else if (key.equals(getString(R.string.Preference_Record))) {
            // Record turned off saves the returned data only when it is non-empty, so an empty
            // session does not overwrite an earlier log.
            if(!sharedPreferences.getBoolean(key, false)) {
                String recordData = PMPLocationManager.getShared().stopRecording();
                if (recordData != null && recordData.length() > 0) {
                      writeLogFile(recordData);
                }
            } else {
                // Recording and playback are kept exclusive by stopping playback first. finish
                // closes the screen but does not return, so the switch sync below still runs.
                if (sharedPreferences.getBoolean(getString(R.string.Preference_Playback), false)) {
                    PMPLocationManager.getShared().stopPlayBack();
                }
                PMPLocationManager.getShared().startRecording();
                finish();
            }
            // Setting the switches persists them, and a changed value calls this listener again
            // for that key. For example, if recording did not start, Record is set back to false
            // and the off branch runs.
            SwitchPreference pref = (SwitchPreference) getPreferenceManager().findPreference("Record");
            pref.setChecked(PMPLocationManager.getShared().isRecording());
            SwitchPreference pref2 = (SwitchPreference) getPreferenceManager().findPreference("Playback");
            pref2.setChecked(PMPLocationManager.getShared().isPlayback());
		} else if (key.equals(getString(R.string.Preference_Playback))) {
            if (!sharedPreferences.getBoolean(key, false)) {
                PMPLocationManager.getShared().stopPlayBack();
            }
            else {
                // A running recording is stopped and saved first, so the playback replays the
                // session that just ended rather than an older file.
                if (sharedPreferences.getBoolean(getString(R.string.Preference_Record), false)) {
                    String recordData = PMPLocationManager.getShared().stopRecording();
                    if (recordData != null && recordData.length() > 0) {
                        Log.e("PMPConfigActivity", "Write record " + recordData);
                        writeLogFile(recordData);
                    }
                }
                // An empty or unreadable log leaves playback off and the screen open, and the sync
                // below resets Playback to false.
                String data = readLogFile();
                if (data != null && data.length() > 0) {
                    PMPLocationManager.getShared().startPlayBack(data);
                    finish();
                }
            }
            SwitchPreference pref = (SwitchPreference) getPreferenceManager().findPreference("Record");
            pref.setChecked(PMPLocationManager.getShared().isRecording());
            SwitchPreference pref2 = (SwitchPreference) getPreferenceManager().findPreference("Playback");
            pref2.setChecked(PMPLocationManager.getShared().isPlayback());
        }

        // The floor beacon count defaults to 3 when unset, and the other int settings default to
        // 0.
        if (key.equals(getString(R.string.Preference_MaxNumOfBeaconsDetection))) {
            manager.setMaxNumOfBeaconsDetection(sharedPreferences.getInt(key, 0));
		} else if (key.equals(getString(R.string.Preference_NumOfMovingAverageSample))) {
            manager.setNumOfMovingAverageSample(sharedPreferences.getInt(key, 0));
		} else if (key.equals(getString(R.string.Preference_NumOfFloorBeaconDetection))) {
            manager.setNumOfFloorBeaconDetection(sharedPreferences.getInt(key, 3));
		}

        if (key.equals(getString(R.string.Preference_LowPassFilterFactor))) {
            manager.setLowPassFilterFactor(sharedPreferences.getFloat(key, 0));
        }

        if (key.equals(getString(R.string.Preference_EnableFloorSwitchingFilters))) {
            manager.setEnableFloorSwitchingFilters(sharedPreferences.getBoolean(key, false));
        } else if (key.equals(getString(R.string.Preference_Floor_Predict))) {
            // Changes to the floor prediction key are not applied here
        } else if (key.equals(getString(R.string.Preference_BeaconAccuracyFilter))) {
            manager.setBeaconAccuracyFilter(sharedPreferences.getInt(key, 0));
        } else if (key.equals(getString(R.string.Preference_WalkingDistanceBuffer))) {
            // The stored value is divided by 100, so for example 150 becomes 1.5f in the map
            // config.
            cf.setWalkingDistanceBuffer(sharedPreferences.getFloat(key, 0f)/100f);
        } else if (key.equals(getString(R.string.Preference_Debug))) {
            // Debug and the routing thresholds below go to the core engine singleton, not to the
            // location manager.
            CoreEngine.getInstance().setDebug(sharedPreferences.getBoolean(key, false));
        } else if (key.equals(getString(R.string.Preference_DestinationThreshold))) {
            float v = sharedPreferences.getFloat(key, 0f);
            CoreEngine.getInstance().setDestinationThreshold(v);
        } else if (key.equals(getString(R.string.Preference_PassDestinataionThreshold))) {
            float v = sharedPreferences.getFloat(key, 0f);
            CoreEngine.getInstance().setBypassDestinationThreshold(v);
        } else if (key.equals(getString(R.string.Preference_RerouteThreshold))) {
            float v = sharedPreferences.getFloat(key, 0f);
            CoreEngine.getInstance().setRerouteThreshold(v);
        } else if (key.equals(getString(R.string.Preference_PathForeSeeingDistance))) {
            int v = sharedPreferences.getInt(key, 0);
            CoreEngine.getInstance().setPathForeSeeingDistance(v);
        } else if (key.equals(getString(R.string.Preference_DirectionPredictionMode))) {
            int v = sharedPreferences.getInt(key, 0);
            CoreEngine.getInstance().setDirectionPredictionMode(v);
        }
	}
}
