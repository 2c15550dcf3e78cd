/*
 * Builds one of three menu screens from the integer string that the launching intent carries under
 * AppConstants.TO. That index, kept in the field to, selects the header text, the three tile
 * labels and icons, and the class and value each tile passes to ApiCalls.doIntent, all read from
 * parallel arrays. Three more tiles (re-queue, manage devices, logout) are shown or hidden by the
 * same index. Tiles on index 0 point back at this activity with the values "1" and "2", so the
 * same class serves as both the top menu and its sub-menus.
 */
package com.cyroria.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyroria.ADS_QueueActivity;
import com.cyroria.BaseActivity;
import com.cyroria.ManageDeviceActivity;
import com.cyroria.R;
import com.cyroria.common.ApiCalls;
import com.cyroria.common.AppConstants;
import com.cyroria.common.CommonFont;
import com.cyroria.common.SessionManager;

public class ADS_HomeLayerStack extends BaseActivity {

    Context context = this;
    RelativeLayout layout1,layout2,layout3,layout4,layout5,layout6;
    TextView text1,text2,text3;
    /**
     * Menu index parsed in onCreate; the click listeners read it when tapped, so it must stay
     * within 0 to 2, the range every tile array covers.
     */
    int to;

    /**
     * Resource names resolved at runtime through ApiCalls.getresIDStr; each array is indexed by
     * to, so position i of every array describes the same screen.
     */
    String[] headingstr = {"tv_heading","tv_queue","tv_result","tv_manage_devices"};
    String[] firststr = {"tv_queue","tv_print_oxi_upload","tv_oxi_res"};
    String[] secondstr = {"tv_result","tv_pend_idtf_verfy","tv_hst_res"};
    String[] thirdstr = {"tv_dashboard","tv_hst_que","tv_re_res"};

    ImageView image1,image2,image3;

    int[] firstimgarr = {R.drawable.queueicon,R.drawable.printicon,R.drawable.oximetryicon};
    int[] secondimgarr = {R.drawable.resulticon,R.drawable.pendingicon,R.drawable.shtresicon};
    int[] thirdimgarr = {R.drawable.dashboardicon,R.drawable.hstqicon,R.drawable.reresuicon};

    /**
     * Target activity per tile and index; the value at the same position in the matching pass
     * array below is what doIntent is given, so on index 0 tile 1 opens this activity with "1".
     */
    Class[] firstclassarr = {ADS_HomeLayerStack.class,ADS_QueueActivity.class,ADS_QueueActivity.class};
    Class[] secondclassarr = {ADS_HomeLayerStack.class,ADS_QueueActivity.class,ADS_QueueActivity.class};
    Class[] thirdclassarr = {Ads_DashBoardActivity.class,ADS_QueueActivity.class,ADS_QueueActivity.class};

    String[] firstpassstr = {"1","0","4"};
    String[] secondpassstr = {"2","1","5"};
    String[] thirdpassstr = {AppConstants.Dashboard,"2","6"};


    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_layer_stack);
        session = new SessionManager(this);

        set();

        layout1 = (RelativeLayout) findViewById(R.id.ll_tv_queue);
        layout2 = (RelativeLayout) findViewById(R.id.ll_tv_result);
        layout3 = (RelativeLayout) findViewById(R.id.ll_tv_dashboard);
        layout4 = (RelativeLayout) findViewById(R.id.ll_tv_re_queue);
        layout5 = (RelativeLayout) findViewById(R.id.ll_tv_manage);
        layout6 = (RelativeLayout) findViewById(R.id.ll_tv_logout);
        text1 = (TextView)findViewById(R.id.quality);
        text2 = (TextView)findViewById(R.id.quality2);
        text3 = (TextView)findViewById(R.id.quality_dash);

        image1 = (ImageView)findViewById(R.id.iv_queue);
        image2 = (ImageView)findViewById(R.id.iv_result);
        image3 = (ImageView)findViewById(R.id.iv_dash);

        CommonFont.setfont(context,findViewById(R.id.container));
        // A missing or non-numeric extra throws NumberFormatException here, before any view is
        // filled.
        to = Integer.parseInt(getIntent().getStringExtra(AppConstants.TO));
        // Index 1 shows only the re-queue tile among the extra three, index 2 hides all three, and
        // any other index hides re-queue and leaves manage and logout as the layout declares them.
        if(to == 1){
            layout4.setVisibility(View.VISIBLE);
            layout5.setVisibility(View.GONE);
            layout6.setVisibility(View.GONE);
        }else if(to == 2){
            layout4.setVisibility(View.GONE);
            layout5.setVisibility(View.GONE);
            layout6.setVisibility(View.GONE);
        }else {
            layout4.setVisibility(View.GONE);
        }

        TextView headerText = (TextView) findViewById(R.id.tv_header);
        // Each label comes from the array entry at index to, turned into a resource id by
        // getresIDStr.
        headerText.setText(getResources().getString(ApiCalls.getresIDStr(context,headingstr[to])));
        text1.setText(getResources().getString(ApiCalls.getresIDStr(context,firststr[to])));
        text2.setText(getResources().getString(ApiCalls.getresIDStr(context,secondstr[to])));
        text3.setText(getResources().getString(ApiCalls.getresIDStr(context,thirdstr[to])));

        image1.setImageResource(firstimgarr[to]);
        image2.setImageResource(secondimgarr[to]);
        image3.setImageResource(thirdimgarr[to]);


        // Each listener indexes the arrays with the current to at click time, so tile 1 on index 2
        // passes ADS_QueueActivity and "4".
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiCalls.doIntent(context,firstclassarr[to],firstpassstr[to],false);
            }
        });
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiCalls.doIntent(context,secondclassarr[to],secondpassstr[to],false);
            }
        });
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiCalls.doIntent(context,thirdclassarr[to],thirdpassstr[to],false);
            }
        });
        // The re-queue tile is fixed to ADS_QueueActivity with "3", a value none of the pass
        // arrays hold, and is visible only on index 1.
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiCalls.doIntent(context,ADS_QueueActivity.class,"3",false);
            }
        });
        layout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiCalls.doIntent(context, ManageDeviceActivity.class, AppConstants.ManageDevices, false);
            }
        });
        // The cast holds because context is this activity.
        layout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.logoutUserAct((Activity)context);
            }
        });
    }
}
