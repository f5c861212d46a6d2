package com.fensara.mapsdk.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;

public class PMPBrowserFragment extends Fragment {
    private WebView browserWebView;
    private String content;
    private boolean isContentUrl;

    private ImageButton backButton;

    public PMPBrowserFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Top bar colour follows the SDK theme.
        View view = inflater.inflate(R.layout.pmp_browser_fragment, container, false);
        view.findViewById(R.id.topbar).setBackgroundColor(PMPMapSDK.getMapUISetting().getThemeColor());

        backButton = (ImageButton)view.findViewById(R.id.btn_back);

        browserWebView = (WebView)view.findViewById(R.id.wv_browser);
        browserWebView.setWebViewClient(new BrowserWebViewClient());
        // Together with the wide viewport, this zooms the page out to fit the screen width.
        browserWebView.getSettings().setLoadWithOverviewMode(true);
        browserWebView.getSettings().setUseWideViewPort(true);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous fragment on the back stack.
                getFragmentManager().popBackStack();
            }
        });


        // Content is read here, so setContent must be called before the view is created. A
        // recreated fragment takes it back from its saved state.
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
            isContentUrl = savedInstanceState.getBoolean("isContentUrl");
        }
        if(isContentUrl) {
            browserWebView.loadUrl(content);
        }else {
            // With a null base URL, relative links in the HTML do not resolve against any site.
            browserWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }

        return view;
    }

    public void setContent(String content, boolean isContentUrl) {
        this.content = content;
        this.isContentUrl = isContentUrl;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("content", content);
        outState.putBoolean("isContentUrl", isContentUrl);
    }



    private class BrowserWebViewClient extends WebViewClient {
        /**
         * Give the host application a chance to take over the control when a
         * new url is about to be loaded in the current WebView.
         *
         * @param view The WebView that is initiating the callback.
         * @param url The url to be loaded.
         * @return True to override, False for default behavior
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads inside this WebView rather than opening another app.
            return false;
        }
    }

}
