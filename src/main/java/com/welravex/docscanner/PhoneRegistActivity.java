/*
 * Registers a new account from a phone number, an SMS verification code and a password. The
 * send-code button checks the number, starts a 60-second countdown on that button and calls
 * OcreJniLib.sendsms on a plain worker thread, then handles the JSON reply on the UI thread. The
 * register button needs the agreement checkbox, either already ticked or accepted through a dialog
 * whose agree button calls attemptRegist. attemptRegist checks the fields locally, then RegistTask
 * calls OcreJniLib.regist in the background and turns the returned code into an error hint, or on
 * success hands the raw response back with RESULT_OK and finishes. The phoneRegistered flag is
 * shared by the send-code reply, the phone field's watcher and attemptRegist.
 */
package com.welravex.docscanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRegistActivity extends AppCompatActivity {

    public static final String TAG = "PhoneRegistActivity";
    private EditText phoneInput;
    private EditText verifyCodeInput;
    private EditText passwordInput;
    private CheckBox agreementCheckBox;
    private TextView loginErrorHint;
    private TextView phoneErrorHint;
    private Button sendCodeButton;
    //发送短信时服务端已返回该手机号已被注册，注册时直接提示
    private boolean phoneRegistered=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneregist);
        ImageButton backImageButton=findViewById(R.id.fv_backspace);
        backImageButton.setOnClickListener(new BackClickListener());
        sendCodeButton=findViewById(R.id.bn_sendverifycode);
        sendCodeButton.setOnClickListener(new SendCodeClickListener());
        phoneErrorHint=findViewById(R.id.tvphoneerrorhint);
        loginErrorHint=findViewById(R.id.tvloginerrhint);
        phoneInput=findViewById(R.id.et_phone);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A changed number is no longer the one the server reported as registered.
                phoneRegistered=false;
                String phone=s.toString();
                // Length decides the hint: under 11 or exactly 11 hides phoneErrorHint, over 11
                // shows it. For example, typing a 12th digit shows it, and deleting back to 11
                // hides it again.
                if(phone.length()>=11){
                    //超过11位时显示错误提示
                    if(phone.length()>11){
                        if(phoneErrorHint.getVisibility()==View.GONE){
                            phoneErrorHint.setVisibility(View.VISIBLE);
                        }
                    }else{
                        phoneErrorHint.setVisibility(View.GONE);
                    }
                }else{
                    if(phoneErrorHint.getVisibility()==View.VISIBLE){
                        phoneErrorHint.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verifyCodeInput=findViewById(R.id.et_verifycode);
        passwordInput=findViewById(R.id.et_password);
        Button registButton=findViewById(R.id.bn_regist);
        registButton.setOnClickListener(new RegistClickListener());
        agreementCheckBox=findViewById(R.id.cbagreement);
        // Unticked on every creation, so the first register tap opens the agreement dialog unless
        // the user ticks the box or its hint text first.
        agreementCheckBox.setChecked(false);
        TextView tvAgreementHint=findViewById(R.id.tvagreementhint);
        // Tapping the hint text flips the checkbox the same way a tap on the box itself would.
        tvAgreementHint.setOnClickListener(new AgreementToggleListener());

        TextView tvProtocol=findViewById(R.id.tvuserprotocol);
        tvProtocol.setOnClickListener(new UserProtocolClickListener());
        TextView tvPrivate=findViewById(R.id.tvprivite);
        tvPrivate.setOnClickListener(new PrivacyPolicyClickListener());
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // No result is set here, so the calling activity receives the default RESULT_CANCELED.
        finish();
    }
    protected class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Counts down the resend wait on the send-code button. onTick shows the remaining seconds and
     * onFinish restores the label and lets the button be clicked again.
     */
    private class SmsCountDownTimer extends CountDownTimer {
        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            //设置不可点击
            sendCodeButton.setClickable(false);
            // Integer division truncates the remainder. For example, 45800 ms left shows as 45
            // seconds.
            sendCodeButton.setText("重发" + millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            //重新给Button设置文字
            sendCodeButton.setText("发送验证码");
            //设置可点击
            sendCodeButton.setClickable(true);
        }
    }

    protected class SendCodeClickListener implements  View.OnClickListener{

        @Override
        public void onClick(View view) {
            final String phoneNumber=phoneInput.getText().toString();
            if(TextUtils.isEmpty(phoneNumber)){
                loginErrorHint.setVisibility(View.VISIBLE);
                loginErrorHint.setText("手机号码不能为空");
                return;
            }
            // Only the length is checked here, the same 11-character rule attemptRegist uses. The
            // digits themselves are not checked.
            if(phoneNumber.length()!=11){
                loginErrorHint.setVisibility(View.VISIBLE);
                loginErrorHint.setText("手机号码格式错误");
                return;
            }
            // Runs for 60000 ms with a tick every 1000 ms. It starts before the request is sent,
            // and only the already-registered reply stops it early.
            final SmsCountDownTimer countDownTimer = new SmsCountDownTimer(60000, 1000);
            //倒计时开始
            countDownTimer.start();
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    // The blocking call runs on the worker thread. Its reply is read on the UI
                    // thread because every branch below touches views.
                    final String response= OcreJniLib.sendsms(phoneNumber,"regist",PhoneRegistActivity.this);
                    PhoneRegistActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A reply that is not valid JSON, or that has no "code" key,
                                // throws JSONException. That is logged and the hint is left as it
                                // was.
                                JSONObject json=new JSONObject(response);
                                String code=json.getString("code");
                                if(TextUtils.equals(code,"err_phone_registed")){
                                    //mark phone as already registered
                                    phoneRegistered=true;
                                    loginErrorHint.setVisibility(View.VISIBLE);
                                    loginErrorHint.setText("手机号已被注册,请直接登录");
                                    countDownTimer.cancel();
                                    // cancel() stops further ticks but does not call onFinish, so
                                    // it is called here to restore the label and clickability at
                                    // once.
                                    countDownTimer.onFinish();
                                }else if(TextUtils.equals(code,"err_sendsms_fail")||TextUtils.equals(code,"err_sendms_invalidsing")){
                                    loginErrorHint.setVisibility(View.VISIBLE);
                                    loginErrorHint.setText("发送验证码失败");
                                }else if(TextUtils.equals(code,"err_sendms_exceedmax")){
                                    loginErrorHint.setVisibility(View.VISIBLE);
                                    loginErrorHint.setText("发送验证码次数超过限制次数2次");
                                }else if(TextUtils.equals(code,"ok_sendsms_success")){
                                    Toast toast = Toast.makeText(PhoneRegistActivity.this, "发送验证码成功", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    loginErrorHint.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                TLogService.loge("docscanner",TAG,e);
                            }
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

    protected class RegistClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            //check agreement have been assign
            if(agreementCheckBox.isChecked()){
                attemptRegist();
            }else{
                showAgreementDialog(new AgreementCallback() {
                    @Override
                    public void onAgreed() {
                        attemptRegist();
                    }
                });
            }
        }
    }

    /**
     * Validates the fields in a fixed order: registered flag, empty phone, phone length, empty
     * code, code length. The first check that fails shows its message and returns. If all pass,
     * the password is checked and only a valid one starts RegistTask.
     */
    protected void attemptRegist(){
        String phone=phoneInput.getText().toString();
        String password=passwordInput.getText().toString();
        String verifyCode=verifyCodeInput.getText().toString();
        TextView pswdHintText=findViewById(R.id.tvpswdhint);
        // Reset to black at the start so a red mark from an earlier failed attempt is cleared.
        pswdHintText.setTextColor(Color.BLACK);
        pswdHintText.invalidate();
        //验证手机号码
        if(phoneRegistered){
            loginErrorHint.setVisibility(View.VISIBLE);
            loginErrorHint.setText("手机号已被注册,请直接登录");
            return;
        }else if(TextUtils.isEmpty(phone)){
            loginErrorHint.setVisibility(View.VISIBLE);
            loginErrorHint.setText("手机号码不能为空");
            return;
        }else  if(phone.length()!=11){
            loginErrorHint.setVisibility(View.VISIBLE);
            loginErrorHint.setText("手机号码格式错误");
            return;
        }else if(TextUtils.isEmpty(verifyCode)){
            loginErrorHint.setVisibility(View.VISIBLE);
            loginErrorHint.setText("验证码不能为空");
            return;
        }else if(verifyCode.length()!=6) {
            loginErrorHint.setVisibility(View.VISIBLE);
            loginErrorHint.setText("验证码不是6位");
            return;
        }else {
            loginErrorHint.setVisibility(View.GONE);
        }
        //验证密码
        if(!PasswordValidator.isValid(password)) {
            // The only sign of a rejected password is the red hint. No message is shown and no
            // request is sent.
            pswdHintText.setTextColor(Color.RED);
        }else{
            pswdHintText.setTextColor(Color.BLACK);
            // A new task is created for each attempt because an AsyncTask instance can be executed
            // only once. The array order of phone, password and code matches the indexes read in
            // requestRegist.
            RegistTask registTask=new RegistTask(this);
            registTask.execute(new String[]{phone,password,verifyCode});
        }
    }

    /**
     * onPreExecute shows a spinner on the UI thread, doInBackground makes the blocking request on
     * a worker thread, and onPostExecute passes the result to handleResponse back on the UI
     * thread.
     */
    protected class RegistTask extends AsyncTask{

        private  ProgressDialog progressDialog;
        private Context context;
        public RegistTask(Context contextArg){
            context=contextArg;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("注册中，请稍候");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            try{
                progressDialog.show();
            }catch (WindowManager.BadTokenException e){
                TLogService.loge("docscanner",TAG,e);
            }
        }
        @Override
        protected Object doInBackground(Object[]params){
            // The cast works because attemptRegist passes a String[] holding phone, password and
            // code.
            return requestRegist((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String)result);
        }


        /**
         * Sends the register request through the native library.
         * @return the server's JSON response
         */
        protected String requestRegist(String... params){
            String phone=params[0];
            String password=params[1];
            String verifyCode=params[2];
            String response= OcreJniLib.regist(phone,password,verifyCode,PhoneRegistActivity.this);
            return response;
        }
        /**
         * Dismisses the spinner before parsing, so it closes on every path, including a JSON error
         * or an unknown code.
         */
        protected void handleResponse(String response){
            progressDialog.dismiss();
            try {
                JSONObject json=new JSONObject(response);
                String code=json.getString("code");
                if(TextUtils.equals(code,"err_smscode_notcorrect")){
                    loginErrorHint.setVisibility(View.VISIBLE);
                    loginErrorHint.setText("验证码不正确");
                }else if(TextUtils.equals(code,"err_smscode_expiretime")){
                    loginErrorHint.setVisibility(View.VISIBLE);
                    loginErrorHint.setText("验证码10分钟有效期,已过期");
                }else if(TextUtils.equals(code,"err_phone_have_registed")){
                    loginErrorHint.setVisibility(View.VISIBLE);
                    loginErrorHint.setText("手机号已注册,请直接登录");
                }else if(TextUtils.equals(code,"err_phone_registfail")){
                    loginErrorHint.setVisibility(View.VISIBLE);
                    loginErrorHint.setText("手机注册失败");
                }else if(TextUtils.equals(code,"err_regist_timeout")||TextUtils.equals(code,"err_regist_replayattack")||TextUtils.equals(code,"err_regist_invalidsign")){
                    loginErrorHint.setVisibility(View.VISIBLE);
                    loginErrorHint.setText("手机注册超时或出现异常");
                }else if(TextUtils.equals(code,"ok_phone_regist")){
                    //hide the error tips
                    loginErrorHint.setVisibility(View.GONE);
                    String phoneNumber="";
                    // Analytics are recorded only when the reply includes "phone". The activity
                    // still returns success and finishes without it.
                    if(json.has("phone")){
                         phoneNumber=json.getString("phone");
                        //成功后调用
                        MANServiceProvider.getService().getMANAnalytics().userRegister(phoneNumber);
                    }
                    Intent intent=new Intent();
                    // The whole JSON reply text is passed back to the caller under the extra key
                    // "reqestresponse".
                    intent.putExtra("reqestresponse",response);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            } catch (JSONException e) {
                TLogService.loge("docscanner",TAG,e);
            }
        }
    }

    /**
     * Flips the checkbox state, so the hint text acts as a larger tap target for the box.
     */
    protected class AgreementToggleListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(agreementCheckBox.isChecked()){
                agreementCheckBox.setChecked(false);
            }else{
                agreementCheckBox.setChecked(true);
            }
        }
    }
    protected class UserProtocolClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent=new Intent(PhoneRegistActivity.this,UserprotocolActivity.class);
            PhoneRegistActivity.this.startActivity(intent);
        }
    }
    protected class PrivacyPolicyClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent=new Intent(PhoneRegistActivity.this,UserprivateActivity.class);
            PhoneRegistActivity.this.startActivity(intent);
        }
    }
    /**
     * Builds the agreement dialog from a custom layout. Its protocol and privacy links reuse the
     * same listeners as the main screen. Disagree unticks the box and closes the dialog. Agree
     * ticks the box, closes the dialog and runs the callback.
     */
    protected void showAgreementDialog(final AgreementCallback callback){
        final AlertDialog dialog=new AlertDialog.Builder(PhoneRegistActivity.this).create();
        //获取布局
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_agreementhint, null);
        dialog.setView(dialogView);

        //user protocol
        TextView tvProtocol=dialogView.findViewById(R.id.tvuserprotocol);
        tvProtocol.setOnClickListener(new UserProtocolClickListener());
        TextView tvPrivate=dialogView.findViewById(R.id.tvprivate);
        tvPrivate.setOnClickListener(new PrivacyPolicyClickListener());
        //action button
        TextView button=dialogView.findViewById(R.id.tvnoagree);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                agreementCheckBox.setChecked(false);
            }
        });
        button=dialogView.findViewById(R.id.tvagree);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                agreementCheckBox.setChecked(true);
                // A null callback is allowed; agreeing then only ticks the box.
                if(callback!=null){
                    callback.onAgreed();
                }
            }
        });
        try{
            // If the window is not valid for showing the dialog, the error is logged, no dialog
            // appears and the callback never runs.
            dialog.show();
        }catch (WindowManager.BadTokenException e){
            TLogService.loge("docscanner",TAG,e);
        }
    }
    /**
     * Called only from the dialog's agree button, after the checkbox has been ticked.
     */
    interface AgreementCallback{
        void onAgreed();
    }
}
