/*
 * Shows the details of one point of interest, looked up by its external id through the map SDK:
 * its name, description, category, address, business info, a banner image, and direction and call
 * actions. onCreate and onNewIntent both read the id extra and hand it to updateUI. updateUI
 * forces the SDK language onto the resources, fetches the Poi and binds every view; if the SDK
 * returns no Poi, nothing is bound. Scrolling the app bar fades a menu card and shrinks the
 * description's top margin. Click streams are disposed when the activity reaches DESTROY.
 */
package com.zenmeria.sands.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.zenmeria.sands.widget.CustomToolbar
import com.norvetro.indoor.map.flutter_plugin_indoor_map.NavigationPoiMapActivity
import com.norvetro.indoor.map.flutter_plugin_indoor_map.R
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.view.RxView
import com.fensara.mapsdk.cms.model.sands.Poi
import com.fensara.mapsdk.external.PMPMapSDK
import com.fensara.mapsdk.utils.PMPUtil
import com.trello.rxlifecycle3.android.ActivityEvent

import java.util.Locale

class POIDetailsActivity : RxAppCompatActivity() {
    private val poiDetailsViewModel by lazy {
        ViewModelProviders.of(this).get(POIDetailsViewModel::class.java)
    }

    /**
     * Poi from the latest updateUI call; null when the SDK has no match for the id.
     */
    private var mPoi: Poi? = null
    /**
     * Full top margin of the description view in pixels, converted from 38dp on each updateUI
     * call.
     */
    private var mDescViewMarginTop = 0

