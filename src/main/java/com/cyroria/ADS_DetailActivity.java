/*
 * Shows the full record behind one row of a queue or results list, selected by the numeric TO
 * extra and the record id. onCreate uses TO as an index into parallel arrays to pick the heading,
 * the request token, the id key and the list of JSON fields to show, then starts a BackgroundTask.
 * Every BackgroundTask result comes back through onTaskCompleted, and its flag decides the path:
 * the detail response becomes two-column table rows, "Report" opens a downloaded report, and a
 * "FAX" prefix opens the fax screen. Rows carry clickable spans for PDF links (behind a storage
 * permission check), fax status, report download, patient details, e-signing and upload. The
 * fields isAOB, FAX_ID, detailResponse and the PDF_* strings hold state between the rendering
 * pass, the click handlers and the permission callback.
 */
package com.cyroria;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.NoUnderlineSpan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTaskCompleted so that each BackgroundTask started here reports back to
 * onTaskCompleted, with the flag naming which request finished.
 */
public class ADS_DetailActivity extends BaseActivity implements OnTaskCompleted {
    Context context = this;
    TableLayout detailTable;
    /**
     * Set while rendering result rows for TO 4 to 6 and sent to the fax screen. When the response
     * holds several records, it keeps the last record's value.
     */
    String FAX_ID = "";
    String HST_IsNew = "";
    /**
     * Takes the value of the most recently rendered AOB field. It decides whether the e-sign alert
     * is shown for TO 1, and is read again at click time when the upload screen is opened.
     */
    boolean isAOB = true;
    /**
     * Request code matched in onRequestPermissionsResult. It shares the value 1 with
     * SIGNATURE_ACTIVITY, but the two arrive through different callbacks.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code for the signature screen; its result is handled in onActivityResult.
     */
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * statementdialog stays open under refusaldialog, so the refusal dialog's OK button can
     * dismiss both.
     */
    Dialog statementdialog, refusaldialog;
    AlertDialog eAOBalert;

    /**
     * The arrays headingarr, tokenarr, strarr, idarr and faxidarr are indexed by TO (0 to 6) and
     * must keep the same seven entries in the same order. For example, TO 2 gives heading "HST
     * Queue", token GETPARTICULARHSTQUEUE, id key ScheduleHstID, and field list hst_quearr in
     * onCreate.
     */
    String[] headingarr = {"Print AOB/Upload Oximeter", "Pending IDTF Verification", "HST Queue", "R&E Queue", "Oximetry Results", "HST Results", "R&E Results"};
    String[] tokenarr = {"GETPARTICULARPENDINGOXIMETERDATA", "GETPARTICULARPENDINGOXIMETERDATA", "GETPARTICULARHSTQUEUE", "GETPARTICULARREQUEUE", "GETPARTICULARPENDINGOXIMETERDATA", "GETPARTICULARHSTQUEUE", "GETPARTICULARREQUEUE"};
    /**
     * Resource names of the help text shown by aboutView, one per TO value.
     */
    String[] strarr = {"print_oxi_upload", "pend_idtf_verfy", "hst_que", "re_que", "oxi_res", "hst_res", "re_res"};
    String[] idarr = {"StudyID", "StudyID", "ScheduleHstID", "ScheduleUserId", "StudyID", "ScheduleHstID", "ScheduleUserId"};
    /**
     * Each field list names JSON keys read from each record; getStr turns the same keys into
     * labels. Fields are shown two per row, so a list of odd length leaves the right cell of its
     * last row free for an extra item. That item is RX for TO 0 and 1 and a FAX link for TO 4 to
     * 6; for TO 3 the cell stays blank.
     */
    String[] print_oxi_uploadarr = {"FirstName", "LastName", "DOB", "DeviceType", "TestingCondition", "ScheduleDate", "PatientStatus", "AOB", "PhysicianName"};
    String[] pend_idtf_verfyarr = {"FirstName", "LastName", "CompanyName", "CompanyFax", "CompanyPhone", "AOB", "PatientStatus"};
    String[] hst_quearr = {"PatientName", "OrderingPhysician", "PrimaryInsuranceType", "ReferalRecived", "ShippedDate", "ReturnDate", "StudyDate", "InterpretDate", "Status", "PatientDetails"};
    String[] re_quearr = {"FirstName", "LastName", "ScheduleDate", "PatientStatus", "SpO2_Low", "OxygenSpO2_Low", "Qualified", "DateEntered", "CompanyName"};
    String[] oxi_resarr = {"FirstName", "LastName", "PhysicianName", "TestDate", "QualifyStatus", "SummaryReportLink", "FullReportLink"};
    String[] hst_resarr = {"FirstName", "LastName", "PrimaryInsuranceType", "ReferalRecived", "ShippedDate", "ReturnDate", "InterpretDate", "AHI", "Report"};
    String[] re_resarr = {"FirstName", "LastName", "ScheduleDate", "SpO2_Low", "OxygenSpO2_Low", "Qualified", "SummaryReportLink", "FullReportLink", "EncounterReportLink"};
    /**
     * Key of the id sent with a fax status request. It is read only for TO 4 to 6, so the empty
     * entries for 0 to 3 are never used.
     */
    String[] faxidarr = {"", "", "", "", "StudyID", "ScheduleHSTID", "UserId"};

