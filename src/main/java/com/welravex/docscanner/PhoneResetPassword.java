/*
 * Collects a phone number, an SMS code and a new password, checks them on screen, then sends
 * either the SMS request or the reset through OcreJniLib on a worker thread. The reply is parsed
 * on the UI thread by handleReply, which turns each known code into a toast, an error line or, on
 * success, the result and finish. The send-code and reset buttons share request and are told apart
 * by whether a password is passed.
 */
package com.welravex.docscanner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password for a registered phone with an SMS code. Success logs the user in: the
 * screen returns RESULT_OK with the raw reply as "reqestresponse", as the phone login does.
 */
public class PhoneResetPassword extends AppCompatActivity {
    /**
     * Tag used when a reply cannot be parsed.
     */
    public static final String TAG = "PhoneResetPassword";

    private EditText phoneInput;
    private EditText verifyCodeInput;
    private EditText passwordInput;
    private TextView errorHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        phoneInput = findViewById(R.id.et_phone);
        verifyCodeInput = findViewById(R.id.et_verifycode);
        passwordInput = findViewById(R.id.et_password);
        errorHint = findViewById(R.id.tvloginerrhint);
        findViewById(R.id.fv_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bn_sendverifycode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phone = phoneInput.getText().toString();
                // Only the length is checked: eleven characters.
                if (phone.length() != 11) {
                    showError("手机号码格式错误");
                    return;
                }
                // A null password makes request send the SMS code instead of the reset.
                request(phone, null, null);
            }
        });
        findViewById(R.id.bn_resetpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString();
                String code = verifyCodeInput.getText().toString();
                String password = passwordInput.getText().toString();
                TextView passwordHint = findViewById(R.id.tvpswdhint);
                // The rule hint turns red for an invalid password, and that is the only feedback
                // for it, since no error line is set.
                passwordHint.setTextColor(PasswordValidator.isValid(password) ? Color.BLACK : Color.RED);
                // Checks run in this order and only the first failure is shown; the request goes
                // out only when phone, code and password all pass.
                if (phone.length() != 11) {
                    showError("手机号码格式错误");
                } else if (code.length() != 6) {
                    showError("验证码不是6位");
                } else if (PasswordValidator.isValid(password)) {
                    request(phone, password, code);
                }
            }
        });
    }

    private void showError(String text) {
        errorHint.setVisibility(View.VISIBLE);
        errorHint.setText(text);
    }

    /** Sends the SMS code (password null) or the reset off the main thread, then shows the reply. */
    private void request(final String phone, final String password, final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The service call blocks, so it runs on this thread, with the Activity passed as
                // the context.
                final String reply = password == null ? OcreJniLib.sendsms(phone, "resetpassword", PhoneResetPassword.this)
                        : OcreJniLib.resetpassword(phone, password, code, PhoneResetPassword.this);
                // Views may only be touched on the UI thread, so the reply is handed back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // password != null marks a reset, which chooses the failure message when
                        // the code is not one of the known ones.
                        handleReply(password != null, reply);
                    }
                });
            }
        }).start();
    }

    private void handleReply(boolean reset, String reply) {
        try {
            // A reply that is not JSON or has no code throws here; it is only logged and the
            // screen stays as it was.
            String code = new JSONObject(reply).getString("code");
            if (code.equals("ok_sendsms_success")) {
                // A successful send hides any earlier error line.
                errorHint.setVisibility(View.GONE);
                Toast toast = Toast.makeText(this, "发送验证码成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (code.equals("ok_resetpassword")) {
                // The raw reply goes back whole, so the caller can read the login data it carries.
                setResult(RESULT_OK, new Intent().putExtra("reqestresponse", reply));
                finish();
            } else if (code.equals("err_phone_notregisted")) {
                showError("手机号未注册,请先注册");
            } else if (code.equals("err_smscode_notcorrect")) {
                showError("验证码不正确");
            } else if (code.equals("err_smscode_expiretime")) {
                showError("验证码10分钟有效期,已过期");
            } else {
                showError(reset ? "重置密码失败" : "发送验证码失败");
            }
        } catch (JSONException e) {
            TLogService.loge("docscanner", TAG, e);
        }
    }
}
