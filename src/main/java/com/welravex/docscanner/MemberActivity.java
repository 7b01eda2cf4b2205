/*
 * Shows the membership screen: remaining OCR uses from a native query, a button that opens the
 * payment dialog, and handling for payment-finished broadcasts. A broadcast starts QueryOrderTask,
 * which shows a spinner, asks the native library for the order state off the main thread, and then
 * parses the JSON back on the main thread. A successful payment stores order data and counts
 * natively, sends an analytics event and refreshes the remaining count. Every outcome ends in a
 * result dialog whose button sets RESULT_OK. The receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.welravex.docscanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends AppCompatActivity{

    private MemberIntroAdapter memberAdapter;
    private TextView endTimeView;
    private TextView ocrLeftView;
    /**
     * Holds the most recently opened payment dialog and is replaced on each tap.
     */
    private MemberPayFragment countDialog = null;
    private TextView openCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        memberAdapter = new MemberIntroAdapter();
        RecyclerView memberList = findViewById(R.id.rv_memberinfo);
        // A one-column grid, which lays the items out as a plain vertical list.
        memberList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        memberList.setAdapter(memberAdapter);

        ImageButton backspace = findViewById(R.id.fv_backspace);
        backspace.setOnClickListener(new BackClickListener());

        openCountView = findViewById(R.id.tv_openocrcount);
        openCountView.setOnClickListener(new OcrCountClickListener());

        ocrLeftView = findViewById(R.id.tv_ocrleftcount);


        endTimeView = findViewById(R.id.tv_endtime);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welravex.docscanner.payfinishnotify");
        // The permission argument means only senders holding that permission can deliver this
        // broadcast. It must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(paymentReceiver, intentFilter, "com.welravex.docscanner.permission.NOTIFY", null);

        //会员查询
        int[] memberinfo = new int[2];
        // The native call fills both entries of the array.
        OcreJniLib.querymember(memberinfo);

        // Remaining uses are the first entry minus the second; for example, 10 and 3 give 7. A
        // negative result is shown as 0.
        int ocrleftcount = memberinfo[0] - memberinfo[1];
        if(ocrleftcount >= 0){
            // The button text is the same in both branches; only the count text differs.
            openCountView.setText(R.string.renew_member);
            ocrLeftView.setText("OCR可用："+ocrleftcount+"次");
        }else{
            openCountView.setText(R.string.renew_member);
            ocrLeftView.setText("OCR可用："+"0次");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so the result stays whatever was last set.
        finish();
    }

    protected class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    protected class OcrCountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //开通
            countDialog = MemberPayFragment.newInstance();
            countDialog.setType("ocrcount");
            countDialog.setCancelable(false);
            // Not cancelable, so the dialog closes only through its own controls. The tag
            // identifies it in the fragment manager.
            countDialog.show(getSupportFragmentManager(), "ocrcount_dialog_fragment");
        }
    }

    private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a new task, so two broadcasts in quick succession run two
            // queries and show two result dialogs.
            QueryOrderTask queryOrderTask = new QueryOrderTask(context);
            queryOrderTask.execute();
        }
    };

    /**
     * 查询订单支付结果的异步任务
     */
    protected class QueryOrderTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        /**
         * The context from the receiver's onReceive, used for the spinner and passed to the native
         * query.
         */
        private Context context = null;

        public QueryOrderTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在查询订单，请稍候");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // show throws BadTokenException if the window is no longer valid. The exception is
            // logged and the task continues without a visible spinner.
            try {
                progressDialog.show();
            }catch (WindowManager.BadTokenException e){
                TLogService.loge("docscanner", "MemberActivity", e);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Runs on a worker thread. The returned string must parse as JSON, or showResult falls
            // through to its error toast.
            String queryret = OcreJniLib.queryorder(context);
            return queryret;
        }

        @Override
        protected void onPostExecute(String session) {
            showResult(session);
        }

        protected void showResult(String queryret)
        {
            // Dismissed first so it never stays on top of the result dialog.
            progressDialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(queryret);
                // tradestate is read only when code equals SUCCESS; any other code is treated as
                // UNKNOWN.
                String tradestate = "UNKNOWN";
                // getString throws JSONException if "code" is missing, which ends in the error
                // toast.
                if(jsonObject.getString("code").equals("SUCCESS")){
                    tradestate = jsonObject.getString("tradestate");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MemberActivity.this);
                builder.setTitle("支付结果");
                if(tradestate.equals("SUCCESS")){
                    builder.setMessage("支付成功");
                    Placeholder cropped = ImageHistoryManager.getInstance().getCurrent();
                    ImageHistoryManager.getInstance().addHistory(cropped);
                    // Each of these fields is optional. A missing one stays empty and blocks the
                    // order record below.
                    String out_trade_no = "";
                    if(jsonObject.has("out_trade_no")) {
                        out_trade_no = jsonObject.getString("out_trade_no");
                    }
                    String starttime = "";
                    if(jsonObject.has("starttime")) {
                        starttime = jsonObject.getString("starttime");
                    }
                    String total_fee = "";
                    if(jsonObject.has("total_fee")) {
                        total_fee = jsonObject.getString("total_fee");
                    }
                    String memberunit = "";
                    if(jsonObject.has("memberunit")) {
                        memberunit = jsonObject.getString("memberunit");
                    }
                    String membervalue = "";
                    if(jsonObject.has("membervalue")) {
                        membervalue = jsonObject.getString("membervalue");
                    }

                    String detail = "";
                    // Only unit code 0 builds a detail string; for example, unit 0 with value 50
                    // gives a detail ending in "OCR 50". Codes 1, 2 and any others leave it empty,
                    // so no order record or analytics event is made.
                    if(!TextUtils.isEmpty(memberunit) && !TextUtils.isEmpty(membervalue)) {
                        int unitcode = Integer.parseInt(memberunit);
                        switch (unitcode) {
                            case 0:
                                detail = "扫描星会员-OCR "+membervalue+"次";
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            default:
                                break;
                        }
                    }

                    // All four values must be non-empty. The same values then go to native storage
                    // and into a custom analytics event named payorder.
                    if(!TextUtils.isEmpty(out_trade_no) && !TextUtils.isEmpty(starttime) && !TextUtils.isEmpty(total_fee) && !TextUtils.isEmpty(detail)) {
                        OcreJniLib.saveorderdata(out_trade_no, detail, starttime, total_fee);
                        //百川订单统计
                        MANHitBuilders.MANCustomHitBuilder customBuilder = new MANHitBuilders.MANCustomHitBuilder("payorder");
                        Map<String, String> keyValueMap = new HashMap<String, String>();
                        keyValueMap.put("starttime", starttime);
                        keyValueMap.put("memberunit", memberunit);
                        keyValueMap.put("membervalue", membervalue);
                        keyValueMap.put("totalfee", total_fee);

                        customBuilder.setProperties(keyValueMap);

                        MANService manService = MANServiceProvider.getService();
                        manService.getMANAnalytics().getDefaultTracker().send(customBuilder.build());

                    }


                    // The presence check is on ocrcount, but ordercount is also read. If
                    // ordercount is missing, getInt throws JSONException, which skips the dialog
                    // and shows the error toast.
                    if(jsonObject.has("ocrcount")) {
                        OcreJniLib.savemember(jsonObject.getInt("ordercount"), jsonObject.getInt("ocrcount"));
                        // Same subtraction as in onCreate; for example, ordercount 20 and ocrcount
                        // 25 give -5, which Math.max shows as 0.
                        int ocrleftcount = jsonObject.getInt("ordercount")-jsonObject.getInt("ocrcount");
                        openCountView.setText(R.string.renew_member);
                        ocrLeftView.setText("OCR可用："+Math.max(ocrleftcount, 0)+"次");
                    }
                }else if(tradestate.equals("NOTPAY")){
                    builder.setMessage("未支付");
                }else if(tradestate.equals("USERPAYING")){
                    builder.setMessage("用户正在支付中");
                }else if(tradestate.equals("CLOSED")){
                    builder.setMessage("订单已关闭");
                }else if(tradestate.equals("PAYERROR")){
                    builder.setMessage("支付失败");
                }else if(tradestate.equals("UNKNOWN")){
                    builder.setMessage("支付结果未知");
                }

                // Any trade state outside the listed ones leaves the dialog without a message, so
                // it shows only the title and the button.
                builder.setPositiveButton(R.string.alertdlg_positivebutton , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The source defaults to 15 when the extra is absent. RESULT_OK is set for
                        // every outcome, but only sources 17 and 18 close the activity.
                        int requestSource = getIntent().getIntExtra("requestsource", 15);
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        if(requestSource == 18 || requestSource == 17){
                            finish();
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                // The button is coloured in onShow because getButton returns null before the
                // dialog is shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.colorAccent));

                    }
                });
                // Skips showing once the activity is finishing. A BadTokenException from a window
                // that is already gone is logged.
                if(!isFinishing()) {
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        TLogService.loge("docscanner", "MemberActivity", e);
                    }
                }
            } catch (JSONException e) {
                // Any JSON failure in the block above ends here, after the spinner has already
                // been dismissed.
                TLogService.loge("docscanner", "MemberActivity", e);
                Toast.makeText(MemberActivity.this, "支付结果未知", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
