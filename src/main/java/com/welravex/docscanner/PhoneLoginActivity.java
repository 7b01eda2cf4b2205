/*
 * Logs in with a phone number and password. LoginTask calls OcreJniLib.phonelogin off the UI
 * thread and turns the reply's "code" into a message in errorHint. On "ok_phonelogin_success" the
 * raw reply is returned to the caller as "reqestresponse" with RESULT_OK. Registration (request
 * 100) and password reset (101) open other screens; when either ends with RESULT_OK, its result
 * intent is passed on unchanged and this screen closes, so the caller sees one result however the
 * user signed in.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginActivity extends AppCompatActivity
{
    public static final String TAG = "PhoneLoginActivity";

    /**
     * phoneErrorHint only warns that the phone field exceeds 11 characters; errorHint carries
     * validation and server messages.
     */
    private TextView phoneErrorHint;
    private TextView errorHint;
    private EditText phoneInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonelogin);

        ImageButton backspace = findViewById(R.id.fv_backspace);
        backspace.setOnClickListener(new BackClickListener());

        Button loginbutton = findViewById(R.id.bn_login);
        loginbutton.setOnClickListener(new LoginButtonClickListener());

        TextView resetpassword = findViewById(R.id.tvresetpassword);
        resetpassword.setOnClickListener(new ResetPasswordClickListener());

        TextView regist = findViewById(R.id.tvregist);
        regist.setOnClickListener(new RegisterClickListener());

        phoneErrorHint = findViewById(R.id.tvphoneerrorhint);
        errorHint = findViewById(R.id.tvloginerrhint);

        phoneInput = findViewById(R.id.et_phone);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same length rule as the bind screen: the hint is shown above 11 characters and
                // hidden at 11 or fewer.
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

        passwordInput = findViewById(R.id.et_password);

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: registration, 101: password reset
        if(requestCode == 100 ||
                requestCode == 101){
            // The child's data intent is forwarded as is; a cancelled registration or reset leaves
            // this screen open for another attempt.
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK,data);
                PhoneLoginActivity.this.finish();
            }
        }
    }

    protected  class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    protected  class RegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneLoginActivity.this,PhoneRegistActivity.class);
            PhoneLoginActivity.this.startActivityForResult(intent, 100);
        }
    }

    protected  class ResetPasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneLoginActivity.this,PhoneResetPassword.class);
            PhoneLoginActivity.this.startActivityForResult(intent, 101);
        }
    }

    protected  class LoginButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String phone = phoneInput.getText().toString();
            String password = passwordInput.getText().toString();

            // Only emptiness is checked here; unlike the bind screen there is no 11-character
            // check, so a 12-character number is still sent.
            if (TextUtils.isEmpty(phone)){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("手机号码不能为空");
                return;
            }
            if (TextUtils.isEmpty(password)){
                errorHint.setVisibility(View.VISIBLE);
                errorHint.setText("密码不能为空");
                return;
            }
            errorHint.setVisibility(View.GONE);
            // The String[] becomes the Object[] params of the raw AsyncTask, in the order phone,
            // password that loginPhone expects.
            new LoginTask(PhoneLoginActivity.this).execute(new String[]{phone,password});

        }
    }

    protected class LoginTask extends AsyncTask{
        private Context context;
        private ProgressDialog progressDialog;

        public LoginTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If the window is gone, show() throws BadTokenException, which is logged, and the
            // login still proceeds without a visible dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("登录中，请稍候");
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
            response = loginPhone((String[])params);
            return response;
        }

        protected String loginPhone(String... paras){
            String response = OcreJniLib.phonelogin(paras[0],paras[1],PhoneLoginActivity.this);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            String response = (String)result;
            handleLoginResult(response);
        }

        protected  void handleLoginResult(String response){
            // Dismissed first so the spinner closes on every outcome, including a failed parse or
            // an unlisted code, which shows no message.
            progressDialog.dismiss();
            JSONObject json;
            try {
                json = new JSONObject(response);
                // A reply without "code" throws JSONException, which is caught and logged with no
                // message shown.
                String errorcode = json.getString("code");
                if (TextUtils.equals(errorcode,"err_phonelogin_fail")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("用户名或密码错误");
                }else if (TextUtils.equals(errorcode,"err_login_timeout") || TextUtils.equals(errorcode,"err_login_invalidsign")
                        ||TextUtils.equals(errorcode,"err_login_replayattack")){
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText("登录超时或出现异常");
                }else if (TextUtils.equals(errorcode,"ok_phonelogin_success")){
                    errorHint.setVisibility(View.GONE);
                    // Analytics are updated only when both fields are present; a success without
                    // them still returns the result and closes.
                    if (json.has("phone") && json.has("token")){
                       String phone = json.getString("phone");
                       String token = json.getString("token");
                        // Requires a token of at least 31 characters: substring(0, 31) keeps
                        // characters 0 to 30, so a 40-character token passes its first 31, while a
                        // shorter one throws StringIndexOutOfBoundsException, which the
                        // JSONException catch does not handle.
                        MANServiceProvider.getService().getMANAnalytics().updateUserAccount(phone, token.substring(0, 31));
                    }

                    Intent returnintent = new Intent();
                    // The full JSON reply is returned unparsed, under the same extra name that the
                    // registration and reset results are forwarded with.
                    returnintent.putExtra("reqestresponse",response);
                    PhoneLoginActivity.this.setResult(RESULT_OK,returnintent);
                    finish();
                }

            } catch (JSONException e) {
                TLogService.loge("docscanner", TAG, e);
            }
        }
    }
}
