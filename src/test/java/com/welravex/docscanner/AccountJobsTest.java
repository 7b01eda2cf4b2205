/*
 * Robolectric tests that drive the account screens end to end: phone registration, phone login,
 * password reset, WeChat login with phone binding, auto login, the account page and the settings
 * entries. Each test types and clicks through the real activities with the ScreenTest helpers. It
 * uses waitFor for replies that arrive asynchronously, and returnResult hands a finished screen's
 * result to the screen that started it. Outcomes are read from result intents, OcreJniLib's login
 * state, the user info preferences and, for auto login, the cloudstore.json file. Each test
 * registers its own phone numbers, ending 1 to 8.
 */
package com.welravex.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welravex.docscanner.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends ScreenTest {

    @Test
    public void registersPhoneWithSmsCode() throws Exception {
        PhoneRegistActivity regist = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
        type(regist, R.id.et_phone, "13800000001");
        click(regist, R.id.bn_sendverifycode);
        // The code is sent asynchronously; smsCode stays null for the number until it arrives.
        waitFor(() -> smsCode("13800000001") != null);
        String code = smsCode("13800000001");
        // Picks whichever of two fixed codes differs from the real one, so the first attempt is
        // always wrong: if the code is 123456 it types 654321, otherwise 123456.
        type(regist, R.id.et_verifycode, code.equals("123456") ? "654321" : "123456");
        type(regist, R.id.et_password, "abc12345");
        click(regist, R.id.cbagreement);
        click(regist, R.id.bn_regist);
        waitFor(() -> text(regist, R.id.tvloginerrhint).equals("验证码不正确"));
        // With the right code the screen finishes with RESULT_OK and the JSON reply under the
        // "reqestresponse" extra.
        type(regist, R.id.et_verifycode, code);
        click(regist, R.id.bn_regist);
        waitFor(regist::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
        JSONObject reply = new JSONObject(shadowOf(regist).getResultIntent().getStringExtra("reqestresponse"));
        assertEquals("13800000001", reply.getString("phone"));
        assertTrue(reply.getString("token").length() >= 32);

        // A second registration of the same number fails as soon as the code is requested, and the
        // failure shows in the error hint.
        PhoneRegistActivity again = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
        type(again, R.id.et_phone, "13800000001");
        click(again, R.id.bn_sendverifycode);
        waitFor(() -> text(again, R.id.tvloginerrhint).equals("手机号已被注册,请直接登录"));
        // another number is then registered on the same screen
        type(again, R.id.et_phone, "13800000008");
        // The same screen stays usable after that error.
        click(again, R.id.bn_sendverifycode);
        waitFor(() -> smsCode("13800000008") != null);
        type(again, R.id.et_verifycode, smsCode("13800000008"));
        type(again, R.id.et_password, "abc12345");
        click(again, R.id.cbagreement);
        click(again, R.id.bn_regist);
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void logsInByPhoneThroughLoginScreen() throws Exception {
        // The account exists before the login screen opens.
        registerAccount("13800000002", "abc12345");
        // from the settings' membership entry
        Intent fromSettings = new Intent(app, LoginActivity.class).putExtra("requestsource", 16);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromSettings).setup().get();
        click(login, R.id.cbagreement);
        // follow returns the activity that login started, here the phone login screen.
        click(login, R.id.tv_iphonelogin);
        PhoneLoginActivity phone = follow(login, PhoneLoginActivity.class);
        type(phone, R.id.et_phone, "13800000002");
        type(phone, R.id.et_password, "wrong123");
        click(phone, R.id.bn_login);
        waitFor(() -> text(phone, R.id.tvloginerrhint).equals("用户名或密码错误"));
        EyesEditText password = (EyesEditText) phone.findViewById(R.id.et_password);
        password.setText("abc12345");
        // An ACTION_UP one pixel inside the right padding lands on the eye area at the field's
        // right end; afterwards the password must be shown unmasked.
        float eye = password.getWidth() - password.getPaddingRight() - 1;
        password.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, eye, 1, 0));
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(phone, R.id.bn_login);
        waitFor(phone::isFinishing);
        // Passing the phone screen's result back lets the login screen store the login and move
        // on.
        returnResult(login, phone);
        assertTrue(OcreJniLib.havelogindata());
        // The stored phone is masked: its middle four digits become asterisks.
        assertEquals("138****0002", userInfo().getString("phone", ""));
        // After login the screen opens MemberActivity and passes request source 16 along.
        assertEquals(16, follow(login, MemberActivity.class).getIntent().getIntExtra("requestsource", 0));
    }

    @Test
    public void resetsPasswordThenLogsInWithTheNewOne() throws Exception {
        registerAccount("13800000003", "abc12345");
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        click(login, R.id.tvresetpassword);
        PhoneResetPassword reset = follow(login, PhoneResetPassword.class);
        type(reset, R.id.et_phone, "13800000003");
        click(reset, R.id.bn_sendverifycode);
        // Both the code and the success toast are awaited before typing.
        waitFor(() -> smsCode("13800000003") != null && ShadowToast.showedToast("发送验证码成功"));
        type(reset, R.id.et_verifycode, smsCode("13800000003"));
        type(reset, R.id.et_password, "new12345");
        click(reset, R.id.bn_resetpassword);
        waitFor(reset::isFinishing);
        returnResult(login, reset);
        // The login screen itself finishes with RESULT_OK once the reset result comes back.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // A fresh login screen accepts the new password.
        PhoneLoginActivity again = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(again, R.id.et_phone, "13800000003");
        type(again, R.id.et_password, "new12345");
        click(again, R.id.bn_login);
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void wechatLoginBindsPhoneThenLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.cbagreement);
        click(login, R.id.tv_wechatlogin);
        // WeChat is not installed in the test environment, so the button only shows a toast; the
        // login is then simulated by delivering an auth response to WXEntryActivity.
        assertEquals("检测到您手机未安装微信, 请下载安装好微信再登陆", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wechat-auth-code-1";
        wechatAnswers(resp, WXEntryActivity.class);
        // The first WeChat login starts the phone bind screen.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        PhoneBindActivity bind = follow(login, PhoneBindActivity.class);
        type(bind, R.id.et_phone, "13800000004");
        click(bind, R.id.bn_sendverifycode);
        waitFor(() -> smsCode("13800000004") != null);
        type(bind, R.id.et_verifycode, smsCode("13800000004"));
        click(bind, R.id.bn_bindphone);
        waitFor(bind::isFinishing);
        returnResult(login, bind);
        // After the bind result the login screen finishes and the login data is saved.
        assertTrue(login.isFinishing());
        assertTrue(OcreJniLib.havelogindata());
        assertEquals("138****0004", userInfo().getString("phone", ""));

        // logged out, out of counts: the member dialog sends the user to log in (request source 18)
        OcreJniLib.clearlogindata();
        Intent fromMemberDialog = new Intent(app, LoginActivity.class).putExtra("requestsource", 18);
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class, fromMemberDialog).setup().get();
        // The same auth code is delivered again; this time the next started activity is
        // MemberActivity, carrying source 18, with no bind screen.
        wechatAnswers(resp, WXEntryActivity.class);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertTrue(OcreJniLib.havelogindata());
        assertEquals(18, follow(second, MemberActivity.class).getIntent().getIntExtra("requestsource", 0));
    }

    @Test
    public void autoLoginKeepsValidTokenAndDropsExpiredOne() throws Exception {
        // With no saved token, auto login answers "err_nocache".
        assertEquals("err_nocache", new JSONObject(OcreJniLib.autologin(app)).getString("code"));
        OcreJniLib.savelogindata(registerAccount("13800000005", "abc12345"));
        JSONObject reply = new JSONObject(OcreJniLib.autologin(app));
        assertEquals("ok_autologin_success", reply.getString("code"));
        // A new account has no orders.
        assertEquals(0, reply.getInt("ordercount"));
        // the token was issued 31 days ago
        File store = new File(app.getFilesDir(), "cloudstore.json");
        JSONObject cloud = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"));
        // Sessions are stored under "tokens", keyed by the token, with the issue time in
        // milliseconds.
        JSONObject session = cloud.getJSONObject("tokens").getJSONObject(reply.getString("token"));
        // 31 days is 31 times 24 times 3600 times 1000 = 2,678,400,000 ms, moved into the past.
        session.put("time", session.getLong("time") - 31L * 24 * 3600 * 1000);
        Files.write(store.toPath(), cloud.toString().getBytes("UTF-8"));
        assertEquals("err_autologin_tokenexpired", new JSONObject(OcreJniLib.autologin(app)).getString("code"));
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void accountPageEditsUserAndLogsOut() throws Exception {
        String token = registerAccount("13800000006", "abc12345");
        OcreJniLib.savelogindata(token);
        // The auto login reply plus the profile fields is written into the user info preferences;
        // the unmasked phone shows masked in row 3.
        DocScannerUtil.saveUserInfo(new JSONObject(OcreJniLib.autologin(app)).put("phone", "13800000006")
                .put("nickname", "小明").put("sex", 1).put("birthday", "1990-02-03"), userInfo().edit());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) account.findViewById(R.id.rv_userinfo);
        assertEquals("138****0006", value(rows, 3));

        // Row 1 opens the nickname dialog, whose view is the edit text.
        rows.getChildAt(1).performClick();
        AlertDialog nickname = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(nickname).getView()).setText("小红");
        nickname.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work queued by the click run before the next row is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(2).performClick();
        AlertDialog sex = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        sex.getListView().setItemChecked(1, true);
        sex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 4 opens a date picker.
        rows.getChildAt(4).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        // Months are zero-based in the picker: month 4 is May, so the stored birthday is
        // 2001-05-06.
        birthday.updateDate(2001, 4, 6);
        birthday.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小红", value(rows, 1));
        assertEquals("女", userInfo().getString("sex", ""));
        assertEquals("2001-05-06", userInfo().getString("birthday", ""));

        // Logging out clears the login data and the user info, and closes the page.
        click(account, R.id.tv_logout);
        waitFor(account::isFinishing);
        assertFalse(OcreJniLib.havelogindata());
        assertFalse(userInfo().contains("nickname"));
    }

    @Test
    public void settingsOpenLoginFirstThenAccountAndMembership() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Item 1, while logged out, opens LoginActivity with request source 16.
        settings.getListView().performItemClick(null, 1, 1);
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(16, login.getIntExtra("requestsource", 0));
        OcreJniLib.savelogindata(registerAccount("13800000007", "abc12345"));
        // After a login is saved, item 0 opens AccountActivity, and item 3 opens the privacy page.
        settings.getListView().performItemClick(null, 0, 0);
        assertEquals(AccountActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.getListView().performItemClick(null, 3, 3);
        assertEquals(UserprivateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads the value text of the row at that child index, which relies on every row being laid
     * out.
     */
    private static String value(RecyclerView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.accountitem_value)).getText().toString();
    }

    /**
     * Mode 0 is MODE_PRIVATE; the preferences file is named by a string resource.
     */
    private SharedPreferences userInfo() {
        return app.getSharedPreferences(app.getString(R.string.preference_userinfo), 0);
    }
}
