/*
 * Lets the user pick a reason from five radio options, the fifth with free text, and sends a
 * report of the item given by type and id in the arguments. The reason is assembled only when the
 * report button is clicked and then posted at once through the shared Volley queue. A successful
 * answer shows a confirmation and closes the dialog; a network failure only shows a toast.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dialog for reporting a target identified by report type and report id. The report is sent on
 * behalf of the lorlebex id from the arguments.
 */
public class DialogReport extends DialogFragment implements View.OnClickListener{

    /**
     * Captured in onCreate so the request callbacks can still reach resources after the dialog
     * closes.
     */
    private Context mContext;
    private Button btn_report;
    private EditText txt_reportReason;
    private RadioGroup rdo_group;

    /**
     * Built in onClick right before report; the fifth option appends the typed text.
     */
    private String mReason;
    private int mReportId;
    private int mLorlebexId;
    /**
     * Sent to the server unchanged as a string.
     */
    private String mReportType;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        Bundle args = getArguments();
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mReportType = args.getString(getString(R.string.PROPERTY_REPORT_TYPE));
        // A missing id reads as 0, getInt's default.
        mReportId = args.getInt(getString(R.string.PROPERTY_REPORT_ID));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_report, container);

        btn_report = (Button) view.findViewById(R.id.btn_report);
        btn_report.setOnClickListener(this);

        txt_reportReason = (EditText) view.findViewById(R.id.txt_reportReason);

        rdo_group = (RadioGroup) view.findViewById(R.id.rdo_group);
        rdo_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the fifth option needs free text, so the box is shown for it alone.
                if(checkedId == R.id.rdo_report5){
                    txt_reportReason.setVisibility(View.VISIBLE);
                }else{
                    txt_reportReason.setVisibility(View.GONE);
                }
                // Any choice enables the button, and it stays enabled for later changes.
                btn_report.setEnabled(true);
            }
        });

        // getDialog already returns the dialog at this point, so the title can be set while
        // building the view.
        getDialog().setTitle(R.string.report_title);

        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.equals(btn_report)){
            // With nothing checked this is -1, no case matches, and mReason keeps its previous
            // value, null on the first click.
            int selection = rdo_group.getCheckedRadioButtonId();
            switch(selection){
                case R.id.rdo_report1:
                    mReason = getString(R.string.report_reason1);
                    break;
                case R.id.rdo_report2:
                    mReason = getString(R.string.report_reason2);
                    break;
                case R.id.rdo_report3:
                    mReason = getString(R.string.report_reason3);
                    break;
                case R.id.rdo_report4:
                    mReason = getString(R.string.report_reason4);
                    break;
                case R.id.rdo_report5:
                    // An empty box still gives the fifth reason followed by ": ".
                    mReason = getString(R.string.report_reason5)+": "+txt_reportReason.getText();
                    break;
            }
            // Runs whatever the selection, so the request always carries the current mReason.
            report();
        }
    }

    private void report(){
        Map<String, String> params = new HashMap<>();
        // The reporter is mLorlebexId and the reported item is mReportId.
        params.put(mContext.getString(R.string.PROPERTY_REPORT_BY), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_REPORT_TYPE), mReportType);
        params.put(mContext.getString(R.string.PROPERTY_REPORT_ID), ""+mReportId);
        params.put(mContext.getString(R.string.PROPERTY_REPORT_REASON), mReason);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_report), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only success is acted on. A response carrying an error field shows
                        // nothing and leaves the dialog open.
                        // The answer can come after the dialog is closed, so it reads through mContext.
                        if(!response.has(mContext.getString(R.string.PROPERTY_ERROR))){
                            showToast(mContext.getString(R.string.reported));
                            if(getDialog() != null) getDialog().dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog stays open after a network failure, so the user can press
                        // report again.
                        showToast(mContext.getString(R.string.error_no_internet));
                        error.printStackTrace();
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Same long, centred toast for both the confirmation and the failure message.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
