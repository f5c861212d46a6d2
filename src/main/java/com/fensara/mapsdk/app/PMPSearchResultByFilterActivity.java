/*
 * Lists the POIs whose ids arrive in EXTRA_POI_IDS_FILTER under the header text from EXTRA_HEADER.
 * Tapping a row opens a POI detail fragment over the list. It also makes that POI the screen's
 * RESULT_OK result, which PMPSearchActivity forwards to its own caller.
 */
package com.fensara.mapsdk.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.utils.PMPUtil;

import java.util.ArrayList;
import java.util.List;

public class PMPSearchResultByFilterActivity extends FragmentActivity {
	/**
	 * Its text matches PMPSearchActivity.EXTRA_POI_IDS, but here the extra carries an int array
	 * instead of a single id.
	 */
	public static String EXTRA_POI_IDS_FILTER = "POI_IDS";
	public static String EXTRA_HEADER = "Header";

	private ImageButton backButton;
	private TextView headerText;
	private RelativeLayout fragmentContainer;
	
	private PoiResultAdapter poiResultAdapter = new PoiResultAdapter();
	private List<Pois> pois = new ArrayList<Pois>();
	
	private ListView listView;
	
	private class PoiResultAdapter extends BaseAdapter {

		public PoiResultAdapter() {}

		public Pois getPoi(int position) {
			return pois.get(position);
		}
		
		@Override
		public int getCount() {
			return pois.size();
		}

		@Override
		public Object getItem(int position) {
			return getPoi(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PMPSearchResultByFilterActivity.this).inflate(R.layout.pmp_cell_poi, null);
			}
			
			Pois poi = this.getPoi(position);
		
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			tv.setText(PMPUtil.getLocalizedText(poi.getName()));
			tv = (TextView) convertView.findViewById(R.id.tv_address);
			tv.setText(PMPUtil.getPoiLocation(getApplicationContext(), poi));
			
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
			Log.d("Search", "IMG URL: " + poi.getImage() + "[" + position + "]");
			// Clearing the icon first keeps a recycled row from holding on to the previous POI's
			// image, for example when this POI's image does not load.
			iv.setImageDrawable(null);
			PMPUtil.loadImage(iv, poi.getImage());
			
			return convertView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pmp_search_result_by_filter);
		
		backButton = (ImageButton) findViewById(R.id.btn_back);
		headerText = (TextView) findViewById(R.id.tv_header);
		listView = (ListView) findViewById(R.id.listview);
		fragmentContainer = (RelativeLayout) findViewById(R.id.fragment_container);
		
		int[] poiIds = getIntent().getIntArrayExtra(EXTRA_POI_IDS_FILTER);
		
		PMPServerManager manager = PMPServerManager.getShared(PMPSearchResultByFilterActivity.this);
		// With no ids the list stays empty. Otherwise the order follows the server's POI list
		// rather than the id array, and a repeated id still adds its POI once: ids [7, 3, 7]
		// against server order 3, 5, 7 give POIs 3 and 7.
		if (poiIds == null) {
			Log.d("", "Empty POI Ids");
		} else {
			List<Pois> filteredPoi = new ArrayList<Pois>();
			for (Pois poi : manager.getServerResponse().getPois()) {
				for (int poiId : poiIds) {
					if ((int) poi.getId() == poiId) {
						filteredPoi.add(poi);
						break;
					}
				}
			}
			pois = filteredPoi;
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});

		headerText.setText(getIntent().getStringExtra(EXTRA_HEADER));
		
		listView.setAdapter(poiResultAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPoiDetail(poiResultAdapter.getPoi(position));
			}
		});
	}

	
    private void openPoiDetail(Pois poi) {
    	// The opened POI is this screen's choice: PMPSearchActivity passes it on to its caller.
    	setResult(RESULT_OK, new Intent().putExtra(PMPSearchActivity.EXTRA_POI_IDS, (int) poi.getId()));
    	PMPPOIDetailFragment fragment = new PMPPOIDetailFragment();
    	Bundle bundle = new Bundle();
    	// The fragment is keyed by the POI's external id, not by the int id placed in the result.
    	bundle.putString(PMPPOIDetailFragment.POI_ID, poi.getExternalId());
    	fragment.setArguments(bundle);
    	// Adding to the back stack lets back close the detail and return to the list, while the
    	// result set above stays in place.
    	getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack("").commit();
    }	
	
}
