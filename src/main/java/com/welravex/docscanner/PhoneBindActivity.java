/*
 * Links a phone number to an account in two steps. First the user requests an SMS code:
 * OcreJniLib.sendsms runs on a new thread while a 60-second countdown locks the send button. Then
 * the user submits the phone number, the code and the "wechattoken" extra from the launching
 * intent through BindPhoneTask. Both replies are JSON whose "code" field picks the message shown
 * in the shared errorHint view. On "ok_bindphone" the raw reply goes back to the caller as the
 * "reqestresponse" extra with RESULT_OK, and the screen closes.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindActivity extends AppCompatActivity
{
    public static final String TAG = "PhoneBindActivity";

    /**
     * Shown only while the phone field holds more than 11 characters; errorHint, below, is shared
     * by the send-code and bind flows, so each reply overwrites the last message.
     */
    private TextView phoneErrorHint;
    private TextView errorHint;

    private EditText phoneInput;

    private EditText verifyCodeInput;

    private Button sendCodeButton;

    private Button bindButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone);

        ImageButton backspace = findViewById(R.id.fv_backspace);
        backspace.setOnClickListener(new BackClickListener());

        sendCodeButton = findViewById(R.id.bn_sendverifycode);
        sendCodeButton.setOnClickListener(new SendCodeClickListener());

        phoneErrorHint = findViewById(R.id.tvphoneerrorhint);
        errorHint = findViewById(R.id.tvloginerrhint);

        phoneInput = findViewById(R.id.et_phone);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With 12 or more characters the hint is shown, with exactly 11 it is hidden, and
                // below 11 it is hidden too; typing a 12th digit shows it and deleting back to 11
                // hides it.
                String dataString = s.toString();
                if (dataString.length()>= 11){
                    if (dataString.length() > 11 ){
                        //输入数据超过11位 超出的位数无效  显示警示信息
                        if (phoneErrorHint.getVisibility() == View.GONE){
                            phoneErrorHint.setVisibility(View.VISIBLE);
                        }
                    }else {
                        phoneErrorHint.setVisibility(View.GONE);
                    }
                }else {
                    if (phoneErrorHint.getVisibility() == View.VISIBLE){
                        phoneErrorHint.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeInput = findViewById(R.id.et_verifycode);

        bindButton = findViewById(R.id.bn_bindphone);
        bindButton.setOnClickListener(new BindButtonClickListener());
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
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    //返回
    protected  class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    //发送验证码
    protected class SendCodeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            //输入为空的时候直接弹Toast
            String userphone = phoneInput.getText().toString();

            // Only emptiness is checked before sending, so a 5-digit or 15-digit number still
            // reaches sendsms.
            if (TextUtils.isEmpty(userphone)){
                Toast toast = Toast.makeText(PhoneBindActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Started before the request and whatever its outcome, so even a failed send keeps the
            // button locked for the full 60 seconds.
            new SendCodeCountDownTimer(60 * 1000,1000).start();

            // Runs the SMS call on its own thread so the click handler returns at once; the reply
            // is handed back with runOnUiThread because views may only be changed on the UI
            // thread.
            Runnable sendSmsRunnable = new Runnable() {
                public void run() {
                    final String res = OcreJniLib.sendsms(userphone, "bindphone", PhoneBindActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                // A reply without "code" throws JSONException and is only logged;
                                // a code not listed below leaves errorHint as it was.
                                String errcode = jsonObject.getString("code");
                                if (TextUtils.equals(errcode,"err_sendsms_fail") ||
                                        TextUtils.equals(errcode,"err_sendms_invalidsing")){
                                    errorHint.setVisibility(View.VISIBLE);
                                    errorHint.setText("发送验证码失败");
                                }else if (TextUtils.equals(errcode,"err_sendms_exceedmax")){
                                    errorHint.setVisibility(View.VISIBLE);
                                    errorHint.setText("发送验证码次数超过限制");
                                }else if (TextUtils.equals(errcode,"ok_sendsms_success")){
                                    errorHint.setVisibility(View.GONE);
                                    Toast toast = Toast.makeText(PhoneBindActivity.this, "发送验证码成功", Toast.LENGTH_SHORT);
                                    if (toast != null)
                                    {
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                            } catch (JSONException e) {
                                TLogService.loge("docscanner",TAG,e);
                            }
                        }
                    });

                }
            };
            Thread thread = new Thread(sendSmsRunnable);
            thread.start();
        }
    }

    //发送验证码计时器
    private class SendCodeCountDownTimer extends CountDownTimer{

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public SendCodeCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled on each tick rather than at start(), so the button becomes unclickable once
            // the first tick runs; millisUntilFinished / 1000 truncates, e.g. 45,300 ms shows 45.
            sendCodeButton.setClickable(false);
            sendCodeButton.setText("重发"+millisUntilFinished/1000+"秒");
        }

        @Override
        public void onFinish() {
            // Restores the label and clickability after the full 60 seconds, regardless of whether
            // the SMS reply has arrived.
            sendCodeButton.setText("发送验证码");
            sendCodeButton.setClickable(true);
        }
    }

    protected class BindButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            String phone = phoneInput.getText().toString();
            String code = verifyCodeInput.getText().toString();
              // Checks run in order and only the first failure is shown: empty phone, phone length
              // not 11, empty code, code length not 6. For example, "1380013800" (10 characters)
              // with any code shows the format error. Only lengths are checked, not whether the
              // characters are digits.
              if (TextUtils.isEmpty(phone)){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("手机号码不能为空");
            }else if (phone.length() != 11){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("手机号码格式错误");
            }else if (TextUtils.isEmpty(code)){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("验证码不能为空");
            }else if (code.length() != 6){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("验证码不是6位");
            }else {
                errorHint.setVisibility(View.GONE);
                // May be null when the launching intent has no such extra; the array order (token,
                // phone, code) must match the parameter order bindPhone passes to
                // OcreJniLib.bindphone.
                String wechatsign = getIntent().getStringExtra("wechattoken");
                new BindPhoneTask(PhoneBindActivity.this,phone).execute(new String[]{wechatsign,phone,code});
            }
        }
    }

    /**
     * A raw AsyncTask takes Object[] params; the String[] handed to execute becomes the varargs
     * array itself, so the cast in doInBackground succeeds.
     */
    protected class BindPhoneTask extends AsyncTask{
        private Context context;
        private ProgressDialog progressDialog;
        private String phone;

        public BindPhoneTask(Context context, String phone){
            this.context = context;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog needs an activity context to attach to; if the window is already gone,
            // show() throws BadTokenException, which is logged, and the task still runs without a
            // visible dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("绑定手机中，请稍候");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            try{
                progressDialog.show();
            }
            catch(WindowManager.BadTokenException e)
            {
                TLogService.loge("docscanner", TAG, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String response;
            // Runs off the UI thread; the returned String reaches onPostExecute on the UI thread.
            response = bindPhone((String[])params);
            return response;
        }

        protected String bindPhone(String... paras){
            // paras[0] is the token, paras[1] the phone number and paras[2] the SMS code, as built
            // by BindButtonClickListener.
            String response = OcreJniLib.bindphone(paras[0],paras[1],paras[2],PhoneBindActivity.this);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null response is parsed as empty text, so it fails as JSON, is logged and nothing
            // else happens.
            String response = (String)result;
            handleBindResult(response);
        }

        protected  void handleBindResult(String response){
            // Dismissed before parsing so the spinner closes on every outcome, including a parse
            // failure or an unknown code.
            progressDialog.dismiss();
            JSONObject json;
            try {
                json = new JSONObject(response == null ? "" : response);
                String errorcode = json.getString("code");
                if (TextUtils.equals(errorcode,"err_bindphone_invalidsign") || TextUtils.equals(errorcode,"err_bindphone_timeout")
                ||TextUtils.equals(errorcode,"err_bindphone_invalidtoken") || TextUtils.equals(errorcode,"err_bindphone_replayattack")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("绑定手机超时或发生异常");
                }else if (TextUtils.equals(errorcode,"err_smscode_expiretime")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("验证码10分钟有效期,已过期");
                }else if (TextUtils.equals(errorcode,"err_smscode_notcorrect")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("验证码不正确");
                }else if (TextUtils.equals(errorcode,"err_bindphone_fail")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("绑定手机号失败");
                }else if (TextUtils.equals(errorcode,"ok_bindphone")){
                    errorHint.setVisibility(View.GONE);

                    // The analytics user is registered only when the reply carries "phone"; the
                    // binding still completes without it.
                    if(json.has("phone")){
                        String phoneNum = json.getString("phone");
                        MANServiceProvider.getService().getMANAnalytics().userRegister(phoneNum);
                    }

                    // The entire JSON reply is passed back unparsed, so the caller must read
                    // whatever fields it needs from "reqestresponse".
                    Intent returnintent = new Intent();
                    returnintent.putExtra("reqestresponse",response);
                    PhoneBindActivity.this.setResult(RESULT_OK,returnintent);
                    finish();
                }
            } catch (JSONException e) {
                TLogService.loge("docscanner", TAG, e);
            }
        }
    }


}