    /**
     * Field list chosen in onCreate from the arrays above. The row-building loop iterates over it.
     */
    String[] headvaluearr = {};
    /**
     * Raw detail JSON, kept so the fax screen receives it together with the fax status response.
     */
    String detailResponse = "";

    /**
     * Parsed from the TO extra. Text that is not a number throws NumberFormatException, and a
     * value outside 0 to 6 throws at headingarr[to].
     */
    int to;
    String id;

    /**
     * Reads TO and id, sets the heading, sends the detail request and picks the field list that
     * onTaskCompleted will render.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads__detail);
        set();

        findViewById(R.id.aboutViewButton).setVisibility(View.VISIBLE);
        CommonFont.setfont(context, findViewById(R.id.container));

        to = Integer.parseInt(getIntent().getStringExtra(AppConstants.TO));
        id = getIntent().getStringExtra("id");

        String heading = headingarr[to];
        TextView headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setText(heading);
        detailTable = (TableLayout) findViewById(R.id.detailTable);

        // The payload is single-quoted JSON built by concatenation. For example, TO 3 with id 42
        // sends {'Obj':{'ScheduleUserId':'42','Token':'GETPARTICULARREQUEUE'}}. The flag "Detail"
        // neither starts with FAX nor equals Report, so its response takes the rendering branch.
        BackgroundTask bg = new BackgroundTask(context, "Detail");
        // Only the HST queue asks for isNewVersion. Its response is read as objAPI.HSTDetails
        // rather than a plain objAPI array.
        if (to == 2) {
            bg.execute("", "{'Obj':{'" + idarr[to] + "':'" + id + "','Token':'" + tokenarr[to] + "','isNewVersion':'True'}}");
        } else {
            bg.execute("", "{'Obj':{'" + idarr[to] + "':'" + id + "','Token':'" + tokenarr[to] + "'}}");
        }

        // Same TO-to-list mapping as the comment on the field arrays. If TO matched none of these
        // values, headvaluearr would stay empty and each record would add no field rows.
        if (to == 0) {
            headvaluearr = print_oxi_uploadarr;
        } else if (to == 1) {
            headvaluearr = pend_idtf_verfyarr;
        } else if (to == 2) {
            headvaluearr = hst_quearr;
        } else if (to == 3) {
            headvaluearr = re_quearr;
        } else if (to == 4) {
            headvaluearr = oxi_resarr;
        } else if (to == 5) {
            headvaluearr = hst_resarr;
        } else if (to == 6) {
            headvaluearr = re_resarr;
        }
    }

    /**
     * Dispatches on the flag given to the BackgroundTask that finished. "FAX…" and "Report" come
     * from the click handlers; any other flag is treated as the detail response.
     */
    @Override
    public void onTaskCompleted(String values, String flag) {
        Log.e("values", values);
        // The flag suffix is TO minus 4, added by faxLink. For example, TO 5 sends "FAX1", so
        // faxTo is "1".
        if (flag.startsWith("FAX")) {
            String faxTo = flag.replace("FAX", "");
            Intent i = new Intent(context, ADS_FAXActivity.class);
            i.putExtra(AppConstants.TO, faxTo);
            i.putExtra(AppConstants.RESP, values);
            i.putExtra(AppConstants.FAX_ID, FAX_ID);
            i.putExtra(AppConstants.DETAILRESP, detailResponse);
            context.startActivity(i);
        } else if (flag.equalsIgnoreCase("Report")) {
            try {
                JSONObject jsobj = new JSONObject(values);
                JSONObject objAPI = jsobj.getJSONObject("objAPI");
                String DownloadLink = objAPI.getString("DownloadLink");
                verifyStoragePermissions(flag, DownloadLink);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Stored before parsing, so the fax screen later gets this text even if rendering
                // stops partway.
                detailResponse = values;
                JSONObject jsobj = new JSONObject(values);
                JSONObject objAPIjsobj = null;

                JSONArray objAPIjsarr;
                // For TO 2, objAPI is an object holding HSTDetails and PatientDetails. For every
                // other TO it is an array, and objAPIjsobj stays null. It is dereferenced only for
                // a key containing "Details", which only hst_quearr has.
                if (to == 2) {
                    objAPIjsobj = jsobj.getJSONObject("objAPI");
                    objAPIjsarr = objAPIjsobj.getJSONArray("HSTDetails");
                } else {
                    objAPIjsarr = jsobj.getJSONArray("objAPI");
                }

                // Each record in the array adds its own block of rows to the same table.
                for (int i = 0; i < objAPIjsarr.length(); i++) {
                    JSONObject APIobjobj = objAPIjsarr.getJSONObject(i);

                    // Only even indexes build a row, and each row holds fields p and p+1. A
                    // nine-field list gives rows at p 0, 2, 4, 6 and 8, and the last row has only
                    // its left cell filled from the list.
                    for (int p = 0; p < headvaluearr.length; p++) {

                        if (p % 2 == 0) {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.include_tablerow, null);

                            TextView head1 = (TextView) view.findViewById(R.id.headtxt1);
                            TextView value1 = (TextView) view.findViewById(R.id.valuetxt1);
                            TextView head2 = (TextView) view.findViewById(R.id.headtxt2);
                            TextView value2 = (TextView) view.findViewById(R.id.valuetxt2);

                            // The checks below run in order, so a later match replaces text set by
                            // an earlier one.
                            head1.setText(getStr(headvaluearr[p]));

                            // "Report" has no plain value of its own; that cell becomes a download
                            // link further down.
                            if (!headvaluearr[p].equalsIgnoreCase("Report")) {
                                value1.setText(APIobjobj.getString(headvaluearr[p]));
                            }
                            if (headvaluearr[p].contains("DOB")) {
                                value1.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p])));
                            }
                            if (headvaluearr[p].contains("Date")) {
                                value1.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p])));
                            }
                            // A JSON null comes back from getString as the text "null", which is
                            // shown as Pending.
                            if ((headvaluearr[p].equals("PatientStatus")) && (APIobjobj.getString(headvaluearr[p]).equals("null"))) {
                                value1.setText("Pending");
                            }
                            if (headvaluearr[p].equals("Qualified")) {
                                value1.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p])));
                            }
                            // AOB is shown as a check or cross icon rather than text. For TO 0 and
                            // 3 the text becomes a clickable " AOB" that opens AOBLink or
                            // REAOBLink. For other TO values the icon stands alone.
                            if (headvaluearr[p].equals("AOB")) {
                                if (APIobjobj.getString(headvaluearr[p]).equals("false")) {
                                    isAOB = false;
                                    value1.setText("");
                                    value1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wrong, 0, 0, 0);
                                } else {
                                    isAOB = true;
                                    value1.setText("");
                                    value1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
                                }
                                if (to == 0) {
                                    SpannableString ss = new SpannableString(" " + headvaluearr[p]);
                                    setLink(context, ss, "AOB", APIobjobj.getString("AOBLink"), value1);
                                } else if (to == 3) {
                                    SpannableString ss = new SpannableString(" " + headvaluearr[p]);
                                    setLink(context, ss, "AOB", APIobjobj.getString("REAOBLink"), value1);
                                } else {
                                    value1.setText("");
                                }
                            }
                            // A "…Link" key turns its label into the link and empties the value
                            // cell. For example, SummaryReportLink shows the label "Summary
                            // Report" and opens that record's URL.
                            if (headvaluearr[p].contains("Link")) {
                                SpannableString ss = new SpannableString(getStr(headvaluearr[p]));
                                setLink(context, ss, getStr(headvaluearr[p]), APIobjobj.getString(headvaluearr[p]), head1);
                                value1.setText("");
                            }
                            // Report appears only in hst_resarr, at index 8, which is always a
                            // left cell; the right-column checks below have no Report case.
                            // Clicking the label requests HSTRESULTSDOWNLOAD, and the result
                            // returns with flag "Report".
                            if (headvaluearr[p].equalsIgnoreCase("Report")) {
                                value1.setText("");
                                SpannableString ss = new SpannableString(headvaluearr[p]);
                                // Backslashes are doubled and apostrophes escaped so that the payload
                                // parser reads them as literal text. For example, a\b is sent as a\\b
                                // and o'b as o\'b.
                                String escaped = APIobjobj.getString("DocumentPath").replace("\\", "\\\\").replace("'", "\\'");
                                // The request carries ScheduleHSTID under the key StudyID.
                                String escapedName = APIobjobj.getString("DocumentName").replace("\\", "\\\\").replace("'", "\\'");
                                downloadLink(context, ss, "{'Obj':{'StudyID':'" + APIobjobj.getString("ScheduleHSTID") + "','DocumentPath':'" + escaped + "','DocumentName':'" + escapedName + "','Token':'HSTRESULTSDOWNLOAD'}}", head1);
                            }

                            // The right cell is filled only when a second field exists for this
                            // row.
                            if ((p + 1) < headvaluearr.length) {
                                head2.setText(getStr(headvaluearr[p + 1]));

                                // Only PatientDetails, at odd index 9 in hst_quearr, matches here,
                                // and only with TO 2, where objAPIjsobj was set. The cell shows
                                // "View" and opens the patient details screen.
                                if (headvaluearr[p + 1].contains("Details")) {
                                    head2.setText(getStr(headvaluearr[p + 1]));
                                    SpannableString ss = new SpannableString("View");
                                    setDetails(context, ss, getStr(headvaluearr[p + 1]), objAPIjsobj.getJSONArray("PatientDetails"), value2);
                                } else {
                                    value2.setText(APIobjobj.getString(headvaluearr[p + 1]));
                                }

                                // ReferalRecived does not contain "Date", so it needs its own
                                // pending check.
                                if (headvaluearr[p + 1].equalsIgnoreCase("ReferalRecived")) {
                                    value2.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p + 1])));
                                }
                                if (headvaluearr[p + 1].contains("DOB")) {
                                    value2.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p + 1])));
                                }
                                if (headvaluearr[p + 1].contains("Date")) {
                                    value2.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p + 1])));
                                }
                                if ((headvaluearr[p + 1].equals("PatientStatus")) && (APIobjobj.getString(headvaluearr[p + 1]).equals("null"))) {
                                    value2.setText("Pending");
                                }
                                // A null AHI is shown as 0 instead of the text "null".
                                if ((headvaluearr[p + 1].equals("AHI")) && (APIobjobj.getString(headvaluearr[p + 1]).equals("null"))) {
                                    value2.setText("0");
                                }
                                if (headvaluearr[p + 1].contains("Qualified")) {
                                    value2.setText(ApiCalls.checkPendingStr(APIobjobj.getString(headvaluearr[p + 1])));
                                }
                                if (headvaluearr[p + 1].equals("AOB")) {
                                    if (APIobjobj.getString(headvaluearr[p + 1]).equals("false")) {
                                        isAOB = false;
                                        value2.setText("");
                                        value2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wrong, 0, 0, 0);
                                    } else {
                                        isAOB = true;
                                        value2.setText("");
                                        value2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
                                    }
                                    if (to == 0) {
                                        SpannableString ss = new SpannableString(" " + headvaluearr[p + 1]);
                                        setLink(context, ss, "AOB", APIobjobj.getString("AOBLink"), value2);
                                    } else if (to == 3) {
                                        SpannableString ss = new SpannableString(" " + headvaluearr[p + 1]);
                                        setLink(context, ss, "AOB", APIobjobj.getString("REAOBLink"), value2);
                                    } else {
                                        value2.setText("");
                                    }
                                }
                                if (headvaluearr[p + 1].contains("Link")) {
                                    SpannableString ss = new SpannableString(getStr(headvaluearr[p + 1]));
                                    setLink(context, ss, getStr(headvaluearr[p + 1]), APIobjobj.getString(headvaluearr[p + 1]), head2);
                                    value2.setText("");
                                }
                            } else if ((to == 0) || (to == 1)) {
                                if (p == (headvaluearr.length - 1)) {
                                    head2.setText("RX");
                                    if (APIobjobj.getString("Script").equals("false")) {
                                        value2.setText("");
                                        value2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wrong, 0, 0, 0);
                                    } else {
                                        value2.setText("");
                                        value2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
                                    }
                                }
                            } else if ((to == 4) || (to == 5) || (to == 6)) {
                                FAX_ID = APIobjobj.getString(faxidarr[to]);
                                value2.setText("");
                                SpannableString ss = new SpannableString("FAX");
                                faxLink(context, ss, String.valueOf(to - 4), "{'Obj':{'Studyid':'" + APIobjobj.getString(faxidarr[to]) + "','FaxNumber':'" + APIobjobj.getString("Fax") + "','Token':'GETFAXSTATUS'}}", head2);
                            }
                            detailTable.addView(view);
                        }
                    }

                    // TO 0 adds a row per record with an e-Sign AOB link. The Upload link is added
                    // only when DeviceType is CMS50F, compared without regard to case.
                    if (to == 0) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.include_tablerow, null);
                        TextView head1 = (TextView) view.findViewById(R.id.headtxt1);
                        TextView value1 = (TextView) view.findViewById(R.id.valuetxt1);
                        value1.setText("");
                        SpannableString ss = new SpannableString("e-Sign AOB");
                        signLink(context, ss, "e-Sign AOB", APIobjobj.getString("StudyID"), head1, APIobjobj.getString("FirstName"), APIobjobj.getString("LastName"));
                        if (APIobjobj.getString("DeviceType").equalsIgnoreCase("CMS50F")) {
                            TextView head2 = (TextView) view.findViewById(R.id.headtxt2);
                            TextView value2 = (TextView) view.findViewById(R.id.valuetxt2);
                            value2.setText("");
                            SpannableString ss2 = new SpannableString("Upload");
                            uploadLink(context, ss2, "DME/HME Certification", APIobjobj.getString("StudyID"), APIobjobj.getString("DeviceType"), head2);
                        }

                        detailTable.addView(view);
                    }

                    // TO 1 adds a row per record with the Preliminary Report link and an e-Sign
                    // AOB link.
                    if (to == 1) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.include_tablerow, null);
                        TextView head1 = (TextView) view.findViewById(R.id.headtxt1);
                        TextView value1 = (TextView) view.findViewById(R.id.valuetxt1);
                        value1.setText("");
                        SpannableString ss = new SpannableString("Preliminary Report");
                        setLink(context, ss, "Preliminary Report", APIobjobj.getString("PreliminaryReport"), head1);

                        TextView head2 = (TextView) view.findViewById(R.id.headtxt2);
                        TextView value2 = (TextView) view.findViewById(R.id.valuetxt2);
                        value2.setText("");
                        SpannableString ss2 = new SpannableString("e-Sign AOB");
                        signLink(context, ss2, "e-Sign AOB", APIobjobj.getString("StudyID"), head2, APIobjobj.getString("FirstName"), APIobjobj.getString("LastName"));
                        detailTable.addView(view);
                    }

                    // Reapplied after each record so that rows added since the last call also get
                    // the font.
                    CommonFont.setfont(context, detailTable);

                    // isAOB now holds this record's AOB value, so the alert may appear once per
                    // record whose AOB is false.
                    if ((to == 1) && !isAOB) {
                        showeAOBDialog();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the text into a blue clickable span. A click opens the e-sign statement dialog, which
     * carries the study id and patient names forward.
     */
    public void signLink(final Context context, final SpannableString ss, final String tostr, final String urlstr, final TextView txt, final String firstname, final String lastname) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            // Runs on tap only because setMovementMethod below installs LinkMovementMethod.
            // Without it, ClickableSpan receives no clicks.
            @Override
            public void onClick(View textView) {
                eAOBStatement(context, ss, tostr, urlstr, txt, firstname, lastname);
            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the signature screen for a result. It passes the original TO string and id, which
     * onActivityResult uses to reopen this screen; urlstr here is the study id given to signLink.
     */
    public void signIntentLink(Context context, SpannableString ss, final String tostr, final String urlstr, final TextView txt, String firstname, String lastname) {
        Intent i = new Intent(context, ADS_Digital_SignatureActivity.class);
        i.putExtra(AppConstants.TO, getIntent().getStringExtra(AppConstants.TO));
        i.putExtra(AppConstants.ID, id);
        i.putExtra(AppConstants.URL, urlstr);
        i.putExtra(AppConstants.FIRST_NAME, firstname);
        i.putExtra(AppConstants.LAST_NAME, lastname);
        startActivityForResult(i, SIGNATURE_ACTIVITY);
    }

    /**
     * Shows an Upload link that opens the DME certification screen. isAOB is read when the link is
     * tapped, so the screen gets the last value rendered.
     */
    public void uploadLink(final Context context, SpannableString ss, final String tostr, final String urlstr, final String device, final TextView txt) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent i = new Intent(context, DME_Certification_Activity.class);
                i.putExtra(AppConstants.TO, tostr);
                i.putExtra("to_str", getIntent().getStringExtra(AppConstants.TO));
                i.putExtra("id_str", getIntent().getStringExtra("id"));
                // Passes the last AOB value shown on this screen to the certification screen.
                i.putExtra("isAOB", isAOB);
                i.putExtra(AppConstants.URL, urlstr);
                i.putExtra(AppConstants.DEVICE, device);
                startActivity(i);
            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * General link helper. A tap stores the label and URL and opens the viewer once storage
     * permission is in place.
     */
    public void setLink(Context context, SpannableString ss, final String tostr, final String urlstr, TextView txt) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                verifyStoragePermissions(tostr, urlstr);

            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The patient details array is passed as JSON text. The cast requires context to be an
     * Activity, which holds here because the caller passes this.
     */
    public void setDetails(final Context context, SpannableString ss, final String tostr, final JSONArray PatientDetails, TextView txt) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                ApiCalls.doThread((Activity) context, PatientDetailsActivity.class, tostr, PatientDetails.toString());
            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A tap sends the fax status request. Its response returns with the flag "FAX" plus tostr,
     * which onTaskCompleted uses to open the fax screen.
     */
    public void faxLink(final Context context, SpannableString ss, final String tostr, final String jsstr, TextView txt) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                BackgroundTask bg = new BackgroundTask(context, "FAX" + tostr);
                bg.execute("", jsstr);
            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A tap sends the HST report download request with flag "Report". onTaskCompleted then reads
     * DownloadLink from the response.
     */
    public void downloadLink(final Context context, SpannableString ss, final String jsstr, TextView txt) {
        int start = 0;
        int end = ss.length();
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.holo_blue_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                BackgroundTask bg = new BackgroundTask(context, "Report");
                bg.execute("", jsstr);
            }
        };

        NoUnderlineSpan noUnderline1 = new NoUnderlineSpan();
        ss.setSpan(clickableSpan1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(noUnderline1, start, end, 0);
        ss.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(ss);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Not cancelable, so only OK closes it. Each call replaces eAOBalert with a new dialog.
     */
    public void showeAOBDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.esign_pending_alert))).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        eAOBalert = builder.create();
        eAOBalert.show();
    }

    /**
     * Shows the e-sign statement with an accept/refuse radio group, preset to accept; the second
     * button is hidden. Accept closes this dialog and starts signing. Refuse opens the refusal
     * dialog on top and resets the choice to accept.
     */
    public void eAOBStatement(final Context context, final SpannableString ss, final String tostr, final String urlstr, final TextView txt, final String firstname, final String lastname) {
        statementdialog = new Dialog(context, R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.sign_alertdialog, null);
        CommonFont.setfont(context, view);
        TextView alertmsg = (TextView) view.findViewById(R.id.alertmsg);
        TextView dialog_header = (TextView) view.findViewById(R.id.dialog_header);
        final Button accept_btn = (Button) view.findViewById(R.id.accept_btn);
        final Button ok_btn = (Button) view.findViewById(R.id.ok_btn);
        final RadioGroup accept_rg = (RadioGroup) view.findViewById(R.id.accept_rg);
        ok_btn.setVisibility(View.GONE);
        ImageView clearButton = (ImageView) view.findViewById(R.id.clearButton);
        alertmsg.setText(getResources().getString(R.string.esign_statment_text));
        dialog_header.setText(getResources().getString(R.string.esign_statment_title));
        accept_rg.check(R.id.accept_rb);

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                statementdialog.dismiss();
            }
        });
        accept_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the child position, so the layout must keep accept as the first radio
                // button and refuse as the second. Because check() preselected accept, the index
                // is never -1 here.
                int checkedRadioButton = accept_rg.indexOfChild(view.findViewById(accept_rg.getCheckedRadioButtonId()));
                if (checkedRadioButton == 0) {
                    statementdialog.dismiss();
                    signIntentLink(context, ss, tostr, urlstr, txt, firstname, lastname);
                } else if (checkedRadioButton == 1) {
                    // Resets to accept so that, after the refusal dialog is cancelled, this dialog
                    // again offers signing.
                    accept_rg.check(R.id.accept_rb);
                    eAOBRefusal(context, ss, tostr, urlstr, txt, firstname, lastname);
                }
            }
        });
        statementdialog.setContentView(view);
        statementdialog.show();
    }

    /**
     * Refusal dialog, reached only from the statement dialog, so statementdialog is already set.
     * Its accept button is relabelled Cancel and closes only this dialog. OK closes both dialogs
     * and goes home.
     */
    public void eAOBRefusal(final Context context, final SpannableString ss, final String tostr, final String urlstr, final TextView txt, final String firstname, final String lastname) {
        refusaldialog = new Dialog(context, R.style.FullHeightDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sign_alertdialog, null);
        CommonFont.setfont(context, view);
        TextView alertmsg = (TextView) view.findViewById(R.id.alertmsg);
        TextView dialog_header = (TextView) view.findViewById(R.id.dialog_header);
        final Button accept_btn = (Button) view.findViewById(R.id.accept_btn);
        final Button ok_btn = (Button) view.findViewById(R.id.ok_btn);
        final RadioGroup accept_rg = (RadioGroup) view.findViewById(R.id.accept_rg);
        accept_btn.setText(getResources().getString(R.string.cancel));
        // The radio group is hidden, and ok_btn stays visible here, unlike in the statement
        // dialog.
        accept_rg.setVisibility(View.GONE);
        ImageView clearButton = (ImageView) view.findViewById(R.id.clearButton);
        alertmsg.setText(getResources().getString(R.string.esign_refusal_text));
        dialog_header.setText(getResources().getString(R.string.esign_refusal_title));

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refusaldialog.dismiss();
            }
        });
        accept_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refusaldialog.dismiss();
            }
        });
        // Dismisses the statement dialog first, since it is still showing underneath, then the
        // refusal dialog.
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statementdialog.dismiss();
                refusaldialog.dismiss();
                ApiCalls.doHome(context);
            }
        });
        refusaldialog.setContentView(view);
        refusaldialog.show();
    }

    /**
     * Builds a display label from a JSON key. Fixed keys use string resources or stay as they are.
     * "…Link" keys drop every "Link" and recurse. Other keys get a space before each capital, and
     * substring(1) removes the space before the first letter, so "PatientName" becomes "Patient
     * Name". That last step assumes a non-empty key that starts with a capital, as every key
     * listed here does.
     */
    private String getStr(String key) {
        String res = "";
        if (key.equals("DOB") || key.equals("AOB") || key.equals("AHI")) {
            res = key;
        } else if (key.contains("Link")) {
            // SummaryReportLink becomes SummaryReport, which the default branch turns into
            // "Summary Report".
            res = getStr(key.replaceAll("Link", ""));
        } else if (key.contains("TestDate")) {
            res = getResources().getString(R.string.study_date);
        } else if (key.contains("ReferalRecived")) {
            res = getResources().getString(R.string.referral_recived);
        } else if (key.equals("SpO2_Low")) {
            res = getResources().getString(R.string.spo_low);
        } else if (key.equals("OxygenSpO2_Low")) {
            res = getResources().getString(R.string.spo_high);
        } else {
            for (int i = 0; i < key.length(); i++) {
                Character ch = key.charAt(i);
                if (Character.isUpperCase(ch)) {
                    res = res + " " + Character.toUpperCase(ch);
                } else {
                    res = res + ch;
                }
            }
            res = res.substring(1);
        }
        return res;
    }

    /**
     * Shows the help text for this TO, found by the resource name in strarr through
     * ApiCalls.getresIDStr, titled with the heading.
     */
    public void aboutView(View v) {
        ApiCalls.showAlertDialog(this, getResources().getString(ApiCalls.getresIDStr(context, strarr[to])), headingarr[to]);
    }

    /**
     * Saved before the permission check so that doPDFintent can still open the link after the
     * asynchronous permission result.
     */
    String PDF_TO_STR, PDF_URL_STR;

    /**
     * Before API 23, storage permissions are granted at install, so the viewer opens directly.
     * From 23 on, only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are
     * requested.
     */
    public void verifyStoragePermissions(String tostr, String urlstr) {
        PDF_TO_STR = tostr;
        PDF_URL_STR = urlstr;
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            System.out.println("Permission called");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                doPDFintent();
            }
        } else {
            doPDFintent();
        }
    }

    /**
     * An empty result array, as when the request is interrupted, falls through to the toast. Only
     * the first result is checked, and it belongs to READ_EXTERNAL_STORAGE, the first entry in
     * PERMISSIONS_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doPDFintent();
                } else {
                    Toast.makeText(this, "Allow Permission to view Report", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens the in-app web viewer with the last label and URL saved by verifyStoragePermissions.
     */
    public void doPDFintent() {
        Intent i = new Intent(context, ExternalWebActivity.class);
        i.putExtra(AppConstants.TO, PDF_TO_STR);
        i.putExtra(AppConstants.URL, PDF_URL_STR);
        context.startActivity(i);
    }

    /**
     * After signing succeeds with a non-empty status, shows the status and restarts this screen
     * with the TO and id handed back by the signature screen, so the record reloads. finish()
     * closes the current copy so that it does not stay on the back stack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SIGNATURE_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String status = bundle.getString("status");
                    if (status.length() > 0) {
                        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();

                        // The TO and ID read from the result are the ones signIntentLink passed to
                        // the signature screen.
                        Intent i = new Intent(context, ADS_DetailActivity.class);
                        i.putExtra(AppConstants.TO, bundle.getString(AppConstants.TO));
                        i.putExtra("id", bundle.getString(AppConstants.ID));
                        finish();
                        startActivity(i);
                    }
                }
                break;
        }
    }
}
