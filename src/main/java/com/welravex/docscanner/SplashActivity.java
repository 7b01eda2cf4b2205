/*
 * Serves as the launch screen that gates entry to CameraActivity behind privacy consent and
 * runtime permissions. onCreate starts the market update check, then either shows the privacy
 * dialog or, once consent is stored, asks for storage permissions under request code 100. When
 * storage is granted it starts the X5 web core, loads the native OCR library and runs auto-login
 * on a background thread, then asks for the camera under request code 101. Once the camera is
 * granted it opens CameraActivity and finishes itself, while a denial shows a rationale dialog or
 * a toast and keeps the user on this screen.
 */
package com.welravex.docscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.motu.tbrest.utils.MD5Utils;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before CameraActivity opens when camera permission was already
     * granted.
     */
    private static int splashDelay=100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Update checks run only on Wi-Fi and pop up on their own; both flags are set before
        // update is called.
        com.xiaomi.market.sdk.XiaomiUpdateAgent.setCheckUpdateOnlyWifi(true); com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateAutoPopup(true);
        com.xiaomi.market.sdk.XiaomiUpdateAgent.update(this);
        SharedPreferences sp=getSharedPreferences(getString(R.string.preference_useragreeprivacy), Context.MODE_PRIVATE);
        // A missing key reads as 0, so anyone who has not tapped agree, including someone who
        // tapped disagree, sees the dialog on each launch.
        if(sp.getInt("useragree",0)==0){
            showPrivacyDialog();
        }else{
            requestStoragePermissions();
        }
    }

    private void requestStoragePermissions(){
        int readPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If either permission is missing, both storage permissions plus READ_PHONE_STATE are
        // requested under code 100, but the result handler checks only the first entry,
        // READ_EXTERNAL_STORAGE.
        if (readPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED) {
            //请求授予我们的权限
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
            //请求权限提示
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    100
            );
        } else {
            // With both permissions already granted, initialization and the camera step run
            // directly and no permission callback arrives.
            initEnvironment();
            requestCameraThenEnter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // An empty grantResults, which Android delivers when the request is interrupted, is
        // ignored and leaves the screen as it is.
        if(grantResults.length>0){
            if(requestCode==100) {  //存储授权
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意
                    // Initialization comes before the camera request, so a code 101 result can
                    // only follow a successful storage grant.
                    initEnvironment();
                    requestCameraThenEnter();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {//拒绝,去提示用户为什么要授权
                    // The rationale dialog is shown only when Android still allows asking. After
                    // "don't ask again" a denial shows the message that the dialog's cancel shows.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        //如果返回false--用户选择了禁止不再询问
                        CameraActivity.PermissionRationaleDialog dialogFragment = CameraActivity.PermissionRationaleDialog.newInstance(
                                R.string.readwrite_permission_confirmation, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode,
                                R.string.readwrite_permission_not_granted);
                        dialogFragment.show(getSupportFragmentManager(), "rwdialog");
                    } else {
                        Toast.makeText(this, R.string.readwrite_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(requestCode==101){
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意
                    // Opened without splashDelay, and the splash finishes so back navigation skips
                    // it.
                    openCameraActivity();
                    finish();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {//拒绝,去提示用户为什么要授权
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        //如果返回false--用户选择了禁止不再询问
                        CameraActivity.PermissionRationaleDialog dialogFragment = CameraActivity.PermissionRationaleDialog.newInstance(
                                R.string.camera_permission_confirmation, new String[]{Manifest.permission.CAMERA}, requestCode,
                                R.string.camera_permission_not_granted);
                        dialogFragment.show(getSupportFragmentManager(), "cameradialog");
                    } else {
                        Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void initEnvironment(){
        try {
            // X5 start-up reports back through the two callbacks; an exception here is logged and
            // does not stop the OCR library load or auto-login below.
            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                    Log.i("SplashActivity", "onCoreInitFinished");
                    //允许使用TES自带的加载器
                    HashMap<String, Object> map = new HashMap<>();
                    // These settings are applied only after the core init callback, switching on
                    // the speedy class loader and the dex loader service.
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    QbSdk.initTbsSettings(map);
                }

                @Override
                public void onViewInitFinished(boolean x5Loaded) {
                    // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                    Log.i("SplashActivity", "onViewInitFinished："+x5Loaded);
                }
            });
        }catch (Exception e){
            TLogService.loge("docscanner","SplashActivity",e);
        }
        //ocre初始化
        OcreJniLib.loadOcreLib(this);
        //自动登录
        autoLogin();
    }

    private void autoLogin(){
        // Runs on a plain background thread; the result handling touches OcreJniLib and shared
        // preferences but no views.
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                String result= OcreJniLib.autologin(SplashActivity.this);
                try{
                    // A reply that is not a JSON object with a string code throws JSONException,
                    // which is logged and skips everything after it, including servertime.
                    JSONObject robj=new JSONObject(result);
                    String serr=robj.getString("code");
                    Log.d("SplashActivity", "autologin:"+serr);
                    // err_nocache skips all login handling but still reaches the servertime step.
                    if(!TextUtils.equals(serr,"err_nocache")){
                        if(TextUtils.equals(serr,"ok_autologin_success")){
                            //登录成功
                            if(robj.has("token")){
                                String token=robj.getString("token");
                                // The token updates existing login data or creates new data,
                                // depending on havelogindata.
                                if(OcreJniLib.havelogindata())
                                    OcreJniLib.updatelogindata(token);
                                else
                                    OcreJniLib.savelogindata(token);
                            }
                            if(robj.has("ordercount")){
                                // ocrcount is read only when ordercount exists; if ocrcount is
                                // missing, getInt throws and servertime is not saved.
                                OcreJniLib.savemember(robj.getInt("ordercount"),robj.getInt("ocrcount"));
                            }
                        }else if(TextUtils.equals(serr,"err_autologin_tokenexpired") || TextUtils.equals(serr,"err_autologin_tokennotcorrect")){
                            // An expired or wrong token clears both the native login data and the
                            // whole user info preferences file.
                            OcreJniLib.clearlogindata();
                            SharedPreferences spuserInfo=getSharedPreferences(getString(R.string.preference_userinfo), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=spuserInfo.edit();
                            editor.clear();
                            editor.apply();
                        }else{
                            TLogService.loge("docscanner","SplashActivity","autologin:"+serr);
                        }
                    }
                    // servertime is stored for every code, err_nocache included, as long as
                    // parsing got this far.
                    if(robj.has("servertime")){
                        OcreJniLib.saveservertime(robj.getInt("servertime"));
                    }
                }catch (JSONException je){
                    TLogService.loge("docscanner","SplashActivity",je);
                }
            }
        };
        new Thread(networkTask).start();
    }

    private void requestCameraThenEnter(){
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            //请求授予我们的权限
            String[] PERMISSIONS_CAMERA = {
                    Manifest.permission.CAMERA
            };
            //请求权限提示
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_CAMERA,
                    101
            );
        } else {
            // The Handler is bound to the calling thread's looper, which here is the main thread,
            // since every caller runs from onCreate, the agree click or the permission callback.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // 延迟执行的代码
                    openCameraActivity();
                    finish();
                }
            }, splashDelay);

        }
    }

    public static String getSignature(Context context) {
        try {
            Signature signature = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
           // MD5 hex of only the first signing certificate; returns null when the package is not
           // found.
           return MD5Utils.getMd5Hex(signature.toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void openCameraActivity(){
        startActivity(new Intent(this, CameraActivity.class));
    }

    protected void showPrivacyDialog(){
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog is created up front so both click handlers can dismiss the same instance.
        final AlertDialog dialogPrivacy = dialog.create();

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privatehint,null);
        dialogPrivacy.setView(view);
        TextView tvprivacyhint = view.findViewById(R.id.tvprivacyhint);
        // 让提示文字中的链接可点击
        tvprivacyhint.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tvnoagree=view.findViewById(R.id.tvnoagree);
        tvnoagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing stores nothing and closes the splash, so the dialog shows again on
                // the next launch.
                dialogPrivacy.dismiss();
                finish();
            }
        });
        TextView tvagree=view.findViewById(R.id.tvagree);
        tvagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPrivacy.dismiss();
                // Consent is saved before the permission request, so later launches skip the
                // dialog even if the permissions are then denied.
                SharedPreferences sp=getSharedPreferences(getString(R.string.preference_useragreeprivacy),Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sp.edit();
                editor.putInt("useragree",1);
                editor.apply();
                requestStoragePermissions();
            }
        });
        try{
            // show can throw BadTokenException when the activity's window is no longer valid, for
            // example after the activity has finished; the error is only logged.
            dialogPrivacy.show();
        }catch (WindowManager.BadTokenException e){
            TLogService.loge("docscanner","SplashActivity",e);
        }
    }
}
