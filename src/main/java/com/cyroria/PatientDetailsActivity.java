/*
 * Fills a two-column details table from a JSON array passed in the launching Intent, behind a
 * loader dialog. onCreate sets the header, shows the dialog and starts the inner task.
 * doInBackground parses the array and builds the rows, posting every view change to the UI thread,
 * and onPostExecute dismisses the dialog. Each array element needs "title" and "value" strings.
 */
package com.cyroria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;

import org.json.JSONArray;
import org.json.JSONException;

public class PatientDetailsActivity extends Activity {
	Context context = PatientDetailsActivity.this;
	TableLayout detailTable;
	ProgressDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_details);
		findViewById(R.id.menuViewButton).setVisibility(View.INVISIBLE);
		CommonFont.setfont(context, findViewById(R.id.container));
		
		TextView headerText = (TextView) findViewById(R.id.tv_header);
		headerText.setText(getIntent().getStringExtra(AppConstants.TO));
		detailTable = (TableLayout) findViewById(R.id.detailTable);
		
		mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);
        mDialog.show();
        mDialog.setContentView(R.layout.loader);
		// This is the inner task class below, not the one in AsyncTasks; it takes no parameters
		// because it reads the Intent directly.
		new BackgroundTask().execute();
	}


	
	public class BackgroundTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPostExecute(String result) {
			mDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// A JSONException ends the loop, but rows already posted stay in the table and the
			// dialog is still dismissed.
			try {
				JSONArray jsarr = new JSONArray(getIntent().getStringExtra(AppConstants.URL));
				Log.e("PatientDetails", jsarr.toString());
				for (int i = 0; i < jsarr.length(); i++) {
					// Even indexes start a row that pairs items i and i+1, so five items give rows
					// (0,1), (2,3) and (4, empty).
					if (i % 2 == 0) {
						LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
						final View view = inflater.inflate(R.layout.include_tablerow, null);

						final TextView head1 = (TextView) view.findViewById(R.id.headtxt1);
						final TextView value1 = (TextView) view.findViewById(R.id.valuetxt1);
						
						final TextView head2 = (TextView) view.findViewById(R.id.headtxt2);
						final TextView value2 = (TextView) view.findViewById(R.id.valuetxt2);
						
						final String title1 = jsarr.getJSONObject(i).getString("title");
						final String val1 = ApiCalls.checkPendingStr(jsarr.getJSONObject(i).getString("value"));
						
						// the last row holds a single item when the count is odd
						final String title2 = i + 1 < jsarr.length() ? jsarr.getJSONObject(i + 1).getString("title") : "";
						final String val2 = i + 1 < jsarr.length() ? ApiCalls.checkPendingStr(jsarr.getJSONObject(i + 1).getString("value")) : "";
						
						// Views are inflated on the worker thread, but text and table changes go
						// through runOnUiThread; the posts run in order, so both columns are
						// filled before the row is added.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								head1.setText(title1);
								value1.setText(val1);
							}
						});
						
						
						// Skipped for a lone last item, which leaves the second column as
						// inflated.
						if (i + 1 < jsarr.length()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									head2.setText(title2);
									value2.setText(val2);
								}
							});
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								detailTable.addView(view);
								// Reapplies the font to the whole table after each row is added.
								CommonFont.setfont(context, detailTable);
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}
	}
}
