// Stand-in for the company's cloud service that the app's native library OcreJniLib talks to:
// accounts (SMS codes, phone login, registration, password reset, WeChat identities bound to
// phones, login tokens), orders for recognition counts, the daily recognition allowance and the
// recognition calls (Recognizer). There is no SMS gateway, WeChat or WeChat Pay here: SMS codes
// are logged, a WeChat auth code stands for the WeChat identity, and an order is paid only by
// payNotify, the notice WeChat Pay sends the merchant, which only a test calls.
// It keeps its store in cloudstore.json in the directory the client passes.
package com.welravex.cloud;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public final class CloudService {
    private static final String TAG = "CloudService";
    private static final long SMS_VALID = 10 * 60 * 1000L, BIND_VALID = 10 * 60 * 1000L;
    private static final long TOKEN_VALID = 30L * 24 * 3600 * 1000;
    private static final int FREE_PER_DAY = 5;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID", MCH_ID = "YOUR_MCH_ID", API_KEY = "YOUR_API_KEY";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;
    private final JSONObject store;

    private CloudService(File dir) throws IOException, JSONException {
        file = new File(dir, "cloudstore.json");
        store = new JSONObject(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}");
    }

    /** Answers one request (a JSON object naming its "api") with a JSON reply that has a "code". */
    public static synchronized String call(File dir, JSONObject request) {
        try {
            CloudService service = new CloudService(dir);
            JSONObject reply = service.handle(request);
            service.save();
            return reply.toString();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "request failed", e);
            return "{\"code\":\"err_server\"}";
        }
    }

    /** WeChat Pay's notice that the order was paid: the user gets the order's counts. */
    public static synchronized boolean payNotify(File dir, String outTradeNo) throws IOException, JSONException {
        CloudService service = new CloudService(dir);
        JSONArray orders = service.orders();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("out_trade_no").equals(outTradeNo) && order.getString("tradestate").equals("NOTPAY")) {
                order.put("tradestate", "SUCCESS");
                JSONObject user = service.table("users").getJSONObject(order.getString("phone"));
                user.put("ordercount", user.getInt("ordercount") + order.getInt("membervalue"));
                service.save();
                return true;
            }
        }
        return false;
    }

    private void save() throws IOException {
        Files.write(file.toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject handle(JSONObject req) throws JSONException {
        String api = req.getString("api");
        String phone = req.optString("phone");
        JSONObject users = table("users");
        String session = sessionPhone(req.optString("token"));
        JSONObject user = session == null ? null : users.getJSONObject(session);
        switch (api) {
            case "sendsms": return sendSms(phone, req.optString("purpose"), users);
            case "regist": return regist(phone, req.optString("password"), req.optString("smscode"), users);
            case "phonelogin": {
                JSONObject account = users.optJSONObject(phone);
                if (account == null || !account.optString("password").equals(hash(req.optString("password")))) {
                    return reply("err_phonelogin_fail");
                }
                return login("ok_phonelogin_success", phone);
            }
            case "resetpassword": {
                JSONObject account = users.optJSONObject(phone);
                if (account == null) return reply("err_phone_notregisted");
                String error = useSmsCode("resetpassword", phone, req.optString("smscode"));
                if (error != null) return reply(error);
                account.put("password", hash(req.optString("password")));
                return login("ok_resetpassword", phone);
            }
            case "thirdlogin": return thirdLogin(req.optString("code"), users);
            case "bindphone": return bindPhone(req.optString("wechattoken"), phone, req.optString("smscode"), users);
            case "autologin": return autoLogin(req.optString("token"));
            case "logout":
                table("tokens").remove(req.optString("token"));
                return reply("ok_reqlogout_success");
            case "requestpay": return requestPay(session, req);
            case "queryorder": return queryOrder(session, user);
            default: return recognize(api, req, user);
        }
    }

    private JSONObject sendSms(String phone, String purpose, JSONObject users) throws JSONException {
        if (!phone.matches("\\d{11}") || !purpose.matches("regist|bindphone|resetpassword")) {
            return reply("err_sendsms_fail");
        }
        if (purpose.equals("regist") && users.has(phone)) return reply("err_phone_registed");
        if (purpose.equals("resetpassword") && !users.has(phone)) return reply("err_phone_notregisted");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        table("sms").put(purpose + ":" + phone, new JSONObject().put("code", code).put("time", System.currentTimeMillis()));
        Log.i(TAG, "SMS to " + phone + " (" + purpose + "): verification code " + code);
        return reply("ok_sendsms_success");
    }

    /** Null when the code is the one last sent for this phone and purpose, within 10 minutes. */
    private String useSmsCode(String purpose, String phone, String code) throws JSONException {
        JSONObject sent = table("sms").optJSONObject(purpose + ":" + phone);
        if (sent == null || !sent.getString("code").equals(code)) return "err_smscode_notcorrect";
        if (System.currentTimeMillis() - sent.getLong("time") > SMS_VALID) return "err_smscode_expiretime";
        table("sms").remove(purpose + ":" + phone);
        return null;
    }

    private JSONObject regist(String phone, String password, String smscode, JSONObject users) throws JSONException {
        if (users.has(phone)) return reply("err_phone_have_registed");
        String error = useSmsCode("regist", phone, smscode);
        if (error != null) return reply(error);
        if (password.isEmpty()) return reply("err_phone_registfail");
        users.put(phone, newUser(phone).put("password", hash(password)));
        return login("ok_phone_regist", phone);
    }

    private static JSONObject newUser(String phone) throws JSONException {
        return new JSONObject().put("nickname", "用户" + phone.substring(7)).put("sex", 0).put("birthday", "")
                .put("headimgurl", "").put("ordercount", 0).put("ocrcount", 0);
    }

    /** A WeChat identity seen for the first time must be bound to a phone before it logs in. */
    private JSONObject thirdLogin(String wechatCode, JSONObject users) throws JSONException {
        if (wechatCode.isEmpty()) return reply("err_wechatlogin_fail");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String phone = it.next();
            if (wechatCode.equals(users.getJSONObject(phone).optString("openid"))) return login("ok_wechatlogin", phone);
        }
        String token = newToken();
        table("binds").put(token, new JSONObject().put("openid", wechatCode).put("time", System.currentTimeMillis()));
        return reply("ok_tobandphone").put("token", token);
    }

    private JSONObject bindPhone(String wechatToken, String phone, String smscode, JSONObject users) throws JSONException {
        JSONObject bind = table("binds").optJSONObject(wechatToken);
        if (bind == null || System.currentTimeMillis() - bind.getLong("time") > BIND_VALID) {
            return reply("err_bindphone_invalidtoken");
        }
        String error = useSmsCode("bindphone", phone, smscode);
        if (error != null) return reply(error);
        JSONObject account = users.optJSONObject(phone);
        if (account == null) {
            users.put(phone, account = newUser(phone));
        } else if (account.has("openid")) {
            return reply("err_bindphone_fail");
        }
        account.put("openid", bind.getString("openid"));
        table("binds").remove(wechatToken);
        return login("ok_bindphone", phone);
    }

    private JSONObject autoLogin(String token) throws JSONException {
        JSONObject session = table("tokens").optJSONObject(token);
        if (session == null) return reply("err_autologin_tokennotcorrect");
        if (System.currentTimeMillis() - session.getLong("time") > TOKEN_VALID) {
            table("tokens").remove(token);
            return reply("err_autologin_tokenexpired");
        }
        session.put("time", System.currentTimeMillis());
        return account(reply("ok_autologin_success").put("token", token), session.getString("phone"));
    }

    /** Starts a session of 30 days for the phone's account. */
    private JSONObject login(String code, String phone) throws JSONException {
        String token = newToken();
        table("tokens").put(token, new JSONObject().put("phone", phone).put("time", System.currentTimeMillis()));
        return account(reply(code).put("token", token), phone);
    }

    private JSONObject account(JSONObject reply, String phone) throws JSONException {
        JSONObject user = table("users").getJSONObject(phone);
        for (String key : new String[]{"nickname", "sex", "birthday", "headimgurl", "ordercount", "ocrcount"}) {
            reply.put(key, user.get(key));
        }
        return reply.put("phone", phone);
    }

    private String sessionPhone(String token) throws JSONException {
        JSONObject session = table("tokens").optJSONObject(token);
        if (session == null || System.currentTimeMillis() - session.getLong("time") > TOKEN_VALID) return null;
        return session.getString("phone");
    }

    /** Price in fen of each package of recognition counts on sale; 0 for none. */
    private static int price(int type, int count) {
        if (type != 0) return 0;
        switch (count) {
            case 100: return 500;
            case 500: return 2000;
            case 1000: return 3600;
            case 1500: return 5000;
            default: return 0;
        }
    }

    private JSONObject requestPay(String phone, JSONObject req) throws JSONException {
        int fee = price(req.getInt("type"), req.getInt("count"));
        if (phone == null) return reply("FAIL").put("errdesc", "请先登录");
        if (fee == 0) return reply("FAIL").put("errdesc", "没有这种商品");
        long now = System.currentTimeMillis();
        String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + newToken().substring(0, 8);
        orders().put(new JSONObject().put("out_trade_no", tradeNo).put("phone", phone)
                .put("body", req.getString("title")).put("total_fee", String.valueOf(fee))
                .put("starttime", String.valueOf(now / 1000)).put("memberunit", String.valueOf(req.getInt("type")))
                .put("membervalue", String.valueOf(req.getInt("count"))).put("tradestate", "NOTPAY"));
        JSONObject pay = new JSONObject().put("appid", APP_ID).put("noncestr", newToken()).put("package", "Sign=WXPay")
                .put("partnerid", MCH_ID).put("prepayid", "wx" + tradeNo).put("timestamp", String.valueOf(now / 1000));
        // WeChat Pay's signature: MD5 of the fields in name order and the merchant key
        StringBuilder signed = new StringBuilder();
        for (String key : new String[]{"appid", "noncestr", "package", "partnerid", "prepayid", "timestamp"}) {
            signed.append(key).append('=').append(pay.getString(key)).append('&');
        }
        String sign = digest("MD5", signed.append("key=").append(API_KEY).toString()).toUpperCase();
        return pay.put("sign", sign).put("code", "SUCCESS");
    }

    /** The trade state of the user's last order, with its fields and the user's counts. */
    private JSONObject queryOrder(String phone, JSONObject user) throws JSONException {
        JSONArray orders = orders();
        for (int i = orders.length() - 1; phone != null && i >= 0; i--) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getString("phone").equals(phone)) {
                JSONObject reply = new JSONObject(order.toString()).put("code", "SUCCESS");
                return reply.put("ordercount", user.getInt("ordercount")).put("ocrcount", user.getInt("ocrcount"));
            }
        }
        return reply("FAIL").put("errdesc", "没有订单");
    }

    /**
     * Recognition: 5 requests a day for everyone, then the logged-in user's bought counts. A
     * request whose input cannot be read counts for nothing.
     */
    private JSONObject recognize(String api, JSONObject req, JSONObject user) throws JSONException {
        String kind = Recognizer.KINDS.get(api);
        if (kind == null) return reply("err_unknown_api");
        JSONObject allowance = store.optJSONObject("allowance");
        long now = System.currentTimeMillis();
        long today = (now + TimeZone.getDefault().getOffset(now)) / (24 * 3600 * 1000L);
        if (allowance == null || allowance.getLong("day") != today) {
            store.put("allowance", allowance = new JSONObject().put("day", today).put("used", 0));
        }
        boolean free = allowance.getInt("used") < FREE_PER_DAY;
        if (!free && (user == null || user.getInt("ordercount") <= user.getInt("ocrcount"))) {
            return reply("err_" + kind + "_exceedmax");
        }
        JSONObject result;
        try {
            result = Recognizer.run(api, req);
        } catch (IOException | JSONException e) {
            Log.e(TAG, api + " cannot read its input", e);
            return reply("err_" + kind + "_fail");
        }
        if (free) {
            allowance.put("used", allowance.getInt("used") + 1);
        } else {
            user.put("ocrcount", user.getInt("ocrcount") + 1);
        }
        return result.put("code", "ok_" + kind);
    }

    private JSONObject table(String name) throws JSONException {
        if (!store.has(name)) store.put(name, new JSONObject());
        return store.getJSONObject(name);
    }

    private JSONArray orders() throws JSONException {
        if (!store.has("orders")) store.put("orders", new JSONArray());
        return store.getJSONArray("orders");
    }

    private static JSONObject reply(String code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static String newToken() {
        return String.format("%064x", new BigInteger(256, RANDOM));
    }

    private static String hash(String password) {
        return digest("SHA-256", password);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
