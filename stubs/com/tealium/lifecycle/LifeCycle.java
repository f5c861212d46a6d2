// Stand-in for Tealium's lifecycle module (com.tealium.lifecycle.LifeCycle): with auto tracking on,
// it follows the app's activities and tracks "launch", "wake" and "sleep" events on the named
// Tealium instance.
package com.tealium.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tealium.library.Tealium;

import java.util.Collections;

public final class LifeCycle implements Application.ActivityLifecycleCallbacks {
    private final String instanceName;
    private int startedActivities;
    private boolean launched;

    private LifeCycle(String instanceName) {
        this.instanceName = instanceName;
    }

    public static LifeCycle setupInstance(String instanceName, Tealium.Config config, boolean isAutoTracking) {
        LifeCycle lifeCycle = new LifeCycle(instanceName);
        if (isAutoTracking) {
            config.getApplication().registerActivityLifecycleCallbacks(lifeCycle);
        }
        return lifeCycle;
    }

    private void track(String type) {
        Tealium tealium = Tealium.getInstance(instanceName);
        if (tealium != null) {
            // Only lifecycle_type is attached here, whereas Tealium's lifecycle module also adds
            // lifecycle data such as launch counts to these events.
            tealium.trackEvent(type, Collections.singletonMap("lifecycle_type", type));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            track(launched ? "wake" : "launch");
            launched = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            track("sleep");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
