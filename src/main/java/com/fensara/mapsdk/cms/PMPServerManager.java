/*
 * Process-wide singleton that fetches JSON text with Volley, mirrors it into files in the app's
 * files directory, and holds the parsed map and Sands responses for other classes. Every network
 * path applies the same shape check before handing text to the listener: a trimmed body whose
 * first and last characters are matching brackets. The cached download falls back to the last good
 * cache file when the network fails or a body is rejected. It sends a stored Last-Modified value
 * to make requests conditional. getShared(Context) must run before any request or cache read,
 * since all of them use the stored context and the queue it builds. Volley delivers the callbacks,
 * which clear the shared requesting flag.
 */
package com.fensara.mapsdk.cms;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fensara.mapsdk.cms.model.ResponseData;
import com.fensara.mapsdk.cms.model.Tags;
import com.fensara.mapsdk.cms.model.sands.Name;
import com.fensara.mapsdk.cms.model.sands.Poi;
import com.fensara.mapsdk.cms.model.sands.SandsResponseData;
import com.fensara.mapsdk.external.PMPMapSDK;
import com.fensara.mapsdk.utils.PMPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class PMPServerManager {
    private static final String PROJECT_ID = "YOUR_PROJECT_ID";
    private static final boolean isLocal = false;
    /**
     * Created by setContext and shared by every request; a request made before it exists throws
     * NullPointerException.
     */
    private RequestQueue requestQueue = null;
    /**
     * Set when a download starts and cleared in the response callbacks; isRequesting exposes it.
     */
    private boolean requesting = false;
    private static PMPServerManager shared;

    /**
     * Every non-null context replaces the stored one; the request queue is built on the first.
     * getShared() returns null until this has run once.
     */
    public static PMPServerManager getShared(Context context) {
        if (shared == null) {
            shared = new PMPServerManager();
        }
        if (context != null)
            shared.setContext(context);
        return shared;
    }

    public static PMPServerManager getShared() {
        return shared;
    }

    private  ResponseData serverResponse;

    private Context context;

    /**
     * Status code of the last response parsed by the conditional download; a 304 is recorded here
     * too.
     */
    private int previousStatusCode = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls
     * getShared(Context); that thread must have one.
     */
    private Handler handler = new Handler();

    public SandsResponseData getSandsResponseData() {
        return sandsResponseData;
    }

    private SandsResponseData sandsResponseData;

    public static final String TAG = "PMPServerManager";

    public <T> void downloadData(String url, final boolean useCache, final String cacheFileName, final Response.Listener<String> listener, final Response.ErrorListener errorListener)
    {
        // Defaults to GET.
        downloadData(url, useCache, cacheFileName, listener, errorListener, false);
    }
    /**
     * With useCache false, it fetches from the network and falls back to the cache file on
     * failure. With useCache true, it makes no request and serves only the cache file. In both
     * cases exactly one of listener or errorListener is called per attempt, and cacheFileName must
     * be non-null.
     */
    private <T> void downloadData(String url, final boolean useCache, final String cacheFileName, final Response.Listener<String> listener, final Response.ErrorListener errorListener, boolean post)
    {

        requesting = true;
        // The Last-Modified of the response in hand, stored once its body is in the cache file.
        final String[] lastModified = new String[1];
        // Handles network errors and rejected bodies. It serves the cache file if one passes the
        // shape check, and deletes a malformed file before reporting. The caller's errorListener
        // gets null whenever the cache was read but rejected, and gets the original error only
        // when no cache text exists.
        final Response.ErrorListener localErrorListener = new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {

                requesting = false;


                File dir = context.getFilesDir();
                File file = new File(dir, cacheFileName);
                String cached = null;
                if (file.exists()) {

                    try {
                        FileInputStream inputStream = new FileInputStream(file);


                        cached = IOUtils.toString(inputStream, "UTF-8");
                        inputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (cached != null && cached.length() > 0) {

                    char first = cached.charAt(0);
                    char last = cached.charAt(cached.length() - 1);
                    // Falls back to the last character for one-character text, so the indexing
                    // below stays in bounds.
                    char last2 = cached.length() > 1 ? cached.charAt(cached.length() - 2) : last;

                    // The check on the second-to-last character also accepts an object followed by
                    // one trailing character, such as a newline: "{...}\n" passes.
                    if ((first == '[' && last == ']') || (first == '{' && last == '}') || (first == '{' && last2 == '}'))
                        listener.onResponse(cached);
                    else {
                        file.delete();
                        errorListener.onErrorResponse(null);
                    }
                }
                else
                    errorListener.onErrorResponse(error);

            }
        };



        StringRequest stringRequest = new StringRequest(post?Request.Method.POST:Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                requesting = false;

                boolean success = false;
                // An empty body, which is what a 304 yields with the empty cache entry set below,
                // fails here and is served from the cache file instead.
                if (response.length() > 0) {
                    response = response.trim();

                    char first = response.charAt(0);
                    char last = response.charAt(response.length() - 1);
                    if ((first == '[' && last == ']') || (first == '{' && last == '}'))
                        success = true;
                }

                if (success) {
                    File dir = context.getFilesDir();

                    try {
                        File file = new File(dir, cacheFileName);
                        // The trimmed body overwrites the previous cache file. Write errors are
                        // only logged, and the listener still gets the body.
                        FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                        fileOutputStream.write(response.getBytes("UTF-8"));
                        fileOutputStream.close();
                        // The date is stored only after the file write succeeds, so
                        // If-Modified-Since is never sent for data the file does not hold.
                        if (lastModified[0] != null)
                            PMPUtil.getPreferences(context).edit().putString("Date_" + cacheFileName, lastModified[0]).commit();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    listener.onResponse(response);
                }
                else
                    localErrorListener.onErrorResponse(null);

            }
        }, localErrorListener)
        {
            private final String lastModifiedKey = "Date_"+cacheFileName;

            /**
             * Returns a list of extra HTTP headers to go along with this request. Can
             * throw {@link AuthFailureError} as authentication may be required to
             * provide these values.
             *
             * @throws AuthFailureError In the event of auth failure
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                // Volley's default header map is immutable, so it is copied before the conditional
                // header is added.
                Map<String, String> tempHeaders = new HashMap<String, String>(headers);

                // Makes the request conditional: the server may answer 304 while the stored
                // Last-Modified is still current. Without the cache file a 304 would leave no
                // data, so the request is then unconditional.
                String last_modified = PMPUtil.getPreferences(context).getString(lastModifiedKey, null);
                if (last_modified != null && new File(context.getFilesDir(), cacheFileName).exists())
                    tempHeaders.put("If-Modified-Since", last_modified);



                return tempHeaders;
            }



            /**
             * Returns a Map of parameters to be used for a POST or PUT request.  Can throw
             * {@link AuthFailureError} as authentication may be required to provide these values.
             *
             * <p>Note that you can directly override {@link #getBody()} for custom data.</p>
             *
             * @throws AuthFailureError in the event of auth failure
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley's default returns null, so a POST sent through this path has no form
                // body.
                Map<String, String> params = super.getParams();


                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Runs on Volley's network thread, before onResponse.
                previousStatusCode = response.statusCode;


                String value = response.headers.get("Last-Modified");


                // Kept for onResponse, which stores it only once the body has passed the shape check
                // and is in the cache file, so a later 304 always has that file's data behind it.
                lastModified[0] = value;


                return super.parseNetworkResponse(response);
            }
        };


        // Network path. The empty cache entry makes Volley hand back an empty body on a 304, and
        // onResponse turns that into a cache-file read.
        if (!useCache)
        {
            Cache.Entry entry = new Cache.Entry();
            entry.data = new byte[0];
            stringRequest.setCacheEntry(entry);
            // 20-second timeout with Volley's default retry count and a backoff multiplier of 1,
            // so every try gets the same timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            // Keeps Volley's own disk cache out of the way; the cache file is the only store.
            stringRequest.setShouldCache(false);
            requestQueue.add(stringRequest);
        }
        else
        {
            // Cache-only path. It runs synchronously, so the listener is called before this method
            // returns. A malformed file is deleted and errorListener gets null.
            File dir = context.getFilesDir();
            File file = new File(dir, cacheFileName);
            String cached = null;
            if(file.exists()){

                try {
                    FileInputStream inputStream = new FileInputStream(file);


                    cached = IOUtils.toString(inputStream, "UTF-8");
                    inputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (cached!= null && cached.length()>0) {

                char first = cached.charAt(0);
                char last = cached.charAt(cached.length() - 1);
                char last2 = cached.length() > 1 ? cached.charAt(cached.length() - 2) : last;

                if ((first == '[' && last==']') || (first == '{' && last=='}') || (first == '{' && last2=='}')) {
                    listener.onResponse(cached);
                    return;
                }
                file.delete();
            }
            errorListener.onErrorResponse(null);
        }


    }

    /**
     * Sends a request whose form fields come from getParams. Volley reads these only for POST, so
     * with post false they are not sent. Nothing is written to the cache file. A body that fails
     * the shape check reaches errorListener as null, while transport errors pass through
     * unchanged.
     */
    public <T> void callApi(String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, boolean post, final ArrayList<Integer> majorNos){


        StringRequest stringRequest = new StringRequest(post?Request.Method.POST:Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, "onResponse: " + response);

                requesting = false;

                boolean success = false;
                if (response.length() > 0) {
                    response = response.trim();

                    char first = response.charAt(0);
                    char last = response.charAt(response.length() - 1);
                    if ((first == '[' && last == ']') || (first == '{' && last == '}'))
                        success = true;
                }

                if (success) {

                    listener.onResponse(response);

                }
                else
                    errorListener.onErrorResponse(null);

            }
        }, errorListener)
        {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("platformId", "1");

                // Joins the numbers with a trailing comma: [3, 7] gives "3,7,", and an empty list
                // gives "".
                String majorNosStr = "";
                for(int i = 0; i < majorNos.size(); i++)
                    majorNosStr += String.valueOf(majorNos.get(i))+",";

                params.put("majorNos",majorNosStr);

                // Language id 3 maps to zh_cn, 2 to zh_HK, and anything else to en_US.
                params.put("langCode", PMPMapSDK.getLangID()==3?"zh_cn":(PMPMapSDK.getLangID()==2)?"zh_HK":"en_US");
                params.put("developmentMode", "false");
                params.put("projectId", PROJECT_ID);
                // Reference comparison with the initial literal, so the device id is read from
                // Settings on the first call and reused after that.
                if(android_id == "")
                    android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                params.put("appDeviceId", android_id);

                return params;
            }
        };

        // Same Volley setup as the conditional download: empty cache entry, 20-second timeout, and
        // no Volley disk cache.
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[0];
        stringRequest.setCacheEntry(entry);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);
    }


    private String android_id = "";

    /**
     * Network-only download with no cache fallback. A good body is written to cacheFilename when
     * that is non-null and then passed to listener. Rejected bodies and transport errors go
     * straight to errorListener, the former as null.
     */
    public <T> void downloadData(String url, final String cacheFilename, final Response.Listener<String> listener, final Response.ErrorListener errorListener, boolean post)
    {
        requesting = true;


        StringRequest stringRequest = new StringRequest(post?Request.Method.POST:Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: " + response);
                requesting = false;

                boolean success = false;
                if (response.length() > 0) {
                    response = response.trim();

                    char first = response.charAt(0);
                    char last = response.charAt(response.length() - 1);
                    if ((first == '[' && last == ']') || (first == '{' && last == '}'))
                        success = true;
                }

                if (success) {

                    File dir = context.getFilesDir();
                    // A null cache name skips the write but still delivers the body.
                    if(cacheFilename != null){
                        try {
                            File file = new File(dir, cacheFilename);
                            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
                            fileOutputStream.write(response.getBytes("UTF-8"));
                            fileOutputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    listener.onResponse(response);
                }
                else
                    errorListener.onErrorResponse(null);

            }
        }, errorListener)
        {
        };

        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[0];
        stringRequest.setCacheEntry(entry);


        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

    }



    /**
     * The request queue is built once, on the first context, and kept for the process.
     */
    public void setContext(Context context)
    {
        this.context = context;
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
    }

    public boolean isRequesting() {
        return requesting;
    }

    /**
     * result must be non-null; build() runs once here, before anyone reads the stored data.
     */
    public void setSandsResponseData(SandsResponseData result) {
        this.sandsResponseData = result;
        this.sandsResponseData.build();
    }

    public ResponseData getServerResponse() {
        return serverResponse;
    }

    private String version;
    private ArrayList<Tags> tags;



    public void getArtAndCultureDataAsync(String url, Response.Listener<String> listener)
    {


    }

    public void getBrandDataAsync(String url, Response.Listener<String> listener)
    {


    }

    /**
     * Returns null instead of throwing when Gson rejects the text.
     */
    public <T> T parseJson(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Invalid JSON!");
            return null;
        }
    }



    public void setMapResponseData(ResponseData result) {
        this.serverResponse = result;
        this.serverResponse.build();
    }

    /**
     * Appends a POI with an empty node list to the stored Sands data. setSandsResponseData must
     * have run first, and build() is not run again for the added POI.
     */
    public void addPoiWith(ArrayList<Name> names, int id, String externalId) {

        Poi poi = new Poi();
        poi.setName(names);
        poi.setId(id);
        poi.setExternalId(externalId);
        poi.setNodeIds(new ArrayList<>());

        sandsResponseData.getPoi().add(poi);

        Log.d(TAG, "addPoiWith: done");

    }

    public static String SHARED_POI_EXTERNAL_ID = "SHARED_POI_EXTERNAL_ID";
    public static int SHARED_POI_ID = -1000;

    /**
     * Serves a cache file under the same acceptance rule as the cached download, without any
     * network request. A missing, empty or malformed file ends in errorListener with null, and a
     * malformed file is also deleted.
     */
    public void readCacheJson(String filename, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        File dir = context.getFilesDir();
        File file = new File(dir, filename);
        String cached = null;
        if(file.exists()){

            try {
                FileInputStream inputStream = new FileInputStream(file);


                cached = IOUtils.toString(inputStream, "UTF-8");
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (cached!= null && cached.length()>0) {

            char first = cached.charAt(0);
            char last = cached.charAt(cached.length() - 1);
            char last2 = cached.length() > 1 ? cached.charAt(cached.length() - 2) : last;

            if ((first == '[' && last==']') || (first == '{' && last=='}') || (first == '{' && last2=='}')) {
                listener.onResponse(cached);
                return;
            }
            file.delete();
        }
        errorListener.onErrorResponse(null);
    }
}
