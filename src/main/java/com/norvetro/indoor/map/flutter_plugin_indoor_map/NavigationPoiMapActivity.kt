/*
 * Launches a map activity for one POI external id. startActivity stores the id under
 * ARG_POIEXTERNALID, and onCreate reads it back and hands it to a new PMPMapFragment as a
 * one-element POI_IDS array and as SELECTED_POI_EXTERNALID. The fragment is then added to
 * map_container.
 */
package com.norvetro.indoor.map.flutter_plugin_indoor_map

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fensara.mapsdk.app.PMPMapFragment
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

class NavigationPoiMapActivity : RxAppCompatActivity() {

    companion object {
        const val TAG = "NavigationPoiMapActivity"
        const val ARG_POIEXTERNALID = "ARG_POIEXTERNALID"

        fun startActivity(context: Context, poiExternalId: String) {
            val intent = Intent(context, NavigationPoiMapActivity::class.java).apply {
                putExtra(
                    ARG_POIEXTERNALID,
                    poiExternalId
                )
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation_poi_map)

        // This is null if the activity was started without the extra, and that null then becomes
        // both the array's only element and the selected id.
        val externalId: String? =
            intent.getStringExtra(ARG_POIEXTERNALID)
        val fragment = PMPMapFragment()
        val bundle = Bundle()
        bundle.putStringArray("POI_IDS", arrayOf(externalId))
        bundle.putString("SELECTED_POI_EXTERNALID", externalId)
        // The arguments are set before the transaction so the fragment already holds them when it
        // is attached.
        fragment.arguments = bundle;

        supportFragmentManager.beginTransaction()
            .add(R.id.map_container, fragment)
            .commit()


    }
}
