/*
 * Keeps the login token, member counts, orders and server time in one private SharedPreferences
 * file named ocrelib, packs bitmaps into direct byte buffers and rebuilds them as turned and
 * scaled bitmaps, and builds each cloud request as one JSONObject. loadOcreLib must run first,
 * because the methods without a Context parameter read the stored appContext. Every public request
 * method passes through request. It adds the api name and the saved token before the caller's name
 * and value pairs, then hands the object to CloudService.call with the app's files directory.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.welravex.cloud.CloudService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's native library, written in Java: the local login store (token, member counts, orders,
 * server time), page bitmaps in direct buffers (width, height, then ARGB pixels), and the requests
 * to the cloud service, each sent with the saved token. Every request answers the service's JSON
 * reply as it came, with a "code".
 */
public final class OcreJniLib {
    /**
     * Application context set by loadOcreLib; until then the store methods that take no Context
     * throw on the null context.
     */
    private static Context appContext;

    private OcreJniLib() {
    }

    public static void loadOcreLib(Context context) {
        // The application context is kept, not the caller's, so this static field does not hold an
        // activity alive.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences store(Context context) {
        // Every method shares this one private file, so tokens, counts, orders and server time sit
        // side by side.
        return context.getSharedPreferences("ocrelib", Context.MODE_PRIVATE);
    }

    public static boolean havelogindata() {
        // Only the presence of the key counts, so a token saved as an empty string still reads as
        // logged in.
        return store(appContext).contains("token");
    }

    public static void savelogindata(String token) {
        store(appContext).edit().putString("token", token).apply();
    }

    /** The store keeps one login, so an update replaces it as a save does. */
    public static void updatelogindata(String token) {
        savelogindata(token);
    }

    public static void clearlogindata() {
        // Only the token and both counts are removed; orders and server time stay after logout.
        store(appContext).edit().remove("token").remove("ordercount").remove("ocrcount").apply();
    }

    public static void savemember(int ordercount, int ocrcount) {
        store(appContext).edit().putInt("ordercount", ordercount).putInt("ocrcount", ocrcount).apply();
    }

    /** out[0] the recognitions bought, out[1] those used. */
    public static void querymember(int[] out) {
        // Both counts read 0 when savemember has never run or clearlogindata removed them.
        out[0] = store(appContext).getInt("ordercount", 0);
        out[1] = store(appContext).getInt("ocrcount", 0);
    }

    public static void saveorderdata(String outTradeNo, String detail, String starttime, String totalFee) {
        // The stored set is copied before adding, so the set returned by the store is not changed
        // in place.
        Set<String> orders = new HashSet<>(store(appContext).getStringSet("orders", new HashSet<String>()));
        // Each order is one tab-separated string, and since orders are kept in a set, saving the
        // same four fields twice leaves a single entry.
        orders.add(TextUtils.join("\t", new String[]{outTradeNo, detail, starttime, totalFee}));
        store(appContext).edit().putStringSet("orders", orders).apply();
    }

    public static void saveservertime(int servertime) {
        store(appContext).edit().putInt("servertime", servertime).apply();
    }

