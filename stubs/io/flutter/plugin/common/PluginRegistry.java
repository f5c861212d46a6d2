// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry: the v1 Registrar a host hands to
// a plugin's registerWith.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

    interface Registrar {
        Context context();

        Activity activity();

        BinaryMessenger messenger();
    }
}
