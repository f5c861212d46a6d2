/*
 * Runs a search screen for map POIs. It starts with a list of POI categories from the shared
 * server response. As the user types, the same ListView switches to the POIs whose name in any
 * language contains the typed text. Tapping a category opens PMPSearchResultByFilterActivity with
 * that category's POI ids, and any result it returns with data goes straight back to this screen's
 * caller. Tapping a POI returns its id with RESULT_OK and records the typed text in a
 * most-recent-first list, which is read from a private file on every resume and shown as tappable
 * rows.
 */
package com.fensara.mapsdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeria.pmpmap.PMPDataManager;
import com.zenmeria.pmpmapsdk.R;
import com.fensara.mapsdk.cms.PMPServerManager;
import com.fensara.mapsdk.cms.model.Name;
import com.fensara.mapsdk.cms.model.PoiCategories;
import com.fensara.mapsdk.cms.model.Pois;
import com.fensara.mapsdk.utils.PMPUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PMPSearchActivity extends Activity {

	private EditText searchEdit;
	
	/**
	 * Both adapters share one ListView, and the click listener decides which list was tapped by
	 * comparing the list's current adapter with these two instances.
	 */
	private CategorySearchAdapter categorySearchAdapter = new CategorySearchAdapter();
	private List<PoiCategories> categories = new ArrayList<PoiCategories>();
	/**
	 * Built once in onCreate, it maps each category id to every POI that lists that id, so a POI
	 * with several category ids appears under each of them.
	 */
	private Map<Integer, List<Pois>> poisByCategoryId;

	private PoiSearchAdapter poiSearchAdapter = new PoiSearchAdapter();
	/**
	 * Only the text watcher assigns this, and poiSearchAdapter is attached to the list only after
	 * that assignment.
	 */
	private List<Pois> filteredPois;
	
	private ImageButton closeButton;
	
	private ListView listView;
	
    /**
     * Request code for the category result screen; onActivityResult acts on the returned data
     * without looking at it.
     */
    public static int REQUEST_CODE = 111;
    /**
     * Extra key for a single int POI id, used both by selectPoi and by
     * PMPSearchResultByFilterActivity when it sets its result.
     */
    public static String EXTRA_POI_IDS = "POI_IDS";	
	
	private LinearLayout recentSearchHolder;
    
    /**
     * Kept most recent first; each onResume replaces it with the file contents when the read
     * succeeds and otherwise leaves it as it was.
     */
    private Vector<String> recentSearches;
	private String recentSearchFileName = "RecentSearch.bin";
	
	private class CategorySearchAdapter extends BaseAdapter {

		public PoiCategories getCategory(int position) {
			return categories.get(position);
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return  getCategory(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PMPSearchActivity.this).inflate(R.layout.pmp_cell_poi_cat, null);
			}
			
			PoiCategories cat = this.getCategory(position);
			
			TextView nameText = (TextView) convertView.findViewById(R.id.tv_name);
			nameText.setText(PMPUtil.getLocalizedText(cat.getName()));
			
			ImageView iconImage = (ImageView) convertView.findViewById(R.id.iv_icon);
			PMPUtil.loadImage(iconImage, cat.getImage());
			
			return convertView;
		}
	}

	private class PoiSearchAdapter extends BaseAdapter {

		public Pois getPoi(int position) {
			return filteredPois.get(position);
		}
		
		@Override
		public int getCount() {
			return filteredPois.size();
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
				convertView = LayoutInflater.from(PMPSearchActivity.this).inflate(R.layout.pmp_cell_search, null);
			}
			
			Pois poi = this.getPoi(position);
			
			TextView nameText = (TextView) convertView.findViewById(R.id.tv_name);
			
	        // Finds where the typed text starts in the lowercased localized name, for example
	        // "caf" in "Grand Café" starts at 6, so characters 6 to 8 are coloured. The filter
	        // matched against any language's name, so the localized name may not contain the text;
	        // indexOf then gives -1 and the name is shown unhighlighted.
	        String lowerCaseName = PMPUtil.getLocalizedText(poi.getName()).toLowerCase();	        
	        String searched = searchEdit.getText().toString().toLowerCase();
	        int searchStartIndex = lowerCaseName.indexOf(searched);
	        SpannableString word = new SpannableString(PMPUtil.getLocalizedText(poi.getName()));
	        if (searchStartIndex != -1) {
	            // Highlight the matched part of the name
	            word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.new_nav_arrived_notcoverd_view_color)), searchStartIndex, searchStartIndex + searched.length(),
	            		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        
			nameText.setText(word);
			
			ImageView iconImage = (ImageView) convertView.findViewById(R.id.iv_icon);
			
			PMPServerManager manager = PMPServerManager.getShared(PMPSearchActivity.this);
			
			// When the POI has category ids, its icon comes from the first category whose id
			// equals the POI's first category id.
			for (PoiCategories cat : manager.getServerResponse().getPoiCategories()) {
				if (poi.getPoiCategoryIds().size() > 0) {
					if ((int) cat.getId() == poi.getPoiCategoryIds().get(0)) {
						PMPUtil.loadImage(iconImage, cat.getImage());
						break;
					}
				}
			}
			return convertView;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data is null when the result screen closes without a POI having been opened, so this
		// screen stays open. Otherwise the child's result goes straight to this screen's caller.
		if (data == null) return;
		setResult(resultCode, data);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pmp_search_activity);
		
		searchEdit = (EditText) findViewById(R.id.edit_search);
		closeButton = (ImageButton) findViewById(R.id.btn_close);
		listView = (ListView) findViewById(R.id.listview);
		recentSearchHolder = (LinearLayout) findViewById(R.id.recent_search_holder);
		
		PMPServerManager manager = PMPServerManager.getShared(PMPSearchActivity.this);
		
		poisByCategoryId = new HashMap<Integer, List<Pois>>();
		
		// Without a server response, categories keeps its empty initial list and no adapter or
		// click listener is attached here.
		if (manager.getServerResponse() != null) {
			categories = manager.getServerResponse().getPoiCategories();
			
			for (Pois poi : manager.getServerResponse().getPois()) {
				// The shared-location POI that PMPDataManager adds has no category list.
				if (poi.getPoiCategoryIds() == null) continue;
				for (int catId : poi.getPoiCategoryIds()) {
					List<Pois> poisInCat = poisByCategoryId.get(catId);
					if (poisInCat == null) {
						poisInCat = new ArrayList<Pois>();
						poisByCategoryId.put(catId, poisInCat);
					}
					poisInCat.add(poi);
				}
			}
			
			listView.setAdapter(categorySearchAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (parent.getAdapter() == categorySearchAdapter) {
						showPoisForCategory(categorySearchAdapter.getCategory(position));
					} else if (parent.getAdapter() == poiSearchAdapter) {
						selectPoi(poiSearchAdapter.getPoi(position));
					}
				}
			});
		}
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty box returns to the category list and shows the recent searches. Any
				// other text rebuilds the results from scratch by matching case-insensitively
				// against every language's name, and the break adds each POI at most once.
				if (s.length() == 0) {
					listView.setAdapter(categorySearchAdapter);
					recentSearchHolder.setVisibility(View.VISIBLE);
				} else {
					recentSearchHolder.setVisibility(View.GONE);
					List<Pois> filteredPoi = new ArrayList<Pois>();
					if (manager.getServerResponse() != null) {
						for (Pois poi : manager.getServerResponse().getPois()) {
							for (Name name : poi.getName()) {
								if (name.getContent().toLowerCase().contains(s.toString().toLowerCase())) {
									filteredPoi.add(poi);
									break;
								}
							}
						}
					}
					
					filteredPois = filteredPoi;
					
					listView.setAdapter(poiSearchAdapter);
					poiSearchAdapter.notifyDataSetInvalidated();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
    	// Starts empty so that selectPoi has a list to update even before any file has been saved.
    	recentSearches =new Vector<String>();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		ObjectInputStream objectIn = null;
		FileInputStream fileIn = null;
		try {
		    // A missing or unreadable file lands in the catch and leaves recentSearches unchanged;
		    // the rows are still rebuilt in the finally block.
		    fileIn = openFileInput(recentSearchFileName);
		    objectIn = new ObjectInputStream(fileIn);  
		    recentSearches = (Vector<String>) objectIn.readObject();
		} catch (Exception e) {
		    e.printStackTrace();  
		} finally{
		    if(fileIn!=null){ 
		        try {
		        	fileIn.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		    if(objectIn!=null){
		        try {
		        	objectIn.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }

			// Cleared first so that repeated resumes don't stack duplicate rows.
			recentSearchHolder.removeAllViews();
		
			if ((recentSearches != null) && (recentSearches.size() != 0)){
				for (final String search : recentSearches) {
					View view = LayoutInflater.from(this).inflate(R.layout.pmp_cell_search, null);
					TextView tv = (TextView) view.findViewById(R.id.tv_name);
					tv.setText(search);
					ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
					iv.setImageResource(R.drawable.search_icon_history);
					recentSearchHolder.addView(view);
					
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Setting the text fires the text watcher, which runs the search just
							// as if the user had typed it.
							searchEdit.setText(search);
						}
					});
				}
			}
		} 
	}

	private void showPoisForCategory(PoiCategories cat) {
		// The category's POIs are sent as an int array of ids plus the localized category name as
		// the header; the result screen looks each POI up again in the server response by id.
		List<Pois> poisInCat = poisByCategoryId.get((int)cat.getId());
		if (poisInCat == null) {
			// A category with no POIs opens an empty list.
			poisInCat = new ArrayList<Pois>();
		}
		
		int[] ids = new int[poisInCat.size()];
		int count = 0;
		for (Pois p : poisInCat) {
			ids[count ++] = (int) p.getId();
		}
		
		Intent i = new Intent(PMPSearchActivity.this, PMPSearchResultByFilterActivity.class);
		i.putExtra(PMPSearchResultByFilterActivity.EXTRA_POI_IDS_FILTER, ids);
		i.putExtra(PMPSearchResultByFilterActivity.EXTRA_HEADER, PMPUtil.getLocalizedText(cat.getName()));
		
		startActivityForResult(i, REQUEST_CODE);
	}
	
	private void selectPoi(Pois poi) {
		Intent i = new Intent();  
		i.putExtra(EXTRA_POI_IDS, (int) poi.getId());
        setResult(RESULT_OK , i);   
        finish();
        
        // finish only marks the screen to close, so the bookkeeping below still runs with the
        // typed text; an empty box is not recorded.
        if (searchEdit.length() != 0){
        	String newSearch = searchEdit.getText().toString();
        	
        	// Moving an existing entry to the front keeps a single copy. With [a, b, c] and a
        	// limit of 3, choosing after "b" gives [b, a, c], and a new "d" gives [d, b, a, c],
        	// which is trimmed to [d, b, a].
        	if (recentSearches.contains(newSearch)){
        		recentSearches.remove(newSearch);
        	}
        	recentSearches.insertElementAt(newSearch,0);
            while(recentSearches.size() > PMPDataManager.getInstance(this).getResponseData().getMapNumRecentSearch()) { 
            	recentSearches.remove(recentSearches.size() - 1);  
            }
            
            // Persist the recent searches, most recent first
            ObjectOutputStream objectOut = null;
            FileOutputStream fileOut = null;
            
            try {
              // MODE_PRIVATE replaces the file's contents, so the file holds the whole trimmed
              // list that onResume reads back.
              fileOut = openFileOutput(recentSearchFileName, Context.MODE_PRIVATE);
              objectOut = new ObjectOutputStream(fileOut);  
              
              objectOut.writeObject(recentSearches);  
            } catch (FileNotFoundException e) {
                e.printStackTrace();  
            } catch (IOException e) {
            	e.printStackTrace();  
            } finally {
            	if(objectOut!=null){
                    try {
                    	objectOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(fileOut!=null){
                    try {
                    	fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
	}

	
}
