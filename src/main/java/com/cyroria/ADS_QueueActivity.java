/*
 * Shows one of seven patient queues as an alphabetical list with pinned letter headers, an index
 * bar and a search box. onCreate reads the TO intent extra as an index into four parallel arrays,
 * builds a single-quoted request string for that queue and hands it to BackgroundTask.
 * onTaskCompleted parses the reply into mItems and starts Populate, which sorts the rows, inserts
 * one header row per first letter, then swaps in mListItems and mListSectionPos and rebuilds the
 * adapter. Search text is filtered by name and each filter result starts another Populate run;
 * tapping a patient opens ADS_DetailActivity with the same index and the row's id.
 */
package com.cyroria;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;
import com.cyroria.ui.Listview.IndexBarView;
import com.cyroria.ui.Listview.PinnedHeaderAdapter;
import com.cyroria.ui.Listview.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADS_QueueActivity extends BaseActivity implements OnTaskCompleted {
	Context context = this;
	/**
	 * Rows parsed from the reply, each holding PatientName and the idarr[to] id; the first
	 * Populate run sorts this list in place.
	 */
	ArrayList<HashMap<String, String>> mItems;
	ArrayList<Integer> mListSectionPos;
	/**
	 * Replaced wholesale by each Populate run; header rows hold a letter as PatientName and an
	 * empty id.
	 */
	ArrayList<HashMap<String, String>> mListItems;
	/**
	 * This field hides BaseActivity's own session field, so the menu handlers there use the base
	 * instance.
	 */
	SessionManager session;

	PinnedHeaderListView mListView;
	EditText mSearchView;

	ProgressBar mLoadingView;
	TextView mEmptyView;
	PinnedHeaderAdapter mAdaptor;
	/**
	 * Queue index, 0 to 6, used in all four arrays below; BaseActivity's menu passes "0" to "6" as
	 * the TO extra.
	 */
	int to;

	String[] headingarr = { "Print AOB/Upload Oximeter",
			"Pending IDTF Verification", "HST Queue", "R&E Queue",
			"Oximetry Results", "HST Results", "R&E Results" };
	/**
	 * Indexes 2 and 5 send the same token, so onCreate tells the HST queue from HST results by the
	 * Status it appends.
	 */
	String[] tokenarr = { "GETPENDINGOXIMETERDATA",
			"GETPENDINGOXIMETERIDTF_VERIFICATION", "GETHSTQUEUE",
			"GETREQUEUE", "GETOXIMETRYRESULTS", "GETHSTQUEUE", "GETRERESULTS" };
	String[] strarr = { "print_oxi_upload", "pend_idtf_verfy", "hst_que",
			"re_que", "oxi_res", "hst_res", "re_res" };
	/**
	 * Key under which each row keeps its id, read from the reply, from Populate's rows and on
	 * click; index 4 uses lowercase "studyid".
	 */
	String[] idarr = { "StudyID", "StudyID", "ScheduleHSTID",
			"ScheduleUserId", "studyid", "ScheduleHSTID", "ScheduleUserId" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();

		session = new SessionManager(context);
		findViewById(R.id.aboutViewButton).setVisibility(View.VISIBLE);

		CommonFont.setfont(context, findViewById(R.id.container));

		mItems = new ArrayList<HashMap<String, String>>();
		mListSectionPos = new ArrayList<Integer>();
		mListItems = new ArrayList<HashMap<String, String>>();
		
		String userid = session.getUserDetails().get("UserID");
		String businessid = session.getUserDetails().get(
				"BusinessID");
		String managertype = session.getUserDetails().get(
				"Managertype");
		String companyid = session.getUserDetails().get(
				"CompanyID");

		// A missing or non-numeric extra makes parseInt throw NumberFormatException, and a value
		// outside 0 to 6 fails on the array lookup below.
		to = Integer
				.parseInt(getIntent().getStringExtra(AppConstants.TO));
		String token = tokenarr[to];
		String heading = headingarr[to];
		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(heading);

		String status = "";
		// For to=2 the request gets ",'Status':'NIL'", for to=5 ",'Status':'HST Completed'"; every
		// other queue sends no Status.
		if (to == 2) {
			status = ",'Status':'NIL'";
		} 
		else if (to == 5) {
			status = ",'Status':'HST Completed'";
		}

		BackgroundTask bg = new BackgroundTask(context);
		// For to=2 the second argument reads
		// {'Obj':{'BusinessID':'…','CompanyID':'…','ManagerType':'…','Token':'GETHSTQUEUE','UserID':'…','Status':'NIL'}},
		// with session values pasted in unescaped.
		bg.execute("","{'Obj':{'BusinessID':'"+businessid+"','CompanyID':'"+companyid+"','ManagerType':'"+managertype+"','Token':'"+token+"','UserID':'"+userid+"'"+status+"}}");
	}

	/**
	 * The reply must have the shape {"objAPI":{"APIobj":[...]}}. Each element needs PatientName
	 * and the idarr[to] field. One missing field throws JSONException, which stops the loop and
	 * skips Populate, so rows already added stay in mItems but are never shown.
	 */
	@Override
	public void onTaskCompleted(String json, String flag) {
		try {
			JSONArray apiObjects = new JSONObject(json)
					.getJSONObject("objAPI").getJSONArray("APIobj");

			for (int i = 0; i < apiObjects.length(); i++) {
				JSONObject jobj = apiObjects.getJSONObject(i);

				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("PatientName", jobj.getString("PatientName"));
				hm.put(idarr[to], jobj.getString(idarr[to]));
				mItems.add(hm);
			}

			new Populate().execute(mItems);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupViews() {
		// setContentView must run first so that the findViewById calls here and in set() find the
		// layout's views.
		setContentView(R.layout.activity_ads__queue);
		set();
		mSearchView = (EditText)findViewById(R.id.search_view);
		mLoadingView = (ProgressBar)findViewById(R.id.loading_view);
		mListView = (PinnedHeaderListView)findViewById(R.id.list_view);
		mEmptyView = (TextView)findViewById(R.id.empty_view);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// Added here rather than in onCreate; mSearchView already exists because setupViews ran in
		// onCreate.
		mSearchView.addTextChangedListener(filterTextWatcher);
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * A new adapter is built on every Populate run. It reads the mListItems and mListSectionPos
	 * lists that onPostExecute hands over.
	 */
	private void setListAdaptor() {
		mAdaptor = new PinnedHeaderAdapter(this,mListItems,mListSectionPos);
		mListView.setAdapter(mAdaptor);
		// Set pinned header view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pinnedHeaderView = inflater.inflate(R.layout.list_section_row_view,mListView, false);
		mListView.setPinnedHeaderView(pinnedHeaderView);
		CommonFont.setfont(context, pinnedHeaderView);

		// set index bar view
		IndexBarView indexBarView = (IndexBarView)inflater.inflate(R.layout.list_index_bar_view, mListView, false);
		indexBarView.setData(mListView,mListItems,mListSectionPos);
		mListView.setIndexBarView(indexBarView);
		CommonFont.setfont(context, indexBarView);

		View previewTextView = inflater.inflate(R.layout.list_preview_view,	mListView, false);
		mListView.setPreviewView(previewTextView);
		CommonFont.setfont(context, previewTextView);

		// The adapter also receives the list's scroll events.
		mListView.setOnScrollListener(mAdaptor);

		// Listen for item clicks
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,long id) {
				// Section header rows are disabled in the adapter, so only patient rows get here.
				HashMap<String, String> hmp1 = (HashMap<String, String>)mAdaptor.getItem(position);

				Intent i = new Intent(context,ADS_DetailActivity.class);
				i.putExtra(AppConstants.TO,getIntent().getStringExtra(AppConstants.TO));
				// For to=4 this reads the "studyid" key, the same key idarr gave when the row was
				// parsed.
				i.putExtra("id",hmp1.get(idarr[to]));
				startActivity(i);
			}
		});
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable s) {
	    	String keyword = s.toString();
	    	// Typing does nothing until the first Populate run has created the adapter.
	    	if(mAdaptor != null && keyword != null) 
	    		mAdaptor.getFilter().filter(keyword);
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};
	
	/**
	 * Hides the index bar while a keyword is typed and shows it again once the box is empty.
	 */
	private void setIndexBarViewVisibility(String keyword) {
		if(keyword != null && keyword.length()>0) 
			mListView.setIndexBarVisibility(false);
		else
			mListView.setIndexBarVisibility(true);
	}

	/**
	 * Orders rows by one key, ignoring case, so "adams" sorts before "Baker"; a row lacking the
	 * key gives null and compare throws NullPointerException.
	 */
	class MapComparator implements Comparator<Map<String,String>>{
		private final String key;

		public MapComparator(String key){
	         this.key = key;
	    }

	    @Override
		public int compare(Map<String, String> m1, Map<String, String> m2) {
			String v1 = m1.get(key);
			String v2 = m2.get(key);
			return v1.compareToIgnoreCase(v2);
		}
	   
	}
	
	public class ListFilter extends Filter {
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The keyword and each name are lowercased in the default locale, so "an" matches both
			// "Logan" and "ANNA".
			String keyword = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults results = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<HashMap<String, String>> filterItems = new ArrayList<HashMap<String, String>>();
				synchronized (this) {
					for (int i=0,l=mItems.size();i<l;i++) {
						HashMap<String, String> p = mItems.get(i);
						if (p.get("PatientName").toLowerCase(Locale.getDefault()).contains(keyword))
							filterItems.add(p);
					}
					results.count = filterItems.size();
					results.values = filterItems;
				} // End of synchronized block
			} 
			else {
				// An empty keyword publishes mItems itself, not a copy, so the following Populate
				// run sorts it in place.
				synchronized (this) {
					results.count = mItems.size();
					results.values = mItems;
				} // End of synchronized block
			}
			return results;
		}

		// Invoked in the UI thread to publish the filtering results in the user interface.
		@Override
		protected void publishResults(CharSequence constraint,FilterResults results) {
			ArrayList<HashMap<String, String>> filterItems = (ArrayList<HashMap<String, String>>) results.values;
			setIndexBarViewVisibility(constraint.toString());
			// Filtered rows are rebuilt into sections by Populate; if nothing matches while mItems
			// is not empty, Populate builds no rows and the empty view is shown.
			new Populate().execute(filterItems);
		}
	}
	
	/**
	 * onPreExecute shows the spinner, doInBackground builds header and patient rows off the UI
	 * thread, and onPostExecute swaps them into the activity and shows either the list or the
	 * empty text.
	 */
	private class Populate extends
			AsyncTask<ArrayList<HashMap<String, String>>, Void, Void> {
		// Rows are built in lists of this run's own, since the shown adapter reads the activity's.
		ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
		ArrayList<Integer> listSectionPos = new ArrayList<Integer>();
		
		private void showLoading(View contentView, View loadingView,View emptyView) {
			contentView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		
		private void showContent(View contentView, View loadingView,View emptyView) {
			contentView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
		
		private void showEmptyText(View contentView, View loadingView,View emptyView) {
			contentView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			showLoading(mListView, mLoadingView, mEmptyView);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ArrayList<HashMap<String, String>>... params) {
			ArrayList<HashMap<String, String>> items = params[0];
			// The check is on the full mItems list, not on the passed items; when mItems is empty
			// no rows are built and the empty view appears.
			if (mItems.size() > 0) {
				// Sorting first makes equal first letters adjacent, which the section loop below
				// needs so each letter opens only one header.
				Collections.sort(items,new MapComparator("PatientName"));
				
	    		// The first row always opens a section, because a one-letter section never equals
	    		// this starting value.
	    		String prev_section = "";
	    		for (int i=0,l=items.size(); i < l; i++) {
					HashMap<String, String> p = items.get(i);
					String current_item = p.get("PatientName");
					String current_id = p.get(idarr[to]);
					
					// Names "bob", "Amy", "ben" sort to Amy, ben, bob and yield rows A, Amy, B,
					// ben, bob with section positions 0 and 2; an empty name makes substring
					// throw.
					String current_section = current_item.substring(0, 1).toUpperCase(Locale.getDefault()); // get current section
		    	
			    	// Add section mListItems if there is not add yet.
		    		if (!prev_section.equals(current_section)) {
		    			HashMap<String, String> hm1 = new HashMap<String, String>();
		    			hm1.put("PatientName",current_section);
		    			hm1.put(idarr[to],"");
		    			listItems.add(hm1);
		    			
		    		    HashMap<String, String> hm2 = new HashMap<String, String>();
		    		    hm2.put("PatientName",current_item);
		    		    hm2.put(idarr[to],current_id);
		    		    listItems.add(hm2);
		    		    
		    			// No earlier row can equal this header, because each letter gets only one
		    			// header and patient rows carry non-empty ids. So this is always
		    			// listItems.size() - 2.
		    			listSectionPos.add(listItems.indexOf(hm1)); // section position
		    			prev_section = current_section;
		    		 }
	    		 else {
	    			 HashMap<String, String> hm1 = new HashMap<String, String>();
	    			 hm1.put("PatientName",current_item);
	    			 hm1.put(idarr[to],current_id);
	    			 listItems.add(hm1);
	    		 }
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				// Runs on the UI thread, so the adapter's lists are swapped and rebuilt there.
				mListItems = listItems;
				mListSectionPos = listSectionPos;
				if (mListItems.size() <= 0) {
					showEmptyText(mListView, mLoadingView, mEmptyView);
				}
				else {
					setListAdaptor();
					showContent(mListView, mLoadingView, mEmptyView);
				}
			}
			super.onPostExecute(result);
		}
	}

	public void aboutView(View v) {
		// Shows the text resource found through strarr[to] in a dialog titled with this queue's
		// heading.
		ApiCalls.showAlertDialog(this, getResources().getString(ApiCalls.getresIDStr(context,strarr[to])),headingarr[to]);
	}
}
