/*
 * Shows the status of an earlier fax for one of three flows, chosen by the integer "TO" extra (0,
 * 1 or 2). It lets the user send the same material to a secondary fax number, or resend it to the
 * original number. onCreate reads the fax row from the RESP extra and, for flows 1 and 2, a detail
 * row from DETAILRESP; both click handlers later copy those fields into request bodies. Each
 * request runs in a BackgroundTask tagged "SendFAX" or "ResendFAX", and onTaskCompleted gets the
 * reply with that tag, shows its Message and closes the screen.
 */
package com.cyroria;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADS_FAXActivity extends BaseActivity implements OnTaskCompleted {

    Context context = this;
    /**
     * Heading per flow, indexed by to; the arrays below are indexed the same way, so each must
     * keep three entries in flow order.
     */
    String[] headingarr = new String[]{"Schedule Oximetry", "Schedule HST", "Schedule User"};
    String[] dialogarr = new String[]{"Oximetry Results", "HST Results", "R&E Results"};
    /**
     * Names of string resources that aboutView looks up for the dialog body; dialogarr supplies
     * the matching title.
     */
    String[] strarr = new String[]{"oxi_res", "hst_res", "re_res"};

    /**
     * Token sent with a secondary-number fax, picked by to.
     */
    String[] secondarytokenarr = new String[]{"SECONDARYFAX", "HSTSECONDARYFAX", "RESECONDARYFAX"};
    String[] faxidarr = new String[]{"StudyID", "ScheduleHSTID", "UserId"};


    String UserID;
    String response;
    String detailresponse;
    /**
     * Starts empty so both count checks stay false until a row is parsed; with no row, resend then
     * does nothing past the length check.
     */
    String AttemptsCount = "";
    String FaxStatus;
    String ExtendedStatus;
    /**
     * Sent as PreviousRefID by both send and resend; stays empty if no row was read.
     */
    String TransactionRequestId = "";
    String StudyID;
    String SourceFilePath = "";
    String FaxToNumber;
    String FaxPageCount = "";
    String Count;

    String Attn="";

    String StatusId="";

    SessionManager session;


    String DocumentPath="";
    String DocumentName="";

    String UserType="";
    String NPVisitReports="";
    /**
     * Position of the checked radio button within its group; -1 when nothing is checked, because
     * findViewById(-1) gives null and indexOfChild(null) finds no child.
     */
    int coverindex;

    /**
     * Starts as an empty array so the resend handler sees length 0 and shows the error dialog when
     * the response could not be read.
     */
    JSONArray APIobjjsarr = new JSONArray();
    String FAX_ID;
    Button resendbtn, sendbtn;
    int reportindex;
    RadioGroup oxi_report_rg, oxi_cover_rg, hst_rg, re_rg;
    EditText fax_status_edit, fax_attempt_edit, fax_trans_conf_edit, fax_second_edit;
    /**
     * Flow index used to pick entries from every array, so it must be 0 to 2; a missing or
     * non-numeric extra makes parseInt throw here.
     */
    int to;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads__fax);
        set();

        session = new SessionManager(context);

        findViewById(R.id.aboutViewButton).setVisibility(View.VISIBLE);

        CommonFont.setfont(context, findViewById(R.id.container));

        response = getIntent().getStringExtra(AppConstants.RESP);
        detailresponse = getIntent().getStringExtra(AppConstants.DETAILRESP);
        FAX_ID = getIntent().getStringExtra(AppConstants.FAX_ID);
        // Any value outside 0..2 fails at this array access.
        to = Integer.parseInt(getIntent().getStringExtra(AppConstants.TO));
        String heading = headingarr[to];
        TextView headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setText(heading);

        oxi_report_rg = (RadioGroup) findViewById(R.id.oxi_report_rg);
        oxi_cover_rg = (RadioGroup) findViewById(R.id.oxi_cover_rg);
        hst_rg = (RadioGroup) findViewById(R.id.hst_rg);
        re_rg = (RadioGroup) findViewById(R.id.re_rg);

        fax_status_edit = (EditText) findViewById(R.id.fax_status_edit);
        fax_attempt_edit = (EditText) findViewById(R.id.fax_attempt_edit);
        fax_trans_conf_edit = (EditText) findViewById(R.id.fax_trans_conf_edit);
        fax_second_edit = (EditText) findViewById(R.id.fax_second_edit);

        resendbtn = (Button) findViewById(R.id.resendbtn);
        sendbtn = (Button) findViewById(R.id.sendbtn);

        // Clearing the key listener makes these three status fields read-only while they still
        // show text; the secondary number field stays editable.
        fax_status_edit.setKeyListener(null);
        fax_attempt_edit.setKeyListener(null);
        fax_trans_conf_edit.setKeyListener(null);


        HashMap<String, String> userDetails = session.getUserDetails();
        // Used as both CreatedBy and ModifiedBy in the send and resend bodies.
        UserID = userDetails.get("UserID");

        // Flow 0 shows the layout holding both oximetry groups; flows 1 and 2 each show a single
        // cover group.
        if (to == 0) {
            findViewById(R.id.oxi_res_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.hst_rg).setVisibility(View.GONE);
            findViewById(R.id.re_rg).setVisibility(View.GONE);
        } else if (to == 1) {
            findViewById(R.id.oxi_res_lay).setVisibility(View.GONE);
            findViewById(R.id.hst_rg).setVisibility(View.VISIBLE);
            findViewById(R.id.re_rg).setVisibility(View.GONE);
        } else if (to == 2) {
            findViewById(R.id.oxi_res_lay).setVisibility(View.GONE);
            findViewById(R.id.hst_rg).setVisibility(View.GONE);
            findViewById(R.id.re_rg).setVisibility(View.VISIBLE);
        }

        Log.e("response", response);
        try {
            // The expected shape is {"objAPI":{"APIobj":[row,...]}}, and only the first row is
            // read. The array is assigned before any key is read, so if a later key is missing the
            // resend check still sees a row, while fields after the missing key keep their
            // defaults.
            APIobjjsarr = new JSONObject(response).getJSONObject("objAPI").getJSONArray("APIobj");
            if (APIobjjsarr.length() > 0) {
                JSONObject APIobjobj = APIobjjsarr.getJSONObject(0);
                // Count is read twice: AttemptsCount drives the resend limit, and Count is what
                // the attempts field shows.
                AttemptsCount = APIobjobj.getString("Count");
                FaxStatus = APIobjobj.getString("FaxStatus");
                ExtendedStatus = APIobjobj.getString("ExtendedStatus");
                TransactionRequestId = APIobjobj.getString("TransactionRequestId");
                StudyID = APIobjobj.getString("StudyID");
                SourceFilePath = APIobjobj.getString("SourceFilePath");
                FaxToNumber = APIobjobj.getString("FaxToNumber");
                FaxPageCount = APIobjobj.getString("FaxPageCount");
                Count = APIobjobj.getString("Count");
                Attn = APIobjobj.getString("Attn");
                StatusId = APIobjobj.getString("StatusId");

                if (to == 1) {  // HST result document details

                    // In the detail reply, objAPI is an array, unlike the main reply where it is
                    // an object holding APIobj.
                    JSONObject dAPIobjobj = new JSONObject(detailresponse).getJSONArray("objAPI").getJSONObject(0);
                    DocumentPath = dAPIobjobj.getString("DocumentPath");
                    DocumentName = dAPIobjobj.getString("DocumentName");


                } else if (to == 2) { // R&E user details

                    JSONObject dAPIobjobj = new JSONObject(detailresponse).getJSONArray("objAPI").getJSONObject(0);
                    UserType = dAPIobjobj.getString("UserType");
                    NPVisitReports = dAPIobjobj.getString("NPVisitReports");


                }


                fax_status_edit.setText(FaxStatus);
                fax_attempt_edit.setText(Count);
                fax_trans_conf_edit.setText(ApiCalls.checkNullStr(ExtendedStatus));

                // Example: "10" enables resend and "11" disables it; an empty count leaves the
                // button as laid out. A non-numeric count throws and lands in the generic catch
                // after the fields are already filled.
                if (AttemptsCount.length() > 0) {
                    if (Integer.parseInt(AttemptsCount) <= 10) { // resend allowed up to 10 attempts
                        resendbtn.setEnabled(true);
                    } else {
                        resendbtn.setEnabled(false);
                    }
                }


            }
        } catch (JSONException e2) {
            // On any parse failure the screen stays open with whatever was filled before the
            // error.
            e2.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }


        sendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // reportindex is set only in flow 0, and both indices are sent as strings,
                // including -1 when no option is chosen.
                if (to == 0) {
                    reportindex = oxi_report_rg.indexOfChild(findViewById(oxi_report_rg.getCheckedRadioButtonId()));
                    coverindex = oxi_cover_rg.indexOfChild(findViewById(oxi_cover_rg.getCheckedRadioButtonId()));

                } else if (to == 1) {
                    coverindex = hst_rg.indexOfChild(findViewById(hst_rg.getCheckedRadioButtonId()));
                } else if (to == 2) {
                    coverindex = re_rg.indexOfChild(findViewById(re_rg.getCheckedRadioButtonId()));
                }

                String fax_second_str = fax_second_edit.getText().toString();


                // Empty input is checked before format; on either error a message is set on the
                // field and nothing is sent.
                if (fax_second_str.isEmpty()) {

                    ApiCalls.setError(context, fax_second_edit, "err_secondary");

                } else if (!checkFaxNum(fax_second_str)) {
                    ApiCalls.setError(context, fax_second_edit, "err_faxnumber");
                } else {


                    // The request is wrapped as {"Obj":{...}}. StudyID here takes the FAX_ID extra
                    // rather than the parsed StudyID.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject_request = new JSONObject();
                    try {

                        jsonObject.put("Type", "FAX");

                        jsonObject.put("StudyID", FAX_ID);

                        jsonObject.put("SourceFilePath", SourceFilePath);

                        // The typed secondary number, not the number from the earlier fax.
                        jsonObject.put("FaxToNumber", fax_second_str);

                        jsonObject.put("FaxPageCount", FaxPageCount);

                        jsonObject.put("Attn", Attn);

                        jsonObject.put("StatusId", StatusId);

                        jsonObject.put("CreatedBy", UserID);

                        jsonObject.put("ModifiedBy", UserID);

                        jsonObject.put("IsFAXSent", "0");

                        jsonObject.put("FaxStatus", "0");

                        jsonObject.put("PreviousRefID", TransactionRequestId);


                        jsonObject.put("Token", secondarytokenarr[to]);

                        jsonObject.put("Result", "0");


                        // Each flow adds its own fields: the report choice for flow 0, document
                        // details for flow 1, user details for flow 2; CoverType is added for all
                        // three.
                        if (to == 0) {
                            jsonObject.put("ReportType", String.valueOf(reportindex));
                        } else if (to == 1) {
                            jsonObject.put("DocumentPath", DocumentPath);
                            jsonObject.put("DocumentName", DocumentName);
                        } else if (to == 2) {
                            jsonObject.put("UserType", UserType);
                            jsonObject.put("NPVisitReports", NPVisitReports);
                        }
                        jsonObject.put("CoverType", String.valueOf(coverindex));


                        jsonObject_request.put("Obj", jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // The tag passed here comes back as the flag in onTaskCompleted, which is how
                    // the reply is told apart from a resend.
                    BackgroundTask bg = new BackgroundTask(context, "SendFAX");
                    bg.execute("", jsonObject_request.toString());


                }

            }
        });

        resendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Resend needs a row from the response; a reply that could not be read counts as
                // none. With an empty count nothing is sent and no message is shown.
                if (APIobjjsarr.length() > 0) {

                    if (AttemptsCount.length() > 0) {

                        // Same limit as in onCreate; at 11 or more attempts the click does nothing
                        // and shows no message.
                        if (Integer.parseInt(AttemptsCount) <= 10) {

                            JSONObject jsonObject = new JSONObject();
                            JSONObject jsonObject_request = new JSONObject();
                            try {

                                jsonObject.put("Type", "FAX");

                                // Resend reuses the parsed StudyID and the original number, sent
                                // under "FaxNumber" rather than the "FaxToNumber" key used by
                                // send, and adds no flow-specific fields.
                                jsonObject.put("StudyID", StudyID);

                                jsonObject.put("SourceFilePath", SourceFilePath);

                                jsonObject.put("FaxNumber", FaxToNumber);

                                jsonObject.put("FaxPageCount", FaxPageCount);

                                jsonObject.put("Attn", Attn);

                                jsonObject.put("StatusId", StatusId);

                                jsonObject.put("CreatedBy", UserID);

                                jsonObject.put("ModifiedBy", UserID);

                                jsonObject.put("IsFAXSent", "0");

                                jsonObject.put("FaxStatus", "0");

                                jsonObject.put("PreviousRefID", TransactionRequestId);

                                jsonObject.put("Token", "ResendFax");

                                jsonObject.put("Result", "0");


                                jsonObject_request.put("Obj", jsonObject);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            BackgroundTask bg = new BackgroundTask(context, "ResendFAX");
                            bg.execute("", jsonObject_request.toString());

                        }

                    }

                } else {

                    // Reached when no row was read, including when parsing failed before the array
                    // was assigned.
                    ApiCalls.showDialog(context, getResources().getString(R.string.err_sendfax));

                }


            }
        });
    }


    /**
     * Accepts ten digits grouped 3-3-4, with optional parentheses around the first group and an
     * optional single hyphen or space between groups. Example: "(123) 456-7890" and "1234567890"
     * match; "123.456.7890" does not. Each parenthesis is optional on its own, so "(123 456 7890"
     * also matches.
     */
    public boolean checkFaxNum(String fax) {
        return fax.matches("^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");
    }

    /**
     * Shows a dialog whose body is the resource named by strarr[to] and whose title is
     * dialogarr[to].
     */
    public void aboutView(View v) {

        ApiCalls.showAlertDialog(this, getResources().getString(ApiCalls.getresIDStr(context, strarr[to])),
                dialogarr[to]);

    }


    /**
     * Only a secondary send clears the typed number. The reply must be a JSON object with a
     * Message key; then a toast is shown and the activity finishes. Otherwise the error is printed
     * and the screen stays open with no message.
     */
    @Override
    public void onTaskCompleted(String values, String flag) {

        Log.e("=======>", values);
        if (flag.equalsIgnoreCase("ResendFAX")) {
            // nothing to reset after a resend
        } else if (flag.equalsIgnoreCase("SendFAX")) {
            fax_second_edit.setText("");
        }

        try {
            String Message = new JSONObject(values).getString("Message");
            ApiCalls.setToast(context, Message);
            finish();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }


}
