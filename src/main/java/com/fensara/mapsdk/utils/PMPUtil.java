/*
 * Static helpers for the map SDK's screens: they pick localized text out of multi-language CMS
 * lists, look up maps, POIs, categories and promotions in the response data cached by
 * PMPDataManager, load remote images, and wrap dialogs, keyboard, permission and network checks.
 * getLocalizedText is the core that getPoiLocation, getPoiCategoryPath and normalizeName build on,
 * and it takes its default language from PMPMapSDK.getLangID(). The class keeps two lazily created
 * static objects: the preferences handle and one Volley queue. An image load stores its request in
 * the view's tag, so that a later load into the same view can cancel the earlier one. The lookups
 * scan lists in order and return the first match, or null.
 */
package com.fensara.mapsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Maps;
import com.fensara.mapsdk.cms.model.PoiCategories;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.cms.model.Promotions;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.sands.Category;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.external.PMPMapSDK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class PMPUtil {
    /**
     * Created on the first getPreferences call, using whichever context that caller passes, and
     * then reused for every later call.
     */
    private static SharedPreferences preferences;
    /**
     * One Volley queue is shared by both image loaders. It is created on the first load, from that
     * view's context.
     */
    private static RequestQueue requestQueue;
    private static HashMap<Integer, Promotions> promotionMap = new HashMap<>();

    public static SharedPreferences getPreferences(Context c) {
        if (preferences == null) {
            // The file is named "PMP" and is private to the app.
            preferences = c.getSharedPreferences("PMP", Context.MODE_PRIVATE);
        }

        return preferences;
    }

    /**
     * 顯示 dialog
     */
    public static AlertDialog showDialog(Context context,
                                         String title, String msg,
                                         String negText, String posText,
                                         DialogInterface.OnClickListener negCb, DialogInterface.OnClickListener posCb) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(negText, negCb)
                .setPositiveButton(posText, posCb);
        AlertDialog dialog = builder.create();
        if (dialog != null) dialog.show();

        return dialog;
    }

    /**
     * Formats in Hong Kong time, whatever the device's zone. A new formatter is built per call
     * because SimpleDateFormat instances are not thread-safe.
     */
    public static String formatTime(long timeInMillis, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        TimeZone timeZone = TimeZone.getTimeZone("Asia/Hong_Kong");
        dateFormat.setTimeZone(timeZone);
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        Date date = calendar.getTime();

        return dateFormat.format(date);
    }

    public static String formatMinutes(Context context, int second) {
        // Rounds up to whole minutes. For example, 59 s gives 1, 90 s gives ceil(1.5) = 2, and 0 s
        // gives 0.
        int minutes = (int) Math.ceil(second / 60.0);
        String result = "";

        if (second >= 0) {
            // Values of 0 or 1 minute both use the singular string with "1". Negative seconds, and
            // 9999 minutes or more, leave the empty result.
            if (minutes < 2) {
                String format = context.getResources().getString(R.string.PMPMAP_N_MIN);

                result = String.format(format, "1");

            } else if (minutes < 9999) {
                String format = context.getResources().getString(R.string.PMPMAP_N_MINS);

                result = String.format(format, "" + minutes);
            }
        }

        return result;
    }

    public static String getPoiLocation(Context context, Pois poi) {
        String location;

        // An empty location list yields "". So does localized text that is null or empty.
        if (poi.getLocation().size() > 0) {
            location = getLocalizedText(poi.getLocation());
        } else {
            location = "";
        }

        if (location == null || location.length() <= 0) {
            location = "";
        }

        return String.format("%s", location);
    }

    public static String getPoiCategoryPath(Context context, Poi poi) {
        String categoryPath = "";

        // A catalog id of 0 means the POI has no category, so the path stays "".
        if ((int) poi.getCatalogId() != 0) {
            // The result has the form "Category | Sub A | Sub B". Subcategories are appended in
            // the category's own order, not in the order of the POI's subcatalog ids.
            for (Category category : PMPServerManager.getShared(context).getSandsResponseData().getCategory()) {
                if ((int) poi.getCatalogId() == (int) category.getId()) {
                    categoryPath = "" + getLocalizedText(category.getName());

                    for (Category subcategory : category.getSubcategory()) {
                        for (int subcatalogId : poi.getSubcatalogId()) {
                            if ((int) subcategory.getId() == subcatalogId) {
                                categoryPath = categoryPath + " | " + getLocalizedText(subcategory.getName());
                            }
                        }
                    }
                    // Only the first category with a matching id is used.
                    break;
                }
            }
        }

        return categoryPath;
    }

    public static String getLocalizedText(ArrayList<?> languageBases) {
        return getLocalizedText(languageBases, PMPMapSDK.getLangID());
    }

    /**
     * languageBases may hold any objects that expose getLanguageId() returning a Double and
     * getContent() returning a String. langId 1 and any unknown id fall back to "en".
     */
    public static String getLocalizedText(ArrayList<?> languageBases, int langId) {
        String result = "";
        String language = "en";

        if (languageBases == null) {
            return "";
        }

        switch (langId) {
            case 1:
                break;
            case 2:
                language = "zh-hk";
                break;
            case 3:
                language = "zh-cn";
                break;
            case 4:
                language = "jp";
                break;
            case 5:
                language = "ko";
                break;
        }
        // Contents are compared against the id that PMPDataManager maps the chosen code to.
        int targetId = PMPDataManager.getLanguageIdByCode(language);
        // The first non-null content in list order is kept as the fallback, even if it is empty.
        Boolean firstFound = false;
        // Items are read by reflection through getLanguageId() and getContent()
        for (Object languageBase : languageBases) {
            Class<?> languageBaseClass = languageBase.getClass();
            try {

                Method getLanguageIdMethod = languageBaseClass.getMethod("getLanguageId");
                Method getContentMethod = languageBaseClass.getMethod("getContent");

                double languageId = (Double) getLanguageIdMethod.invoke(languageBase);
                String currText = (String) getContentMethod.invoke(languageBase);

                // Only non-empty text in the target language returns early. For example, [en
                // "Shop", zh-hk ""] with langId 2 has no usable zh-hk entry, so it returns "Shop".
                if ((targetId == languageId) && (currText != null)) {
                    if (currText.length() > 0) {
                        return currText;
                    }
                }

                if (firstFound == false && currText != null) {
                    result = currText;
                    firstFound = true;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The localized name made comparable for sorting: trimmed, inner white space collapsed to one
     * space, lower case.
     */
    public static String normalizeName(ArrayList<?> names) {
        // For example, "  Cafe   Deco " becomes "cafe deco".
        return getLocalizedText(names).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With nothing focused, a new View is made so that there is still a view to read a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setImageWithFade(final ImageView imageView, final Bitmap bitmap) {
        if (imageView == null || bitmap == null) return;
        final Context context = imageView.getContext();
        if (context == null) return;

        // The two animations run in sequence. The bitmap is swapped only when the fade-out ends,
        // and then the fade-in starts on the same view.
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                imageView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(fadeOut);
    }

    public static void loadImage(final ImageView imageView, final String url) {
        loadImage(imageView, url, false);
    }

    public static void loadImage(final ImageView imageView, final String url, final boolean fade) {
        // URLs without a host, such as relative paths, are ignored and no request is made.
        if (imageView == null || TextUtils.isEmpty(url) || Uri.parse(url).getHost() == null) {
            return;
        }
        String tag = "ImageError";

        // Within this class, an ImageRequest is stored as a view tag only after the queue exists,
        // so the queue is non-null here. The cancel uses the earlier request's tag, which is its
        // URL, so it cancels every queued request tagged with that URL.
        if (imageView.getTag() instanceof ImageRequest) {
            requestQueue.cancelAll(((ImageRequest) imageView.getTag()).getTag());
        }

        Response.Listener listener = new Response.Listener<Bitmap>() {
            public void setBitmap(Bitmap bitmap) {
                if (imageView.getContext() == null || imageView == null) return;
                if (fade) {
                    setImageWithFade(imageView, bitmap);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onResponse(Bitmap response) {
                setBitmap(response);
            }
        };

        // Volley decodes the bitmap to fit within 512 by 512.
        int width = 512;
        int height = 512;
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "Error:" + error);
            }
        };

        ImageRequest imageRequest = new ImageRequest(url, listener, width, height, Bitmap.Config.ARGB_8888, errListener);
        // The URL tag is what a later loadImage into the same view passes to cancelAll.
        imageRequest.setTag(url);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(imageView.getContext());
        }

        requestQueue.add(imageRequest);

        // Remembers the pending request so that the next load into this view can cancel it.
        imageView.setTag(imageRequest);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null permission array counts as granted.
        if (permissions == null) return true;

        // From API 23 on, every listed permission must be granted at runtime. The first denied one
        // makes the result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            // Below API 23 only the CAMERA entry is tested, and the result of that test is
            // returned at once.
            for (String permission : permissions) {

                if (Manifest.permission.CAMERA.equals(permission)) {
                    if (ContextCompat.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_DENIED) {
                        return false;
                    }

                    // Before API 23 the camera can only be tested by opening it
                    Camera camera = null;
                    try {
                        camera = Camera.open();
                        if (camera == null) {
                            return false;
                        }

                        // Reading and writing the parameters back confirms that the camera is
                        // usable, not just that it opened.
                        Camera.Parameters param = camera.getParameters();
                        camera.setParameters(param);
                    } catch (Throwable e) {
                        return false;
                    } finally {
                        // The camera is always released so that other code can open it. A failed
                        // release counts as no permission.
                        if (camera != null) {
                            try {
                                camera.release();
                            } catch (Throwable e) {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * 獲得 poi 所屬的 map
     */
    public static Maps getMapOfPois(Context context, Pois pois) {
        // A null POI, or a map id with no match, returns null.
        if (pois != null) {
            PMPDataManager dm = PMPDataManager.getInstance(context);
            ResponseData res = dm.getResponseData();

            for (Maps map : res.getMaps()) {
                if (map.getId() == pois.getMapId()) {
                    return map;
                }
            }
        }

        return null;
    }

    /**
     * 用 poi id 獲得 poi
     */
    public static Pois getPoisById(Context context, int id) {
        // Returns the first POI whose id matches, or null if none does.
        PMPDataManager dm = PMPDataManager.getInstance(context);
        ResponseData res = dm.getResponseData();

        for (Pois pois : res.getPois()) {
            if (pois.getId() == id) {
                return pois;
            }
        }

        return null;
    }

    /**
     * Works like loadImage without fading. Here the tag is the view's string form, so a new load
     * cancels only requests started for this view.
     */
    public static void loadImageTagged(final ImageView imageView, final String url) {
        if (imageView == null || TextUtils.isEmpty(url) || Uri.parse(url).getHost() == null) {
            return;
        }
        String tag = "ImageError";

        if (imageView.getTag() instanceof ImageRequest) {
            requestQueue.cancelAll("" + imageView);
        }

        Response.Listener listener = new Response.Listener<Bitmap>() {
            public void setBitmap(Bitmap bitmap) {
                if (imageView.getContext() == null || imageView == null) return;
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onResponse(Bitmap response) {
                setBitmap(response);
            }
        };

        int width = 512;
        int height = 512;
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(tag, "Error:" + error);
            }
        };

        ImageRequest imageRequest = new ImageRequest(url, listener, width, height, Bitmap.Config.ARGB_8888, errListener);
        imageRequest.setTag("" + imageView);

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(imageView.getContext());
        }

        requestQueue.add(imageRequest);

        imageView.setTag(imageRequest);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static PoiCategories getPoiCategoriesOf(Context context, Pois poi) {
        if (poi != null) {
            PMPDataManager dm = PMPDataManager.getInstance(context);
            ResponseData res = dm.getResponseData();

            // The order of the response's categories decides the result, not the order of the
            // POI's ids. For example, POI ids [7, 3] with categories listed as [3, 7] return
            // category 3.
            for (PoiCategories category : res.getPoiCategories()) {
                for (Integer poiCategoryId : poi.getPoiCategoryIds()) {
                    if (poiCategoryId.intValue() == (int) category.getId()) {
                        return category;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 用 reference id 獲得 promotion
     */
    public static Promotions getPromotionById(Context context, int id) {
        PMPDataManager dm = PMPDataManager.getInstance(context);
        ResponseData res = dm.getResponseData();

        // If the response data or its promotion list is null, the result is null.
        if (res != null && res.getPromotions() != null) {
            for (Promotions p : res.getPromotions()) {
                for (int promotionRId : p.getReferenceIds()) {
                    if (promotionRId == id) {
                        return p;
                    }
                }
            }
        }

        return null;
    }
}
