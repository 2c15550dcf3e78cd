/*
 * Lists oximeter study sessions from a JSON response passed in the Intent, each as a row with a
 * checkbox, and sends the checked session IDs to the server. onCreate parses "objAPI", stores each
 * session's fields in mItems in the same order as the rows it adds, and wires the transfer button.
 * The button walks the table, collects checked IDs by row index and posts them through
 * BackgroundTask with this Activity as the callback. onTaskCompleted reads the server's result
 * and, on success, opens ADS_DetailActivity with the "to" counter advanced and closes this screen.
 */
package com.cyroria;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload_OximeterActivity extends ParentActivity implements OnTaskCompleted{
	
	Context context=this;
	/**
	 * Holds one map per session, indexed like the table rows; the button handler relies on that
	 * match to find a row's SessionId.
	 */
	ArrayList<HashMap<String, String>> mItems;
	String StudyID, UserID,id;
	File file;
	TextView start_value, end_value, study_session_value;
	CheckBox transfer_idft_chkbox;
	Button transfer_idft_btn;
	String encodedFileStr;
	String to;
	SessionManager session;
	String TIME = "Time";
	String UPLOAD="Upload";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload__oximeter);
		session=new SessionManager(context);
		findViewById(R.id.menuViewButton).setVisibility(View.INVISIBLE);
		CommonFont.setfont(context, findViewById(R.id.container));
		mItems = new ArrayList<HashMap<String, String>>();
		TextView headerText = (TextView) findViewById(R.id.tv_header);
		Button transfer_idft_btn = (Button) findViewById(R.id.transfer_idft_btn);
		final TableLayout detailTable = (TableLayout) findViewById(R.id.detailTable);
		headerText.setText(getResources().getString(R.string.title_activity_upload__oximeter));
		
		String response=getIntent().getStringExtra(AppConstants.RESP);
		StudyID=getIntent().getStringExtra(AppConstants.STUDYID);
		UserID=session.getUserDetails().get("UserID");
		
		to=getIntent().getStringExtra("to_str");
		
		id = getIntent().getStringExtra("id_str");
		// A missing key or an unparsable response stops the loop; rows built so far stay, and the
		// button still works on them.
		try {
			JSONObject jsobj = new JSONObject(response);
			JSONArray APIobjjsarr = jsobj.getJSONArray("objAPI");
			for (int i = 0; i < APIobjjsarr.length(); i++)
			{	
			LinearLayout row = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.table_row_oximetery, null);
			JSONObject APIobjobj = APIobjjsarr.getJSONObject(i);
		
			TextView study_session_value = (TextView) row.findViewById(R.id.study_session_value);
			TextView start_value = (TextView) row.findViewById(R.id.start_value);
			TextView end_value = (TextView) row.findViewById(R.id.end_value);
			CheckBox transfer_idft_chkbox = (CheckBox) row.findViewById(R.id.transfer_idft_chkbox);
			String ReportStartTime = APIobjobj.getString("ReportStartTime");
			String ReportEndTime = APIobjobj.getString("ReportEndTime");
			String SessionName = APIobjobj.getString("SessionName");
			String Studyid = APIobjobj.getString("Studyid");
			String SessionId = APIobjobj.getString("SessionId");
			
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("ReportStartTime", ReportStartTime);
			hm.put("ReportEndTime", ReportEndTime);
			hm.put("SessionName", SessionName);
			hm.put("Studyid", Studyid);
			hm.put("SessionId", SessionId);
			mItems.add(hm);
			study_session_value.setText(SessionName);
			start_value.setText(changedate(ReportStartTime));
			end_value.setText(changedate(ReportEndTime));
			detailTable.addView(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		transfer_idft_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<String> session_arr = new ArrayList<String>();
				
				// Expects each row to nest three levels of LinearLayout above its CheckBox, and
				// every child at those levels is cast, so any other view type there throws
				// ClassCastException. Index i is the table row and is used to look up mItems.
				for (int i = 0; i < detailTable.getChildCount(); i++) {
					LinearLayout parentRow = (LinearLayout) detailTable.getChildAt(i);
					for (int j = 0; j < parentRow.getChildCount(); j++) {
						LinearLayout subparentRow = (LinearLayout) parentRow.getChildAt(j);
						for (int k = 0; k < subparentRow.getChildCount(); k++) {
							LinearLayout sub_subparentRow = (LinearLayout) subparentRow.getChildAt(k);
							for (int l = 0; l < sub_subparentRow.getChildCount(); l++) {
								View in_subparentRow = sub_subparentRow.getChildAt(l);
								if (in_subparentRow instanceof CheckBox) {
									CheckBox transfer_idft_chkbox = (CheckBox) in_subparentRow;
									if (transfer_idft_chkbox.isChecked()) {
										session_arr.add(mItems.get(i).get("SessionId"));
									}
								}
							}
						}
					}
				}
				// ArrayList.toString gives "[12, 15]", so stripping the brackets sends "12, 15";
				// with nothing checked it gives "[]", which becomes empty.
				String session_ids = session_arr.toString().replace("[","").replace("]","");
				if(session_ids.length()>0)
				{
					JSONObject jsonObject=new JSONObject();
					JSONObject jsonObject_request=new JSONObject();
					try {
						jsonObject.put("SesssionID",session_ids);						
						jsonObject.put("studyid",StudyID);
						jsonObject.put("Token", "STORESTUDYSESSIONS");
						jsonObject_request.put("Obj", jsonObject);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					// This Activity is both the Context and the OnTaskCompleted receiver; the
					// empty flag comes back unchanged.
					BackgroundTask bg = new BackgroundTask(context,"");
					bg.execute("",jsonObject_request.toString());
				}else
				{
					ApiCalls.setToast(context, "Please select atleast one session");
				}
			}
		});
	}

	/**
	 * Converts "yyyy-MM-dd'T'HH:mm:ss" to a 12-hour month-first format, so hour 14 shows as 02
	 * with PM; input that fails to parse yields an empty string.
	 */
	public String changedate(String date) {
		String returndate = "";

		SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat output = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

		try {
			Date changeDate = input.parse(date);
			returndate = output.format(changeDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return returndate;
	}

	
	@Override
	public void onTaskCompleted(String values,String flag) {
		Log.e("response",values);
		try {
			// Success needs objAPI.Result to equal "true" ignoring case; any other value only
			// shows Message.
			JSONObject objAPIobj=new JSONObject(values).getJSONObject("objAPI");
			String Message=objAPIobj.getString("Message");
			String Button_Result=objAPIobj.getString("Result");
			if(Button_Result.equalsIgnoreCase("true"))
			{
				ApiCalls.setToast(context, Message);
				Intent i=new Intent(context,ADS_DetailActivity.class);
				// The "to" extra is treated as a counter, so "2" is passed on as "3". A null or
				// non-numeric value throws NumberFormatException, which is caught below after the
				// toast, so the screen stays open.
				i.putExtra(AppConstants.TO,String.valueOf(Integer.parseInt(to)+1));
				i.putExtra("id", id);
				startActivity(i);
				finish();
				
			}else
			{
				ApiCalls.setToast(context, Message);
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
		
	}
}
