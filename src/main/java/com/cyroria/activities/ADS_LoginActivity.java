/*
 * Handles user sign-in: a tap on the login button checks the two fields and connectivity, then
 * sends a VALIDATEUSER request through a BackgroundTask tagged "Login". The reply arrives in
 * onTaskCompleted, which either reports the server message on the username field or copies the
 * returned user record into public static fields. On success it also starts a session with
 * SessionManager, optionally stores the username, and opens the home menu with index "0". The
 * static fields are shared state that other code can read after login, and they are written only
 * on a successful reply.
 */
package com.cyroria.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyroria.AsyncTasks.BackgroundTask;
import com.cyroria.AsyncTasks.OnTaskCompleted;
import com.cyroria.ParentActivity;
import com.cyroria.R;
import com.cyroria.Utility.network_check;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.CustomDialog;
import com.cyroria.common.SessionManager;
import com.cyroria.common.Sharedpref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADS_LoginActivity extends ParentActivity implements OnTaskCompleted {

    /**
     * Eight of these are overwritten from the last element of objAPI on each successful login; the
     * others are not assigned in this class.
     */
    public static String BusinessID = null;
    public static String RoleID = null;
    public static String UserID = null;
    public static String UserCompanyMapping = null;
    public static String UserCompanyMappingId = null;
    public static String UserRole = null;
    public static String UserName = null;
    public static String RegionID = null;
    public static String AreaID = null;
    public static String Managertype = null;
    public static String CompanyID = null;
    public static String regionIDString = null;
    TextView tv_submit,tv_Login_Heading;
    EditText ET_UserName;
    EditText ET_Password;
    LinearLayout Btn_SubmitLogin;
    String St_Username, St_Password;
    JSONObject jsonObjectResponse;
    String Result , ResultCode , Message,StringMessage,objAPI;
    Boolean isInternetPresent = true;
    network_check network_check;
    Context context = this;
    SessionManager session;
    Sharedpref sh = new Sharedpref();
    CheckBox rememberme;


    @Override

    public void onCreate(Bundle savedInstanceState) {
        session = new SessionManager(context);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_login);

        network_check = new com.cyroria.Utility.network_check(getApplicationContext());

        rememberme = (CheckBox)findViewById(R.id.rememberme);
        ET_UserName = (EditText) findViewById(R.id.et_adsUsername);
        ET_Password = (EditText) findViewById(R.id.et_adsPassword);
        Btn_SubmitLogin = (LinearLayout) findViewById(R.id.btn_adsLogin);

        tv_submit = (TextView) findViewById(R.id.tv_login);
        tv_Login_Heading = (TextView) findViewById(R.id.login_heading);
        tv_submit.getCompoundDrawables();

        // Prefills the username saved by an earlier login with remember me checked.
        ET_UserName.setText(sh.GetPrefString(context, AppConstants.USERNAME));
        CommonFont.setfont(context,findViewById(R.id.container));

        Btn_SubmitLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Connectivity is re-read on every tap, but it only blocks the request after both
                // fields pass; the checks run username, then password, then network, and the first
                // failure stops the rest.
                isInternetPresent = network_check.isConnectingToInternet();

                St_Username = ET_UserName.getText().toString().trim();


                St_Password = ET_Password.getText().toString().trim();

                if (St_Username.length() == 0){
                    ET_UserName.requestFocus();
                    ET_UserName.setError("Please enter valid Username");
                }else if(St_Password.length() == 0){
                    ET_Password.requestFocus();
                    ET_Password.setError("Please enter Password");
                }else if (!isInternetPresent) {
                    new CustomDialog(context).showInternetDialog((Activity)context);
                } else{
                    // Request body shape is {"Obj": {"UserName", "Token", "Password"}}, filled
                    // with the trimmed field values.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject_request = new JSONObject();
                    try {
                        jsonObject.put("UserName" , St_Username);
                        jsonObject.put("Token" , "VALIDATEUSER");
                        jsonObject.put("Password" , St_Password);
                        jsonObject_request.put("Obj", jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // onTaskCompleted ignores the flag and parses every reply as a login reply.
                    BackgroundTask bg = new BackgroundTask(context, "Login");
                    bg.execute("",jsonObject_request.toString());
                }
            }
        });
    }

    @Override
    public void onTaskCompleted(String values, String flag) {
        Log.e("error",values);
        try {
            // Result, ResultCode, Message and objAPI must all be present: a missing key throws,
            // the catch below only prints it, and the user sees nothing.
            JSONObject json=new JSONObject(values);
            Result = json.getString("Result");
            ResultCode = json.getString("ResultCode");
            Message = json.getString("Message");
            objAPI=json.getString("objAPI");

            // Failure covers a Result of "false" or the text "null", or an objAPI that is an empty
            // JSON array written as "[]".
            if (Result.equals("false") || Result.equals("null") || Result == null || objAPI.equals("[]")) {
                ET_UserName.requestFocus();
                ET_UserName.setError(Message);
                Toast.makeText(context, Message, Toast.LENGTH_SHORT).show();
            }else {
                objAPI=json.getString("objAPI");
                Log.e("AbjApi",""+objAPI);
                JSONArray jsonArray_objAPI=new JSONArray(objAPI);
                // Each element overwrites the same statics, so with two records the second one's
                // values reach the session.
                for(int i=0;i<jsonArray_objAPI.length();i++){

                    JSONObject jsonObject_API=jsonArray_objAPI.getJSONObject(i);
                    BusinessID = jsonObject_API.getString("BusinessID");
                    RoleID = jsonObject_API.getString("RoleID");
                    UserID = jsonObject_API.getString("UserID");
                    UserName = jsonObject_API.getString("UserName");
                    RegionID = jsonObject_API.getString("RegionID");
                    AreaID = jsonObject_API.getString("AreaID");
                    Managertype = jsonObject_API.getString("Managertype");
                    CompanyID = jsonObject_API.getString("CompanyID");
                }
                session.createLoginSession(UserID, RoleID, BusinessID,UserRole,UserName,RegionID,AreaID,Managertype,CompanyID);
                // An unchecked box leaves any previously stored username in place, so it is still
                // prefilled next time.
                if(rememberme.isChecked()){
                    sh.SetPrefString(context,AppConstants.USERNAME,St_Username);
                }
                ApiCalls.doIntent(context,ADS_HomeLayerStack.class,"0",true);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