    public static ByteBuffer storeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Layout: two big-endian ints (width, height), then one int per pixel row by row, so a 100
        // x 50 bitmap takes 8 + 5000 * 4 = 20008 bytes.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 + pixels.length * 4);
        // asIntBuffer starts at byte 8, after the two header ints, and writes through its own
        // position, so the byte buffer's position is left at 8.
        buffer.putInt(width).putInt(height).asIntBuffer().put(pixels);
        // Rewinding to 0 leaves the buffer ready to be read from the header.
        buffer.rewind();
        return buffer;
    }

    /** Null when the file is not a readable image. */
    public static ByteBuffer readBitmap(String path) {
        // decodeFile is only tried on an existing regular file, and it also yields null for
        // content it cannot decode.
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        return bitmap == null ? null : storeBitmap(bitmap);
    }

    private static int[] pixels(ByteBuffer buffer) {
        // Absolute reads and a duplicate leave the caller's buffer position unchanged, so the same
        // buffer can be read again.
        int[] pixels = new int[buffer.getInt(0) * buffer.getInt(4)];
        ByteBuffer data = buffer.duplicate();
        data.position(8);
        data.asIntBuffer().get(pixels);
        return pixels;
    }

    public static Bitmap getResizebitmap(ByteBuffer buffer, int width, int height) {
        // Angle 0 means no turn, so this is a plain resize.
        return getRotateResizebitmap(buffer, width, height, 0);
    }

    /** Turned clockwise by angle (a multiple of 90 degrees), then scaled to width x height. */
    public static Bitmap getRotateResizebitmap(ByteBuffer buffer, int width, int height, int angle) {
        // turns normalises any multiple of 90, negative ones too: -90 gives (-1 + 4) % 4 = 3, and
        // 450 gives 5 % 4 = 1; an angle smaller than 90 in size, such as 45, gives 0.
        int w = buffer.getInt(0), h = buffer.getInt(4), turns = (angle / 90 % 4 + 4) % 4;
        int[] pixels = pixels(buffer), turned = new int[pixels.length];
        // Odd turns swap the sides, so a 3 x 2 image turned once is 2 wide and 3 high.
        int tw = turns % 2 == 0 ? w : h, th = turns % 2 == 0 ? h : w;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each source pixel goes straight to its turned spot; with one turn, (x=0, y=0) of
                // a 3 x 2 image lands at tx = 2 - 1 - 0 = 1, ty = 0, the top-right corner of the 2
                // x 3 result.
                int tx = turns == 0 ? x : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : y;
                int ty = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : w - 1 - x;
                turned[ty * tw + tx] = pixels[y * w + x];
            }
        }
        // Scaling comes after turning, so width and height are the final sizes whatever the angle;
        // true asks for filtered scaling.
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(turned, tw, th, Bitmap.Config.ARGB_8888), width, height, true);
    }

    /** A direct buffer's memory goes with the buffer, so there is nothing else to release. */
    public static void freeBitmap(ByteBuffer buffer) {
    }

    /** Sends the request (api, then name and value pairs) with the saved token. */
    private static String request(Context context, String api, Object... params) {
        // A JSONException while building the request becomes an err_request reply shaped like the
        // service's, so callers parse one format.
        try {
            // With no saved token the empty string is sent.
            JSONObject request = new JSONObject().put("api", api).put("token", store(context).getString("token", ""));
            // params must come in name and value pairs; an odd count reads past the end of the
            // array.
            for (int i = 0; i < params.length; i += 2) {
                request.put((String) params[i], params[i + 1]);
            }
            return CloudService.call(context.getFilesDir(), request);
        } catch (JSONException e) {
            return "{\"code\":\"err_request\"}";
        }
    }

    private static int dpi(Context context) {
        // The device's screen density is what the PDF requests send as dpi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String sendsms(String phone, String purpose, Context context) {
        return request(context, "sendsms", "phone", phone, "purpose", purpose);
    }

    public static String regist(String phone, String password, String smscode, Context context) {
        return request(context, "regist", "phone", phone, "password", password, "smscode", smscode);
    }

    public static String phonelogin(String phone, String password, Context context) {
        return request(context, "phonelogin", "phone", phone, "password", password);
    }

    public static String resetpassword(String phone, String password, String smscode, Context context) {
        return request(context, "resetpassword", "phone", phone, "password", password, "smscode", smscode);
    }

    public static String thirdlogin(String code, Context context) {
        return request(context, "thirdlogin", "code", code);
    }

    public static String bindphone(String wechattoken, String phone, String smscode, Context context) {
        return request(context, "bindphone", "wechattoken", wechattoken, "phone", phone, "smscode", smscode);
    }

    public static String autologin(Context context) {
        // Without a saved token the service is not called, and the reply is err_nocache.
        if (!store(context).contains("token")) {
            return "{\"code\":\"err_nocache\"}";
        }
        return request(context, "autologin");
    }

    public static String logout(Context context) {
        return request(context, "logout");
    }

    public static String requestpay(Context context, String title, int type, int count) {
        return request(context, "requestpay", "title", title, "type", type, "count", count);
    }

    public static String queryorder(Context context) {
        return request(context, "queryorder");
    }

    public static String detecttable(Context context, String imagePath) {
        return request(context, "detecttable", "image", imagePath);
    }

    public static String detectlayout(Context context, String imagePath) {
        return request(context, "detectlayout", "image", imagePath);
    }

    /** The service reads every page of the PDF itself, so pageCount is not sent. */
    public static String detectpdftable(Context context, String pdfPath, int pageCount) {
        return request(context, "detectpdftable", "pdf", pdfPath, "dpi", dpi(context));
    }

    public static String detectpdfdoc(Context context, String pdfPath, int pageCount) {
        return request(context, "detectpdfdoc", "pdf", pdfPath, "dpi", dpi(context));
    }

    /** outputPath is where the caller writes the reply's Data. */
    public static String redetecttable(Context context, String layoutPath, String imagePath, String outputPath) {
        return request(context, "redetecttable", "layout", layoutPath, "image", imagePath);
    }

    public static String redetectlayout(Context context, String layoutPath, String imagePath, String outputPath) {
        return request(context, "redetectlayout", "layout", layoutPath, "image", imagePath);
    }

    public static String redetectpdftable(Context context, String[] layoutPaths) {
        // Layout paths are sent as a JSON array in the caller's order.
        return request(context, "redetectpdftable", "layouts", new JSONArray(Arrays.asList(layoutPaths)));
    }

    public static String redetectpdfdoc(Context context, String pdfPath, String[] layoutPaths) {
        return request(context, "redetectpdfdoc", "pdf", pdfPath, "layouts", new JSONArray(Arrays.asList(layoutPaths)), "dpi", dpi(context));
    }
}
