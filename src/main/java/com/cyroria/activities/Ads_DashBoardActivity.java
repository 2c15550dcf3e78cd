/*
 * Shows a dashboard of counts fetched in one request. onCreate binds the layout's EditText views
 * to fields, builds a JSON request from stored session values and starts a BackgroundTask with it.
 * onTaskCompleted parses the reply section by section into the String fields, then copies those
 * fields into the views and centers most of them. The String fields are the only state shared
 * between parsing and display, so a value the parser never reached stays null when it is shown.
 */
package com.cyroria.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.BaseActivity;
import com.cyroria.R;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads_DashBoardActivity extends BaseActivity implements OnTaskCompleted {

	/**
	 * The activity itself as Context, reused for the session, the font setup and the background
	 * task.
	 */
	Context context = this;
	SessionManager session;
	TextView ExecuteDashboard;
	/**
	 * Display targets are filled only in onTaskCompleted. The four Et_Refering views receive
	 * names, and their _value partners receive the matching NoOfVisitors counts.
	 */
	EditText Et_Pending_Oximetry,Et_IDTF_verification,Et_Oximetry_Studies,
			Et_Avg_Time,Et_Refering1,Et_Refering2,Et_Refering3,Et_Refering4,
			Et_Refering1_value,Et_Refering2_value,Et_Refering3_value,Et_Refering4_value,
			Et_RE_Queue,Et_RE_Results,Et_RE_Qualified,Et_RE_NonQualified,Et_RE_Cancel,Et_RE_BorderQualified,
			Et_Group1_quali,Et_Group1_five_quali,Et_Group2_quali,
			Et_non_qualifi,Et_Hst_Queue,Et_Hst_Result;
	Button Btn_PendingOximetryUpload;
	/**
	 * Parsed values all start null. onTaskCompleted sets them as it walks the reply, then reads
	 * them back to fill the views.
	 */
	String PendingOxmDataUpload=null,
			AvgTime=null,PendingIDTFVerification=null,CompletedOxmStudies=null,
			ReBorderLine=null,ReResultsCount=null,REQualified=null,ReNONQualified=null,ReCount=null,ReCancel=null,
			Group1 = null,Group1Five=null, Group2=null,GroupCount=null,HSTQueueCount=null,HSTResultsCount=null,
			FirstReferName=null, SecondReferName=null,ThirdReferName=null,FourthReferName=null,
			FirstReferName_Value=null, SecondReferName_Value=null,ThirdReferName_Value=null,FourthReferName_Value=null;




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_dashboard);
		set();
		// The session must exist before the request below, which reads UserID, RegionID,
		// Managertype and AreaID from getUserDetails().
		session=new SessionManager(context);
		CommonFont.setfont(context, findViewById(R.id.container));
		TextView headerText = (TextView)findViewById(R.id.tv_header);
		// The header text comes from the launching Intent's AppConstants.TO extra.
		headerText.setText(getIntent().getStringExtra(AppConstants.TO));

		ExecuteDashboard = (TextView) findViewById(R.id.tv_execute_dashboard);
		Btn_PendingOximetryUpload=(Button)findViewById(R.id.btn_pending_oximetry);
		Et_Pending_Oximetry=(EditText)findViewById(R.id.et_pending_value);
		Et_IDTF_verification=(EditText)findViewById(R.id.et_idtf_verification_value);
		Et_Oximetry_Studies=(EditText)findViewById(R.id.et_oximetry_studies_value);
		Et_Avg_Time=(EditText)findViewById(R.id.et_avg_time_value);
		Et_Refering1=(EditText)findViewById(R.id.et_david_brannon);
		Et_Refering2=(EditText)findViewById(R.id.et_kate_tyler);
		Et_Refering3=(EditText)findViewById(R.id.et_peter_macro);
		Et_Refering4=(EditText)findViewById(R.id.et_ramohanrao);

		Et_Refering1_value=(EditText)findViewById(R.id.et_david_brannon_value);
		Et_Refering2_value=(EditText)findViewById(R.id.et_kate_tyler_value);
		Et_Refering3_value=(EditText)findViewById(R.id.et_peter_macro_value);
		Et_Refering4_value=(EditText)findViewById(R.id.et_ramohanrao_value);

		Et_RE_Queue=(EditText)findViewById(R.id.et_re_queue_value);
		Et_RE_Results=(EditText)findViewById(R.id.et_re_results_value);
		Et_RE_Qualified=(EditText)findViewById(R.id.et_re_qualified_value);
		Et_RE_NonQualified=(EditText)findViewById(R.id.et_re_non_qualified_value);
		Et_RE_BorderQualified=(EditText)findViewById(R.id.et_re_border_qualified_value);
		Et_RE_Cancel=(EditText)findViewById(R.id.et_re_cancel_value);

		Et_Group1_quali=(EditText)findViewById(R.id.et_medicare_g1_value);
		Et_Group1_five_quali=(EditText)findViewById(R.id.et_medicare_g_1_value);
		Et_Group2_quali=(EditText)findViewById(R.id.et__medicare_g2_value);
		Et_non_qualifi=(EditText)findViewById(R.id.et_non_qualifiers_value);
		Et_Hst_Queue=(EditText)findViewById(R.id.et_hst_queue_value);
		Et_Hst_Result=(EditText)findViewById(R.id.et_hst_results1_value);
		


		/*BACKGROUND TASK*/


		JSONObject jsonObject_DashBoard =new JSONObject();
		// The request is wrapped as {"Obj": {...}}. The inner object carries the session values
		// plus fixed strings such as the DASHBOARDGROUP token, with empty start and end dates.
		JSONObject jsonObject_request_dash=new JSONObject();

		try {

			jsonObject_DashBoard.put("UserID", session.getUserDetails().get("UserID"));
			jsonObject_DashBoard.put("RegionID","VALIDATEUSER");
			jsonObject_DashBoard.put("BusinessID",session.getUserDetails().get("RegionID"));
			jsonObject_DashBoard.put("ManagerType",session.getUserDetails().get("Managertype"));
			jsonObject_DashBoard.put("EndDate","");
			jsonObject_DashBoard.put("AreaID",session.getUserDetails().get("AreaID"));
			jsonObject_DashBoard.put("Token","DASHBOARDGROUP");
			jsonObject_DashBoard.put("CompanyID","VALIDATEUSER");
			jsonObject_DashBoard.put("Group","non");
			jsonObject_DashBoard.put("StartDate","");
			jsonObject_request_dash.put("Obj", jsonObject_DashBoard);
		} catch (JSONException e) {
			// A JSONException only prints a stack trace, and the task is still started with
			// whatever was put so far, which may be an empty outer object.
			e.printStackTrace();
		}
		BackgroundTask bg=new BackgroundTask(context);
		// The first argument is an empty string and the second is the serialized request. This
		// activity implements OnTaskCompleted, whose callback below consumes a reply.
		bg.execute("",jsonObject_request_dash.toString());


	}



	


	






	/**
	 * Parses values as a JSON object whose objAPI entry is read as JSON text. It then reads five
	 * sections from it in a fixed order: HSTStatisticsCount, GetPhysicianRanking, DashBoardGroup,
	 * ReQueueCount and DashBoard3. Each section is fetched with getString and parsed again, so it
	 * may arrive as embedded JSON text. The flag argument is not read.
	 */
	@Override
	public void onTaskCompleted(String values, String flag) {
		try {
			JSONObject jsonGetObjApi = new JSONObject(values);
			Log.v("JsonResponse_DashBoard",jsonGetObjApi.toString());
			String OBJAPI=jsonGetObjApi.getString("objAPI");
			JSONObject OBJAPI_GetResult=new JSONObject(OBJAPI);
			String JObject_HSTS=OBJAPI_GetResult.getString("HSTStatisticsCount");
			JSONArray Get_JObject_HSTS=new JSONArray(JObject_HSTS);
			// Each entry overwrites the two HST fields, so with several entries the last one wins,
			// and an empty array leaves them null. The two discarded getString calls still throw
			// if their key is missing, which ends parsing.
			for (int i=0;i < Get_JObject_HSTS.length();i++){
				JSONObject jsonObject = Get_JObject_HSTS.getJSONObject(i);
				HSTQueueCount=jsonObject.getString("HSTQueueCount");
				HSTResultsCount=jsonObject.getString("HSTResultsCount");
				jsonObject.getString("HSTODIAboveFive");
				jsonObject.getString("SleepCandidates");
			}
			Log.v("GetPhysicianRankingsssss","GetPhysicianRankingsssss");
			String JObject_GetPhysicianRanks=OBJAPI_GetResult.getString("GetPhysicianRanking");
			JSONArray Get_PhysicianRanks=new JSONArray(JObject_GetPhysicianRanks);
			for (int i=0;i < Get_PhysicianRanks.length();i++){
				JSONObject jsonObject = Get_PhysicianRanks.getJSONObject(i);

				jsonObject.getString("physicianId");
				jsonObject.getString("PhysicianName");
				jsonObject.getString("NoOfVisitors");
				// The four name fields and four visitor fields are set only when the ranking holds
				// at least four entries, and always from indices 0 to 3. For example, with 5
				// entries the fifth is ignored, and with 3 entries all eight fields stay null. The
				// block repeats on each pass but yields the same values every time.
				if (Get_PhysicianRanks.length()>3)
				{
					FirstReferName = Get_PhysicianRanks.getJSONObject(0).getString("PhysicianName");
					SecondReferName = Get_PhysicianRanks.getJSONObject(1).getString("PhysicianName");
					ThirdReferName = Get_PhysicianRanks.getJSONObject(2).getString("PhysicianName");
					FourthReferName = Get_PhysicianRanks.getJSONObject(3).getString("PhysicianName");

					FirstReferName_Value = Get_PhysicianRanks.getJSONObject(0).getString("NoOfVisitors");
					SecondReferName_Value = Get_PhysicianRanks.getJSONObject(1).getString("NoOfVisitors");
					ThirdReferName_Value = Get_PhysicianRanks.getJSONObject(2).getString("NoOfVisitors");
					FourthReferName_Value = Get_PhysicianRanks.getJSONObject(3).getString("NoOfVisitors");
				}
			}

			Log.v("DashBoardGroupsssss","DashBoardGroupsssss");
			String JObject_DashBoardGroup=OBJAPI_GetResult.getString("DashBoardGroup");
			// DashBoardGroup is parsed as a single object, not an array. Its GroupCount is later
			// shown in the non-qualifiers view.
			JSONObject jsonObject=new JSONObject(JObject_DashBoardGroup);
			GroupCount=jsonObject.getString("GroupCount");
			Group1=jsonObject.getString("Group1");
			Group1Five=jsonObject.getString("Group1Five");
			Group2=jsonObject.getString("Group2");

			Log.v("ReQueueCounttttt","ReQueueCounttttt");
			String JObject_ReQueueCount=OBJAPI_GetResult.getString("ReQueueCount");
			JSONArray Get_ReQueueCount=new JSONArray(JObject_ReQueueCount);
			// As with the HST section, only the last entry's six values are kept. An empty array
			// leaves all six null.
			for (int i=0;i < Get_ReQueueCount.length();i++){
				JSONObject jsonObjectt = Get_ReQueueCount.getJSONObject(i);
				ReNONQualified = jsonObjectt.getString("ReNONQualified");
				ReBorderLine = jsonObjectt.getString("ReBorderLine");
				ReCount = jsonObjectt.getString("ReCount");
				ReCancel = jsonObjectt.getString("ReCancel");
				REQualified = jsonObjectt.getString("REQualified");
				ReResultsCount = jsonObjectt.getString("ReResultsCount");
			}

			Log.v("DashBoard3","DashBoard3");
			String JObject_DashBoard3=OBJAPI_GetResult.getString("DashBoard3");
			JSONArray Get_DashBoard3=new JSONArray(JObject_DashBoard3);
			// Only four of the eight keys are stored. The others are read and dropped, yet a
			// missing one still raises JSONException and stops the loop.
			for (int i=0;i < Get_DashBoard3.length();i++){
				JSONObject jsonObjectt = Get_DashBoard3.getJSONObject(i);
				PendingOxmDataUpload = jsonObjectt.getString("PendingOxmDataUpload");
				jsonObjectt.getString("MedicareGr1Qualifiers");
				jsonObjectt.getString("MedicareGr3Qualifiers");
				AvgTime = jsonObjectt.getString("AvgTime");
				jsonObjectt.getString("NonQualifiers");
				PendingIDTFVerification = jsonObjectt.getString("PendingIDTFVerification");
				CompletedOxmStudies = jsonObjectt.getString("CompletedOxmStudies");
				jsonObjectt.getString("MedicareGr2Qualifiers");
			}


		}
		catch (Exception e){
			// Any failure stops parsing at that point, but the display code below still runs.
			// Sections parsed before the failure are shown, and fields from later sections stay
			// null.
			e.printStackTrace();
		}
		/*DashBoard*/
		Et_Pending_Oximetry.setText(PendingOxmDataUpload);
		// Every count view is centered after its text is set. The four referrer name views below
		// keep their default gravity.
		Et_Pending_Oximetry.setGravity(Gravity.CENTER);
		Et_IDTF_verification.setText(PendingIDTFVerification);
		Et_IDTF_verification.setGravity(Gravity.CENTER);
		Et_Oximetry_Studies.setText(CompletedOxmStudies);
		Et_Oximetry_Studies.setGravity(Gravity.CENTER);
		Et_Avg_Time.setText(AvgTime);
		Et_Avg_Time.setGravity(Gravity.CENTER);

		/*Referees*/
		Et_Refering1.setText(FirstReferName);
		Et_Refering2.setText(SecondReferName);
		Et_Refering3.setText(ThirdReferName);
		Et_Refering4.setText(FourthReferName);

		// The visitor counts line up with the names by index, so the first value belongs to the
		// first ranked entry.
		Et_Refering1_value.setText(FirstReferName_Value);
		Et_Refering1_value.setGravity(Gravity.CENTER);
		Et_Refering2_value.setText(SecondReferName_Value);
		Et_Refering2_value.setGravity(Gravity.CENTER);
		Et_Refering3_value.setText(ThirdReferName_Value);
		Et_Refering3_value.setGravity(Gravity.CENTER);
		Et_Refering4_value.setText(FourthReferName_Value);
		Et_Refering4_value.setGravity(Gravity.CENTER);

		/*Requeue*/
		Et_RE_Queue.setText(ReCount);
		Et_RE_Queue.setGravity(Gravity.CENTER);
		Et_RE_Results.setText(ReResultsCount);
		Et_RE_Results.setGravity(Gravity.CENTER);
		Et_RE_Qualified.setText(REQualified);
		Et_RE_Qualified.setGravity(Gravity.CENTER);
		Et_RE_NonQualified.setText(ReNONQualified);
		Et_RE_NonQualified.setGravity(Gravity.CENTER);
		Et_RE_BorderQualified.setText(ReBorderLine);
		Et_RE_BorderQualified.setGravity(Gravity.CENTER);
		Et_RE_Cancel.setText(ReCancel);
		Et_RE_Cancel.setGravity(Gravity.CENTER);
		/*Medicare Qualifiers*/
		Et_Group1_quali.setText(Group1);
		Et_Group1_quali.setGravity(Gravity.CENTER);
		Et_Group1_five_quali.setText(Group1Five);
		Et_Group1_five_quali.setGravity(Gravity.CENTER);
		Et_Group2_quali.setText(Group2);
		Et_Group2_quali.setGravity(Gravity.CENTER);
		// This view shows GroupCount from DashBoardGroup rather than the NonQualifiers key, which
		// DashBoard3 reads and drops.
		Et_non_qualifi.setText(GroupCount);
		Et_non_qualifi.setGravity(Gravity.CENTER);
		/*HSTS*/
		Et_Hst_Queue.setText(HSTQueueCount);
		Et_Hst_Queue.setGravity(Gravity.CENTER);
		Et_Hst_Result.setText(HSTResultsCount);
		Et_Hst_Result.setGravity(Gravity.CENTER);



		// The button label is set here, replacing any text the layout gave it.
		Btn_PendingOximetryUpload.setText("Pending Oximetry Upload");
	}
}
