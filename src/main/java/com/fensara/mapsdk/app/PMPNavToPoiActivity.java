/*
 * Shows a confirmation screen for a route to a destination. The name, start and end floor, total
 * distance and total time come from string extras of the launching intent. The user's choice goes
 * back as the activity result: Start returns RESULT_OK and Close returns RESULT_CANCELED.
 */
package com.fensara.mapsdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.external.PMPMapSDK;

public class PMPNavToPoiActivity extends Activity {
    private final String TAG = "PMPNavToPoiActivity";
    private TextView nameText;
    private TextView fromFloorText;
    private TextView toFloorText;
    private TextView totalDistanceText;
    private TextView totalTimeText;
    private Button closeButton;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pmp_activity_nav_poi_view);

        nameText = (TextView) findViewById(R.id.tv_name);
        fromFloorText = (TextView) findViewById(R.id.tv_from_floor);
        toFloorText = (TextView) findViewById(R.id.tv_to_floor);
        totalDistanceText = (TextView) findViewById(R.id.tv_total_distance);
        // Only the distance text takes the SDK theme colour.
        totalDistanceText.setTextColor(PMPMapSDK.getMapUISetting().getThemeColor());
        totalTimeText = (TextView)findViewById(R.id.tv_total_time);
        startButton = (Button)findViewById(R.id.btn_start);
        closeButton = (Button)findViewById(R.id.btn_close);

        // Extras are read as ready-formatted strings; a missing one yields null, which TextView
        // shows as empty text.
        String name = getIntent().getStringExtra("DES_NAME");
        String toFloor = getIntent().getStringExtra("TO_FLOOR");
        String fromFloor = getIntent().getStringExtra("FROM_FLOOR");
        String distance = getIntent().getStringExtra("TOTAL_DST");
        String time = getIntent().getStringExtra("TOTAL_TIME");

        nameText.setText(name);
        fromFloorText.setText(fromFloor);
        toFloorText.setText(toFloor);
        totalDistanceText.setText(distance);
        totalTimeText.setText(time);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller reads this result. Leaving by the back button gives the default
                // RESULT_CANCELED, the same as Close.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });



    }

    /**
     * These overrides only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
