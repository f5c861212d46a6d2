/*
 * Opens a map screen. startActivity launches this activity with a bare intent, and onCreate
 * inflates activity_navigation_map and adds a new PMPMapFragment, with no arguments, into the
 * map_container view. The RxAppCompatActivity base class supplies lifecycle events for RxLifecycle
 * bindings.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fensara.mapsdk.app.PMPMapFragment
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

class NavigationMapActivity : RxAppCompatActivity() {

    companion object {
        const val TAG = "NavigationMapActivity"
        fun startActivity(context: Context) {
            val intent = Intent(context, NavigationMapActivity::class.java)

            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_map)

        val fragment = PMPMapFragment();
        supportFragmentManager.beginTransaction().add(R.id.map_container, fragment).commit()
    }
}