    /**
     * Runs when an existing instance receives a new launch. A missing extra becomes an empty id,
     * so the view is rebuilt from whatever the SDK returns for it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val poiExternalId = intent?.getStringExtra(ARG_POIEXTERNALID).orEmpty()
        updateUI(poiExternalId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The locale is applied before super.onCreate and setContentView so that the layout is
        // inflated with strings and images for the SDK language.
        setLang()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi_details)
        val poiExternalId = intent.getStringExtra(ARG_POIEXTERNALID).orEmpty()
        updateUI(poiExternalId)
    }

    /**
     * Called from both onCreate and onNewIntent. It sets the language again and then rebinds
     * titles, images and listeners for the given id.
     */
    private fun updateUI(poiExternalId: String) {
        setLang()
        // For example, at a display density of 3.0, 38dp gives 114 px.
        mDescViewMarginTop = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            38f,
            resources.displayMetrics
        ).toInt()
        mPoi = PMPMapSDK.getPoiByExternalId(poiExternalId)
        mPoi?.let {
            val toolbar = findViewById<CustomToolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            findViewById<TextView>(R.id.toolbar_title_2).text = (PMPUtil.getLocalizedText(it.name)).orEmpty()
            findViewById<ImageView>(R.id.toolbar_left_2).setOnClickListener { _ ->
                finish()
            }

            // The offset runs from 0 when expanded to -totalScrollRange when collapsed, so
            // collapsingAlpha runs from 0 to 1 and the menu card's alpha goes from 1 down to 0.
            findViewById<AppBarLayout>(R.id.appbar)
                .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, scrollRangeVerticalOffset ->
                    findViewById<CardView>(R.id.menu_view).visibility = View.VISIBLE
                    val collapsingAlpha =
                        Math.abs(scrollRangeVerticalOffset).toFloat() / appBarLayout.totalScrollRange;
                    findViewById<CardView>(R.id.menu_view).alpha = 1 - collapsingAlpha

                    val lp =
                        findViewById<LinearLayout>(R.id.desc_view).layoutParams as ViewGroup.MarginLayoutParams
                    // A margin of 0 is first restored to the full value; otherwise the margin
                    // shrinks with the collapse fraction. With 114 px and a fraction of 0.5, it
                    // becomes 114 - 57 = 57.
                    lp.setMargins(
                        lp.leftMargin,
                        if (lp.topMargin == 0) mDescViewMarginTop else mDescViewMarginTop - (collapsingAlpha * mDescViewMarginTop).toInt(),
                        lp.rightMargin,
                        lp.bottomMargin
                    )
                    // When the bar is fully collapsed, the margin is set to 0 and the card is
                    // hidden. The next callback sees 0 and restores the full margin before it
                    // scales again.
                    if (Math.abs(scrollRangeVerticalOffset) - appBarLayout.totalScrollRange == 0) {
                        lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin)
                        findViewById<CardView>(R.id.menu_view).visibility = View.GONE
                    }
                    // Assigning the params back makes the view lay out again with the new margin.
                    findViewById<LinearLayout>(R.id.desc_view).layoutParams = lp

                })

            // A non-empty remote image URL takes priority; otherwise a bundled banner is chosen
            // from merchantAreaId and the SDK language id.
            if (!TextUtils.isEmpty(it.largeImgUrl)) {
                findViewById<SimpleDraweeView>(R.id.banner).setImageURI(it.largeImgUrl)
            } else {
                // Areas 1 to 4 each have their own image set. Language id 2 picks the tc image, 3
                // picks the sc image, and any other id picks the en image. Any other area falls
                // back to the venetian en image.
                when (it.merchantAreaId.toInt()) {
                    1 -> {
                        when (PMPMapSDK.getLangID()) {
                            2 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_venetian_l_tc_3x
                                )
                            }
                            3 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_venetian_l_sc_3x
                                )
                            }
                            else -> findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                R.mipmap.poi_offline_venetian_l_en_3x
                            )
                        }
                    }
                    2 -> {
                        when (PMPMapSDK.getLangID()) {
                            2 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_fourseason_l_tc_3x
                                )
                            }
                            3 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_fourseason_l_sc_3x
                                )
                            }
                            else -> findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                R.mipmap.poi_offline_fourseason_l_en_3x
                            )
                        }
                    }
                    3 -> {
                        when (PMPMapSDK.getLangID()) {
                            2 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_cotaicentral_l_tc_3x
                                )
                            }
                            3 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_cotaicentral_l_sc_3x
                                )
                            }
                            else -> findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                R.mipmap.poi_offline_cotaicentral_l_en_3x
                            )
                        }
                    }
                    4 -> {
                        when (PMPMapSDK.getLangID()) {
                            2 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_parisian_l_tc_3x
                                )
                            }
                            3 -> {
                                findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                    R.mipmap.poi_offline_parisian_l_sc_3x
                                )
                            }
                            else -> findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                                R.mipmap.poi_offline_parisian_l_en_3x
                            )
                        }
                    }
                    else -> findViewById<SimpleDraweeView>(R.id.banner).setActualImageResource(
                        R.mipmap.poi_offline_venetian_l_en_3x
                    )
                }
            }
            findViewById<TextView>(R.id.desc).text = PMPUtil.getLocalizedText(it.description)
            findViewById<TextView>(R.id.overview).text = PMPUtil.getLocalizedText(it.name).orEmpty()
            findViewById<TextView>(R.id.category).text =
                PoiCategoryFormatter.format(this@POIDetailsActivity, it).orEmpty()


            // Opens the indoor navigation map for the same external id. The subscription is
            // disposed on DESTROY, so the click cannot start an activity from a destroyed one.
            RxView.clicks(findViewById<LinearLayout>(R.id.direction))
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe {
                    NavigationPoiMapActivity.startActivity(this@POIDetailsActivity, poiExternalId)
                }

            // The phone number is trimmed and is empty when null or blank. Gray text marks the
            // call action as unavailable, and black marks it as usable.
            val phoneNumber = (it.phone?.trim()).orEmpty()
            if (TextUtils.isEmpty(phoneNumber)) {
                findViewById<TextView>(R.id.txt_call).setTextColor(
                    ContextCompat.getColor(
                        this@POIDetailsActivity,
                        R.color.gray_153
                    )
                )
            } else {
                findViewById<TextView>(R.id.txt_call).setTextColor(
                    ContextCompat.getColor(
                        this@POIDetailsActivity,
                        R.color.black
                    )
                )
            }
            // The click stays subscribed even with no number; the empty check inside makes it do
            // nothing.
            RxView.clicks(findViewById<LinearLayout>(R.id.call))
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe {
                    if (TextUtils.isEmpty(phoneNumber)) {
                        return@subscribe
                    }
                    var phone = phoneNumber
                    // A leading "+" is added when absent, so "12345" is dialled as "+12345".
                    if (phone.startsWith("+").not()) {
                        phone = "+$phone"
                    }
                    // ACTION_DIAL only opens the dialer with the number filled in; it places no
                    // call by itself.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }


            findViewById<TextView>(R.id.address_tv).text = PMPUtil.getLocalizedText(it.address).orEmpty()
            findViewById<TextView>(R.id.time_tv).text = PMPUtil.getLocalizedText(it.businessInfo).orEmpty()
        }
    }

    /**
     * Maps language ids 1 to 5 to locales and changes the activity's resource configuration in
     * place. Any other id leaves the configuration unchanged.
     */
    private fun setLang() {
        val locale: Locale? = when (PMPMapSDK.getLangID()) {
            1 -> Locale.ENGLISH
            2 -> Locale.TRADITIONAL_CHINESE
            3 -> Locale.SIMPLIFIED_CHINESE
            4 -> Locale.JAPANESE
            5 -> Locale.KOREA
            else -> null
        }
        locale?.let {
            val dm = resources.displayMetrics
            val conf = resources.configuration
            conf.locale = it
            resources.updateConfiguration(conf, dm)
        }
    }

    companion object {
        const val TAG = "POIDetailsActivity"
        const val ARG_POIEXTERNALID = "ARG_POIEXTERNALID"
        /**
         * Launches the screen with the id stored under ARG_POIEXTERNALID, the key that onCreate
         * and onNewIntent read.
         */
        fun startActivity(context: Context, poiExternalId: String) {
            val intent = Intent(context, POIDetailsActivity::class.java)
            intent.putExtra(ARG_POIEXTERNALID, poiExternalId)
            context.startActivity(intent)
        }
    }
}
