/*
 * Error panel that shows an icon, a title and a description chosen by a numeric error code, with a
 * retry button. setErrorType maps the code to resources and updates all three views at once. The
 * retry button forwards to the callback set with setRetryCallback, if one is set.
 */
package com.zenmeria.pmpmap.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;

public class ErrorView extends RelativeLayout {
    /**
     * Starts at 0, which no case maps, so the layout's own contents show until setErrorType is
     * called.
     */
    private int errorType = 0;
    private ImageView iconImage;
    private TextView titleText;
    private TextView descText;
    private Button retryButton;
    private RetryListener retryCallback;

    public interface RetryListener {
        void onRetry();
    }

    public ErrorView(Context context) {
        super(context);
        initViews();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The four-argument parent constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // View.inflate with this view as root attaches the layout as its children, so the
        // findViewById calls that follow search the inflated layout.
        this.inflate(getContext(), R.layout.pmp_error_view, this);
        iconImage = findViewById(R.id.iv_icon);
        titleText = findViewById(R.id.tv_title);
        descText = findViewById(R.id.tv_desc);
        retryButton = findViewById(R.id.btn_retry);

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (retryCallback != null) {
                    retryCallback.onRetry();
                }
            }
        });
    }

    public int getErrorType() {
        return errorType;
    }

    public RetryListener getRetryCallback() {
        return retryCallback;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
        // The -1 values stay for any code outside 1 to 5, and -1 is not a valid resource id, so
        // callers are expected to pass one of the five mapped codes.
        int iconResId = -1;
        int titleId = -1;
        int descId = -1;

        // Every mapped code uses the same icon. Codes 1 and 5 share the network title, while 5
        // uses the navigation preview message as its description.
        switch (this.errorType) {
            case 2:
                iconResId = R.drawable.icon_no_signal;
                titleId = R.string.PMPMAP_ERROR_LOCATION_SERVICE_DISABLED_TITLE;
                descId = R.string.PMPMAP_ERROR_LOCATION_SERVICE_DISABLED_DESC;
                break;
            case 3:
                iconResId = R.drawable.icon_no_signal;
                titleId = R.string.PMPMAP_ERROR_PATH_NOT_FOUND_TITLE;
                descId = R.string.PMPMAP_ERROR_PATH_NOT_FOUND_DESC;
                break;
            case 4:
                iconResId = R.drawable.icon_no_signal;
                titleId = R.string.PMPMAP_ERROR_NO_GPS_SIGNAL_TITLE;
                descId = R.string.PMPMAP_ERROR_NO_GPS_SIGNAL_DESC;
                break;
            case 1:
                iconResId = R.drawable.icon_no_signal;
                titleId = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_TITLE;
                descId = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_DESC;
                break;
            case 5:
                iconResId = R.drawable.icon_no_signal;
                titleId = R.string.PMPMAP_ERROR_NETWORK_CONNECTION_TITLE;
                descId = R.string.PMPMAP_NAV_PREVIEW_BLT_MSG;
                break;
        }

        iconImage.setImageResource(iconResId);
        titleText.setText(titleId);
        descText.setText(descId);
    }

    public void setRetryCallback(RetryListener retryCallback) {
        this.retryCallback = retryCallback;
    }
}
