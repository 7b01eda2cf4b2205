/*
 * Static helpers for a document scanner. They build storage paths on shared external storage and
 * in app-specific external directories, create those directories, scale and save bitmaps, copy
 * files, and hand files to other apps through share, view and email intents. Those intents get
 * their content URIs from a FileProvider authority built from the package name. The collector
 * methods scan directories and append ScannedFile entries, each pairing a document with a
 * same-named .jpg thumbnail path and a formatted date. The remaining helpers parse file names,
 * store profile fields in SharedPreferences, check connectivity, and pack ints into bit fields (an
 * 8-bit type over a 24-bit index, or two 12-bit halves); no state is kept between calls apart from
 * the constant MIME table.
 */
package com.welravex.docscanner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DocScannerUtil {

    /**
     * Each row pairs a lowercase extension, dot included, with a MIME type; the final row maps an
     * empty extension to the wildcard type.
     */
    private static final String[][] mimeTypes =
            {
                    {".doc",   "application/msword"},
                    {".docx",   "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                    {".xls",   "application/vnd.ms-excel"},
                    {".xlsx",   "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                    {".ppt",  "application/vnd.ms-powerpoint"},
                    {".pptx",  "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                    {".bmp",  "image/bmp"},
                    {".jpeg", "image/jpeg"},
                    {".jpg",  "image/jpeg"},
                    {".png",  "image/png"},
                    {".pdf",  "application/pdf"},
                    {".txt",   "text/plain"},
                    {".z",    "application/x-compress"},
                    {".zip",  "application/x-zip-compressed"},
                    {".tar",  "application/x-tar"},
                    {"",      "*/*"}
            };


    /**
     * The path is built by string concatenation only and points under the shared external storage
     * root; nothing is created on disk here.
     */
    public static String getDocScannerDir() {
        return Environment.getExternalStorageDirectory().getPath() + "/docscanner";
    }

    /**
     * The directory name starts with a dot, which by file-system convention hides it from ordinary
     * listings.
     */
    public static String getSourcePicDir() {
        return getDocScannerDir() + "/.srcpic";
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and getPath then
     * throws NullPointerException; this method does not catch it.
     */
    public static String getOcrFileDirPath(Context context) {
        return context.getExternalFilesDir("ocrfile").getPath();
    }

    /**
     * Returns the directory, or null when mkdir fails or any exception is thrown; exceptions are
     * logged first.
     */
    public static File ensureOcrFileDir(Context context) {
        try {
            File dir = null;
            dir = context.getExternalFilesDir("ocrfile");
            // A null directory from getExternalFilesDir makes this call throw, and the catch below
            // turns that into a null result.
            if (!dir.exists()) {
                // mkdir creates only the last path component, so this succeeds only when the
                // parent already exists.
                if (!dir.mkdir()) {
                    return null;
                }
            }
            return dir;
        } catch (Exception e) {
            TLogService.loge("docscanner", "Util", e);
        }
        return null;
    }

    public static String getRecognizeDirPath(Context context) {
        return context.getExternalFilesDir("recognize").getPath();
    }

    /**
     * Same contract as ensureOcrFileDir, for the "recognize" directory: the directory on success,
     * null on mkdir failure or any logged exception.
     */
    public static File ensureRecognizeDir(Context context) {
        try {
            File dir = null;
            dir = context.getExternalFilesDir("recognize");
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    return null;
                }
            }
            return dir;
        } catch (Exception e) {
            TLogService.loge("docscanner", "Util", e);
        }
        return null;
    }


    /**
     * Fits the bitmap inside w by h while keeping its aspect ratio, and returns null after logging
     * any exception. With ScaleToFit.CENTER the scale is min(w/srcW, h/srcH): a 400x200 source
     * into 100x100 scales by 0.25 and gives about 100x50.
     */
    public static Bitmap scaleBitmap(Bitmap srcBitmap, int w, int h) {
        Bitmap bitmapDst = null;
        try {
            Matrix m = new Matrix();
            m.setRectToRect(
                    new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            // The last argument turns on filtering, so scaled pixels are smoothed rather than
            // simply picked from the nearest source pixel.
            bitmapDst = Bitmap.createBitmap(
                    srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
        } catch (Exception e) {
            TLogService.loge("docscanner", "Util", e);
        }
        return bitmapDst;
    }

    /**
     * Sets the text color and tints every compound drawable to the same color.
     */
    public static void tintTextView(TextView textView, int color) {
        textView.setTextColor(color);
        // getCompoundDrawables returns four slots (left, top, right, bottom), and empty slots are
        // null, hence the skip below.
        for (Drawable d : textView.getCompoundDrawables()) {
            if (d == null) {
                continue;
            }
            // SRC_IN keeps each drawable's alpha shape and replaces its colors with the given
            // color.
            d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * tgt is treated as a directory, and the copy lands at tgt/src.getName(); an existing file of
     * that name is truncated and overwritten because FileOutputStream opens it for writing from
     * the start.
     */
    public static void copyFile(File src, File tgt) throws IOException {
        // mkdirs also creates any missing parent directories of the target directory.
        if (!tgt.exists()) {
            tgt.mkdirs();
        }
        File tgtFile = new File(tgt, src.getName());
        if (!tgtFile.exists()) {
            tgtFile.createNewFile();
        }

        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(tgtFile).getChannel();
            // Copies in.size() bytes from the source channel, writing them at position 0 of the
            // target.
            out.transferFrom(in, 0, in.size());
        } finally {
            // Both channels are closed in finally, so they are released even when the transfer
            // throws.
            if (in!=null) {
                in.close();
            }
            if (out!=null) {
                out.close();
            }
        }
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE chooser for all paths. Each path is inserted into MediaStore
     * and the returned content URI is shared; a path that throws FileNotFoundException is skipped
     * and the rest are still shared. Any other exception is logged and no chooser is shown.
     */
    static void shareImages(ArrayList<String> paths, Activity activity) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        try {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for(int i = 0;i < paths.size(); i++) {
                File file = new File(paths.get(i));
                try {
                    // insertImage adds a new entry to the device's image collection on every call,
                    // so sharing the same path twice stores it twice.
                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null));
                    imageUris.add(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            // Every attached image gets this one type, whatever its real format.
            shareIntent.setType("image/jpg");
            activity.startActivity(Intent.createChooser(shareIntent, "分享图片到"));
        } catch (Exception e) {
            TLogService.loge("docscanner", "Util", e);
        }
    }

    /**
     * Shares one file through a chooser. The URI comes from the FileProvider authority
     * "<package>.selfupdate.fileprovider", which must match a provider declared for the app.
     * getUriForFile throws IllegalArgumentException when the file lies outside that provider's
     * configured paths; that case is logged here.
     */
    static void shareFile(String path, Activity activity) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        try {
            File file = new File(path);
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".selfupdate.fileprovider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // FileProvider reports the type from the file's extension, so the chooser offers apps
            // that handle that type.
            String mimeType = activity.getContentResolver().getType(fileUri);
            shareIntent.setType(mimeType);
            activity.startActivity(Intent.createChooser(shareIntent, "分享文件到"));
        } catch (IllegalArgumentException e) {
            // Log error
            Log.e("File Selector","The selected file can't be shared: " + path);
            TLogService.loge("docscanner", "Util", e);
        }
    }


    /**
     * Opens a file in a viewer app. Any failure, including no app being able to handle the intent,
     * is logged and shows a short toast asking the user to install an office app.
     */
    static void openFile(String path, Activity activity){
        try {
            File f= new File(path);
            Uri data = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".selfupdate.fileprovider", f);
            Intent intent = new Intent();
            // The flag lets the activity start in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // Taken from the content URI string, whose last segment is the file name; the result
            // is lowercased, so "Report.DOCX" gives ".docx".
            String fileExt = DocScannerUtil.getFileExtension(data.toString());
            if (TextUtils.equals(fileExt, ".doc") || TextUtils.equals(fileExt, ".docx")) {
                intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (TextUtils.equals(fileExt, ".xls") || TextUtils.equals(fileExt, ".xlsx")) {
                intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (TextUtils.equals(fileExt, ".ppt") || TextUtils.equals(fileExt, ".pptx")) {
                intent.setDataAndType(data, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (TextUtils.equals(fileExt, ".pdf")) {
                intent.setDataAndType(data, "application/pdf");
            } else if (TextUtils.equals(fileExt, ".txt")) {
                intent.setDataAndType(data, "text/plain");
            }
            else {
                intent.setDataAndType(data,"*/*");
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            TLogService.loge("docscaner", "Util", e);
            Toast.makeText(activity, "找不到打开此文件的应用！请下载安装WPS Office", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the file only to mail apps. It queries every activity that accepts ACTION_SEND with
     * the file's MIME type and keeps those whose package name contains "mail" and whose activity
     * name contains "LaunchComposeMail". For each match it builds an explicit intent carrying the
     * recipients, a fixed subject and body text, and the attachment. If the query finds nothing,
     * the method returns without any message.
     */
    static void shareByEmail(String path, Activity activity, String [] emails) {
        try {
            File file = new File(path);
            Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".selfupdate.fileprovider", file);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType(activity.getContentResolver().getType(fileUri));
            PackageManager pm = activity.getPackageManager();
            // The query intent carries only a type, with no data or extras, so matching depends on
            // the MIME type alone.
            List<ResolveInfo> resList=pm.queryIntentActivities(shareIntent, 0);

            if(!resList.isEmpty()) {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (ResolveInfo resInfo: resList) {
                    String packageName = resInfo.activityInfo.packageName;
                    if (packageName.contains("mail")) {
                        String activityName = resInfo.activityInfo.name;
                        if (activityName.contains("LaunchComposeMail")) {
                            final Intent intent = new Intent();
                            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType(activity.getContentResolver().getType(fileUri));
                            intent.putExtra(Intent.EXTRA_EMAIL, emails);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "识别结果文件导出");
                            intent.putExtra(Intent.EXTRA_TEXT, "导出内容包含在邮件附件中,请下载邮件附件");
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            intent.setPackage(packageName);
                            targetedShareIntents.add(intent);
                        }
                    }
                }
                if (!targetedShareIntents.isEmpty()) {
                    // The first targeted intent becomes the chooser's main intent and is removed
                    // from the list, so it is not offered twice through EXTRA_INITIAL_INTENTS.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    activity.startActivity(chooserIntent);
                } else {
                    // Reached when some activities accept the type but none pass both name
                    // filters.
                    Toast.makeText(activity, "找不到打开此文件的应用！请下载安装腾讯QQ邮件", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            TLogService.loge("docscanner", "Util", e);
            Toast.makeText(activity, "找不到打开此文件的应用！请下载安装腾讯QQ邮件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns len characters, each picked uniformly from the 36 lowercase letters and digits; a
     * len of zero or less gives an empty string.
     */
    public static String randomString(int len) {
        String str="abcdefghijklmnopqrstuvwxyz0123456789";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<len;i++){
            int number=random.nextInt(str.length());
            char charAt=str.charAt(number);
            sb.append(charAt);
        }
        return sb.toString();
    }

    /**
     * Returns true only when there is an active network and it reports itself connected; no active
     * network, or any exception, gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        } catch (Exception e) {
            Log.i("UTIL",e.toString());
        }
        return false;
    }

    /**
     * Returns the text after the last dot, without the dot and with case unchanged: "a.tar.gz"
     * gives "gz" and "photo." gives "". Null, empty or dotless input gives "".
     */
    public static String getExtensionName(String paramString) {
        if (TextUtils.isEmpty(paramString)) {
            Log.d("UTIL", "paramString---->null");
            return "";
        } else {
            Log.d("UTIL", "paramString:" + paramString);
            int i = paramString.lastIndexOf('.');
            if (i > -1) {
                String str = paramString.substring(i + 1);
                Log.d("UTIL", "paramString.substring(i + 1)------>" + str);
                return str;
            }
        }
        Log.d("UTIL", "i <= -1");
        return "";
    }

    /**
     * Strips the directory and the last extension: "dir/scan1.jpg" has start 3 and end 9, giving
     * "scan1". The caller must pass a name with a dot after the last slash; otherwise end comes
     * before start and substring throws.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int start = filePath.lastIndexOf("/");
        int end = filePath.lastIndexOf(".");
        return filePath.substring(start + 1, end);
    }

    /**
     * Unlike getExtensionName, the result keeps the dot and is lowercased: "Scan.JPG" gives
     * ".jpg", and a name without a dot gives "".
     */
    public static String getFileExtension(String fileName) {
        int pos = fileName.lastIndexOf(".");
        if (pos < 0) {
            return "";
        }
        return fileName.substring(pos, fileName.length()).toLowerCase();
    }

    /**
     * Copies only the keys present in dataObj, so stored values for absent keys stay as they were.
     * A JSONException from a value of the wrong type escapes before apply, and then none of the
     * staged edits are committed.
     */
    public static void saveUserInfo(JSONObject dataObj, SharedPreferences.Editor editor)
        throws JSONException {

        if (dataObj.has("nickname")) {
            editor.putString("nickname", dataObj.getString("nickname"));
        }
        if (dataObj.has("sex")) {
            // The sex code maps 1 and 2 to fixed words, and every other number to a third, default
            // word.
            String sex = "保密";
            int sn = dataObj.getInt("sex");
            if (sn == 1) {
                sex = "男";
            } else if (sn == 2) {
                sex = "女";
            }
            editor.putString("sex", sex);
        }
        if (dataObj.has("phone")) {
            String phone = dataObj.getString("phone");
            // Keeps characters 0 to 2 and 7 to 10 and masks the middle four: "13800001234" becomes
            // "138****1234". Input shorter than 11 characters makes substring throw.
            phone = phone.substring(0, 3) + "****" + phone.substring(7,11);
            editor.putString("phone", phone);
        }
        if (dataObj.has("birthday")) {
            editor.putString("birthday", dataObj.getString("birthday"));
        }
        if (dataObj.has("headimgurl")) {
            editor.putString("headimgurl", dataObj.getString("headimgurl"));
        }

        // apply commits to memory at once and writes to disk in the background, without reporting
        // failure.
        editor.apply();
    }


    /**
     * Appends one ScannedFile for each regular file in layoutDir whose name ends in .tblayout or
     * .doclayout. The thumbnail path is the same base name with .jpg in the same directory
     * ("dir/a.doclayout" gives "dir/a.jpg"), and its existence is not checked. The date is the
     * file's modification time formatted in the default time zone, and the last argument is the
     * constant 0.
     */
    public static void listLayoutFiles(File layoutDir, ArrayList<ScannedFile> fileList) {
        if (!layoutDir.isDirectory() || !layoutDir.exists()) {
            return;
        }
        File doclayouts[] = layoutDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".tblayout") || name.endsWith(".doclayout");
            }
        });

        // listFiles returns null when the directory cannot be read, and then nothing is appended.
        if (doclayouts != null) {
            for (int i = 0 ; i < doclayouts.length; i++) {
                File layoutfile = doclayouts[i];
                if (!layoutfile.isFile()) {
                    continue;
                }
                String thumbPath = layoutDir.getPath() + File.separator +
                        getFileNameWithoutExtension(layoutfile.getName()) + ".jpg";
                ScannedFile scannedFile = new ScannedFile(thumbPath, layoutfile.getPath(),
                        new SimpleDateFormat("yy-MM-dd.HH:mm").format(new java.util.Date(layoutfile.lastModified())), 0);
                fileList.add(scannedFile);
            }
        }
    }

    /**
     * Scans one level down: each subdirectory of the OCR directory is searched for .docx and .xlsx
     * files, and each match gets a thumbnail path with the same base name and .jpg in that
     * subdirectory. The listed date is the subdirectory's modification time, not the file's, and
     * the last argument is 0.
     */
    public static void collectOcrDocuments(Context context, ArrayList<ScannedFile> fileList) {
        File rootDir = new File(getOcrFileDirPath(context));
        if (!rootDir.isDirectory() || !rootDir.exists()) {
            return;
        }
        File docDirs[] = rootDir.listFiles();
        if (docDirs != null) {
            for (int i = 0; i < docDirs.length; i++) {
                File docDir = docDirs[i];
                if (!docDir.isDirectory() || !docDir.exists()) {
                    continue;
                }
                File ocrDocs[] = docDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".docx") || name.endsWith(".xlsx");
                    }
                });
                if (ocrDocs != null) {
                    for (int ii = 0; ii < ocrDocs.length; ii++) {
                        File docfile = ocrDocs[ii];
                        String thumbPath = docDir.getPath() + File.separator +
                                getFileNameWithoutExtension(docfile.getName()) + ".jpg";
                        ScannedFile scannedFile = new ScannedFile(thumbPath, docfile.getPath(),
                                new SimpleDateFormat("yy-MM-dd.HH:mm").format(new java.util.Date(docDir.lastModified())), 0);
                        fileList.add(scannedFile);
                    }
                }
            }
        }
    }

    /**
     * Lists .docx and .xlsx regular files directly inside the directory from getOcrFileDirPath. It
     * builds their thumbnail paths in the recognize directory, dates each entry by the file's own
     * modification time, and passes 1 as the last argument.
     */
    public static void collectRecognizeDocuments(Context context, ArrayList<ScannedFile> fileList) {
        File rootDir = new File(getOcrFileDirPath(context));
        if (!rootDir.isDirectory() || !rootDir.exists()) {
            return;
        }
        File docfiles[] = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".docx") || name.endsWith(".xlsx");
            }
        });
        if (docfiles != null) {
            for (int i = 0 ; i < docfiles.length; i++) {
                File docfile = docfiles[i];
                if (!docfile.isFile()) {
                    continue;
                }
                String thumbPath = getRecognizeDirPath(context) + File.separator +
                        getFileNameWithoutExtension(docfile.getName()) + ".jpg";
                ScannedFile scannedFile = new ScannedFile(thumbPath, docfile.getPath(),
                        new SimpleDateFormat("yy-MM-dd.HH:mm").format(new java.util.Date(docfile.lastModified())), 1);
                fileList.add(scannedFile);
            }
        }
    }


    /**
     * Writes the bitmap as a JPEG at quality 80, replacing any file at that path. A missing parent
     * directory raises FileNotFoundException, which is caught with the other IOExceptions and only
     * printed, so callers get no failure signal.
     */
    public static void saveBitmapAsJpeg(final String outjpegfullpath, Bitmap bitmap) {
        File outjpegfile = new File(outjpegfullpath);
        try {
            FileOutputStream out = new FileOutputStream(outjpegfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Shrinks the target size to the source aspect ratio when the target is smaller than the source
    public static Resolution computeFitSize(int width, int height, int target_width, int target_height) {
        // Ratios are width over height. Source 4000x3000 (about 1.333) into target 1000x1000 (1.0)
        // takes the else branch and gives 1000x750. A target at least as large as the source in
        // both dimensions is returned unchanged, even when its ratio differs.
        double src_ratio = (float)width /(float)height;
        double tgt_ratio = (float)target_width /(float)target_height;
        if ((target_width < width) || (target_height < height)) {
            if (tgt_ratio > src_ratio) {
                // ceil rounds up, so a fractional result is never smaller than the exact fit.
                target_width = (int) Math.ceil(target_height * src_ratio);
            } else {
                target_height = (int) Math.ceil(target_width / src_ratio);
            }
        }
        return new Resolution(target_width, target_height);
    }

    static int getHitType(int hitCode) {
        // The shift is arithmetic, so a negative hit code sign-extends. The mask brings the
        // type back into 0..255.
        return (hitCode >> 24) & 0xFF;
    }

    /**
     * Puts high in bits 12 to 23 and low in bits 0 to 11, each masked to 0..4095 first, so 4096
     * wraps to 0. For example, (5, 7) gives 5*4096+7 = 20487.
     */
    static int packTwelveBitPair(int high, int low) {
        return ((high & 0xFFF) << 12) | (low & 0xFFF);
    }

    /**
     * Reverses packTwelveBitPair for the high half: 20487 >> 12 is 5.
     */
    static int unpackHighTwelveBits(int high_and_low) {
        return (high_and_low >> 12) & 0xFFF;
    }

    /**
     * Keeps the low 24 bits (0..16777215), so the type byte, even one with its sign bit set, never
     * changes the index.
     */
    static int getHitIndex(int hitCode) {
        return hitCode & 0xFFFFFF;
    }

    /**
     * For example, type 3 and index 1000 give 0x030003E8, from which getHitType returns 3 and
     * getHitIndex returns 1000.
     */
    static int packHitCode(int type, int index) {
        // The type takes the top byte and the index the low 24 bits. Each input is masked first,
        // so stray high bits cannot overlap.
        return ((type & 0xFF) << 24) | (index & 0xFFFFFF);
    }

    /**
     * Reverses packTwelveBitPair for the low half: 20487 & 0xFFF is 7.
     */
    static int getLowTwelveBits(int high_and_low) {
        return high_and_low & 0xFFF;
    }

}
