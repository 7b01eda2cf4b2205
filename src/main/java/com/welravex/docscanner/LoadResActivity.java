/*
 * Runs MultiDex.install on a background thread, then stores the SHA1 digest that the APK manifest
 * lists for classes2.dex under the KEY_DEX2_SHA1 key and ends the whole process. The preferences
 * file is named after the app's version name, so the saved digest belongs to the installed
 * version.
 */
package com.welravex.docscanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

//this activity only shows a loading layout while the secondary dex is installed
public class LoadResActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState) ;
		
		setContentView(R.layout.layout_load);
		
		new DexLoadTask().execute();
	}
	
	
	class DexLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			long start = System.currentTimeMillis() ;
			
			try {
				// A failed install is only logged, so onPostExecute still records the digest and
				// exits.
				MultiDex.install(LoadResActivity.this.getApplication()) ;
			} catch (Exception e) {
				TLogService.loge("docscanner", "LoadResActivity", e);
			}
			
			long spendtime = System.currentTimeMillis() - start ;
			Log.i("LoadResActivity","LoadDexTask:" + spendtime) ;
			
			return null ;
		}

		// 从apk包中获取classes2.dex的sha1签名值
		private String readDexSha1(Context context) {
			final String dex = "classes2.dex";
			final String SHA1 = "SHA1-Digest";
			String sha1 = null;
			String apkPath = context.getApplicationInfo().sourceDir;
			// Try-with-resources closes the APK. A missing manifest or dex entry throws inside the
			// block; the exception is logged and the method returns null.
			try (JarFile jarFile = new JarFile(apkPath)) {

				Manifest man = jarFile.getManifest();
				Map<String, Attributes> attrs = man.getEntries();

				Attributes attr = attrs.get(dex);
				sha1 = attr.getValue(SHA1); //get dex sha1
			} catch (Exception e) {
				TLogService.loge("docscanner", "LoadResActivity", e);
			}
			return sha1;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Application app = LoadResActivity.this.getApplication() ;
			try{
				SharedPreferences preferences = app.getSharedPreferences(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, Context.MODE_MULTI_PROCESS);
				// commit writes synchronously, so the value reaches storage before System.exit
				// below ends the process.
				preferences.edit().putString(SophixStubApplication.KEY_DEX2_SHA1, readDexSha1(app)).commit();
			}catch(Exception e){
				TLogService.loge("docscanner", "LoadResActivity", e);
			}
			//close this activity
			LoadResActivity.this.finish() ;
			System.exit(0);
		}
		
	}

}
