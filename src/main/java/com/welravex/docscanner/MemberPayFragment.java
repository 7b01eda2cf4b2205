/*
 * A bottom sheet for buying OCR counts. With type "ocrcount" it shows four presets, and tapping
 * one stores a PayOption and its price, highlights that button and shows the price. The pay button
 * runs UnifiedOrderTask, which shows a progress dialog, calls OcreJniLib.requestpay off the main
 * thread and parses the JSON reply. On code "SUCCESS" it passes the order fields to
 * WxPayManager.startPay and dismisses the sheet; otherwise it shows errdesc in an alert. setType
 * must be called before the view is created, since the layout depends on it.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberPayFragment extends BottomSheetDialogFragment{
    private String type = "";
    /**
     * Null until a preset is tapped.
     */
    private PayOption selectedOption;
    /**
     * Price in hundredths of the currency unit: 2000 is shown as 20.00.
     */
    private int selectedPrice;
    /**
     * The highlighted preset, returned to the unselected look when another preset is tapped.
     */
    private TextView selectedButton = null;
    private TextView priceText;
    public static MemberPayFragment newInstance(){
        return  new MemberPayFragment();
    }


    public void setType(String type){
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;
        if(type.equals("ocrcount")) {
             root = inflater.inflate(R.layout.fragment_member_ocrcount, container, false);
            TextView tv100 = root.findViewById(R.id.tv_pay_100);
            // Every preset shares the same listener type, which tells them apart by view id.
            tv100.setOnClickListener(new PresetClickListener());
            TextView tv500 = root.findViewById(R.id.tv_pay_500);
            tv500.setOnClickListener(new PresetClickListener());
            TextView tv1000 = root.findViewById(R.id.tv_pay_1000);
            tv1000.setOnClickListener(new PresetClickListener());
            TextView tv1500 = root.findViewById(R.id.tv_pay_1500);
            tv1500.setOnClickListener(new PresetClickListener());
        }
        TextView tv_openmember = root.findViewById(R.id.tv_openmember);
        tv_openmember.setOnClickListener(new PayClickListener());
        ImageView imgv_closedialog = root.findViewById(R.id.imgv_closedialog);
        imgv_closedialog.setOnClickListener(new CloseClickListener());
        priceText = root.findViewById(R.id.tv_money);

        return root;
    }

    protected class PayClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Nothing to order until a preset is chosen.
            if (selectedOption == null) {
                Toast.makeText(getContext(), "请选择购买次数", Toast.LENGTH_SHORT).show();
                return;
            }
            // Type and count travel as strings in the order title, type, count; requestPayment
            // parses indices 1 and 2 back to ints, so the two orders must match.
            new UnifiedOrderTask(getContext()).execute(selectedOption.getTitle(), String.valueOf(selectedOption.getType()), String.valueOf(selectedOption.getCount()));
        }
    }

    protected class CloseClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            MemberPayFragment.this.dismiss();
        }
    }

    protected class  PresetClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.tv_pay_100:
                    // Each preset creates a type-0 option for its count and looks up the price.
                    selectedOption = new PayOption(0, 100);
                    selectedPrice = selectedOption.priceFor(100);
                    break;
                case R.id.tv_pay_500:
                    selectedOption = new PayOption(0, 500);
                    selectedPrice = selectedOption.priceFor(500);
                    break;
                case R.id.tv_pay_1000:
                    selectedOption = new PayOption(0, 1000);
                    selectedPrice = selectedOption.priceFor(1000);
                    break;
                case R.id.tv_pay_1500:
                    selectedOption = new PayOption(0, 1500);
                    selectedPrice = selectedOption.priceFor(1500);
                    break;

            }
            // The previous highlight is cleared before the new one is applied, so only one preset
            // looks selected.
            if(selectedButton!=null){
                selectedButton.setBackgroundResource(R.color.color_white);
                selectedButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.textColorSecondary));
                selectedButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.roundrect_border_black));
            }
            // findViewById matches the view itself, so this returns v.
            selectedButton = v.findViewById(id);
            selectedButton.setBackgroundResource(R.color.colorAccent);
            selectedButton.setTextColor(ContextCompat.getColor(v.getContext(), R.color.color_white));
            // For 1000 counts the price is 3600, giving 36.00; the ".00" pattern always prints two
            // decimals.
            float money = selectedPrice/100f;
            DecimalFormat decimalFormat = new DecimalFormat(".00");
            String moneytext = decimalFormat.format(money);
            priceText.setText("￥ "+moneytext);
        }
    }

    /**
     * Type 0 is the OCR-count option, and getTitle builds its product title from the count. Other
     * types get an empty title.
     */
    public static class PayOption{
        private int type,count;

        public PayOption(int type, int count) {
            this.type = type;
            this.count = count;
        }

        public String getTitle(){
            if(type==0)
                return "扫描星会员-OCR "+count+"次";
            else if(type==1)
                return "";
            return "";
        }

        public int getType(){
            return type;
        }

        public int getCount(){
            return count;
        }

        /**
         * Depends only on its argument, not on the option's own count; counts other than the four
         * presets give 0.
         */
        public  int priceFor(int count){
            switch (count){
                case 100:return  500;
                case 500:return 2000;
                case 1000:return 3600;
                case 1500:return 5000;
            }
            return 0;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs off it, so the
     * native request does not block the UI.
     */
    protected class UnifiedOrderTask extends AsyncTask<String, Void, String>{
        private Context context;

        public UnifiedOrderTask(Context context){
            this.context = context;
        }

        private  ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("下单中，请稍候");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // If show() fails, the exception is only logged, and handleOrderResponse still calls
            // dismiss on the dialog.
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException e){
                TLogService.loge("docscanner", "unifiedOrderAsyncTask", e);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            return requestPayment(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleOrderResponse(s);
        }

        protected String requestPayment(String...params){
            // The strings come from String.valueOf of ints, so they parse back without error.
            int type = Integer.parseInt(params[1]);
            int count = Integer.parseInt(params[2]);
            return OcreJniLib.requestpay(context, params[0], type, count);
        }

        protected void handleOrderResponse(String s){
            // Dismissed first, so the spinner closes whether or not the reply parses.
            progressDialog.dismiss();
            try {
                // Invalid JSON or a missing key makes getString throw JSONException, which is only
                // logged; the user sees no message.
                JSONObject jsonObject = new JSONObject(s);
                String code = jsonObject.getString("code");
                if(code.equals("SUCCESS")) {
                    String appid = jsonObject.getString("appid");
                    String partnerid = jsonObject.getString("partnerid");
                    String prepay = jsonObject.getString("prepayid");
                    String packg = jsonObject.getString("package");
                    String noncestr = jsonObject.getString("noncestr");
                    String timestamp = jsonObject.getString("timestamp");
                    String sign = jsonObject.getString("sign");
                    WxPayManager wxPayManager = new WxPayManager();
                    // Arguments go in the order appid, partnerid, prepayid, noncestr, timestamp,
                    // package, sign, which differs from the order they are read above; keep it
                    // matched to startPay's parameters.
                    wxPayManager.startPay(getContext(), appid, partnerid, prepay, noncestr, timestamp, packg, sign, "");
                    MemberPayFragment.this.dismiss();
                }else{
                    // A non-success reply must carry errdesc, or the JSONException path is taken.
                    String errdesc = jsonObject.getString("errdesc");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("下单提示");
                    builder.setMessage(errdesc);
                    try{
                        builder.show();
                    }catch (WindowManager.BadTokenException e){
                        TLogService.loge("docscanner", "unifiedOrderAsyncTask", e);
                    }
                }
            } catch (JSONException e) {
                TLogService.loge("docscanner", "unifiedOrderAsyncTask", e);
            }
        }
    }

}
