/*
 * Runs the sign-in screen. WeChat authorization and phone login both wait until the agreement box
 * is checked, either directly or through the agreement dialog. A WeChat result arrives at
 * loginResultReceiver, which hands it to ThirdPartyLoginTask to call the native thirdlogin off the
 * main thread. Phone login and phone binding return through onActivityResult with request codes 15
 * and 102. Each successful path stores the token through OcreJniLib and saves user info, then uses
 * the requestsource extra to finish with RESULT_OK or open MemberActivity.
 */
package com.welravex.docscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is the login activity for user
 */
public class LoginActivity extends AppCompatActivity {
	private TextView errorHint;
	/**
	 * Created and registered in onCreate; checks whether WeChat is installed and sends the
	 * authorization request.
	 */
	private IWXAPI wxApi ;
	private CheckBox agreeBox ;
	public final static String TAG = "LoginActivity" ;
	
	//receive the wechat login result broadcast
	private BroadcastReceiver loginResultReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The response goes in as a one-element String array, which doInBackground casts back
			// and doLogin reads as strings[0].
			String response = intent.getStringExtra("reqloginresult") ;
			new ThirdPartyLoginTask(LoginActivity.this).execute(new String[]{response}) ;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		//enforce use of vector drawables
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true) ;
		//bind wechat api
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true) ;
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		errorHint = findViewById(R.id.tvloginerrhint) ;
		
		//bind wechat login button
		TextView textView = findViewById(R.id.tv_wechatlogin) ;
		textView.setOnClickListener(new WechatLoginClickListener());
		
		//bind iphone login box
		textView = findViewById(R.id.tv_iphonelogin) ;
		textView.setOnClickListener(new PhoneLoginClickListener());
		
		ImageButton closeButton = findViewById(R.id.fv_backspace) ;
		closeButton.setOnClickListener(new CloseClickListener());
								
		//register receiver to collect login result
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction("com.welravex.docscanner.loginfinishnotify") ;
		// Only senders holding the notify permission can deliver this broadcast; onDestroy
		// unregisters the receiver.
		this.registerReceiver(this.loginResultReceiver,intentFilter,"com.welravex.docscanner.permission.NOTIFY",null) ;
		
		//prepare agreement box
		agreeBox = findViewById(R.id.cbagreement) ;
		// The box starts unchecked on every creation, so a login goes through the agreement dialog
		// unless the user ticks the box first.
		agreeBox.setChecked(false) ;
		
		TextView agreementText = findViewById(R.id.tvagreementhint) ;
		agreementText.setOnClickListener(new AgreementToggleListener());
		
		//bind user protocal text 
		TextView protocolText = findViewById(R.id.tvuserprotocol) ;
		protocolText.setOnClickListener(new ProtocolLinkListener());
		
		//bind privacy protocol text
		protocolText = findViewById(R.id.tvprivite) ;
		protocolText.setOnClickListener(new PrivacyLinkListener());
	}

	


	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause(); 
	}
	

	interface AgreementCallback{
		void onAgreed();
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.loginResultReceiver) ;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Finishes without setResult, so the caller receives RESULT_CANCELED.
		this.finish() ;
	}
	
	//show agreement dialog, callback runs when user agrees
	protected void showAgreementDialog(final AgreementCallback callback){
		AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
		// Both buttons dismiss the dialog. Refusing unchecks the box; agreeing checks it and then
		// runs the callback, which may be null.
		final AlertDialog dialog = builder.create() ;
		
		View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dialog_agreementhint,null) ;
		dialog.setView(dialoglayout) ;
		
		//first deal protocol && private
		TextView textView = dialoglayout.findViewById(R.id.tvuserprotocol) ;
		textView.setOnClickListener(new ProtocolLinkListener());
		
		textView = dialoglayout.findViewById(R.id.tvprivate) ;
		textView.setOnClickListener(new PrivacyLinkListener());
		
		//not agree button
		textView = dialoglayout.findViewById(R.id.tvnoagree) ;
		textView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dialog.dismiss() ;
				agreeBox.setChecked(false) ;
			}
			
		});
		
		
		textView = dialoglayout.findViewById(R.id.tvagree) ;
		textView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dialog.dismiss() ;
				agreeBox.setChecked(true) ;
				if (callback != null)
					callback.onAgreed(); 
			}
			
		});
		
		try{
			// show throws BadTokenException when the activity's window is no longer valid; the
			// exception is logged and no dialog appears.
			dialog.show() ;
		}catch(WindowManager.BadTokenException e){
			TLogService.loge("docscanner", "LoginActivity", e);
		}
	}
	
	
	protected class AgreementToggleListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			if (agreeBox.isChecked()){
				agreeBox.setChecked(false);
			}else{
				agreeBox.setChecked(true) ;
			} 
		}
		
	}
	
	//click phone login listener
	private class PhoneLoginClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			//jump to phone authen activity first
			if (agreeBox.isChecked()){
				Intent intent = new Intent(LoginActivity.this,PhoneLoginActivity.class) ;
				LoginActivity.this.startActivityForResult(intent,15);				
			}else{
				showAgreementDialog(new AgreementCallback(){

					@Override
					public void onAgreed() {
						Intent intent = new Intent(LoginActivity.this,PhoneLoginActivity.class) ;
						LoginActivity.this.startActivityForResult(intent,15);
					}
					
				});
			} 
		}
	 }
	
	//do something about wechat login process
	private class WechatLoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// If WeChat is not installed, a long toast is shown and no request is sent.
			if (wxApi.isWXAppInstalled()) {
				if (agreeBox.isChecked()){
					SendAuth.Req req = new SendAuth.Req() ;
		 			req.scope = "snsapi_userinfo" ;
		 			req.state = "none" ;
		 		
		 			// sendReq does not return the login result; this class receives WeChat results
		 			// only through loginResultReceiver.
		 			wxApi.sendReq(req) ;	
				}else{
					showAgreementDialog(new AgreementCallback(){

						@Override
						public void onAgreed() {
							SendAuth.Req req = new SendAuth.Req() ;
				 			req.scope = "snsapi_userinfo" ;
				 			req.state = "none" ;
				 		
				 			wxApi.sendReq(req) ;	
						}
						
					});
				}
	 		
			} else {
				Toast.makeText(LoginActivity.this, "检测到您手机未安装微信, 请下载安装好微信再登陆", Toast.LENGTH_LONG).show() ;
				return ;
			}	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 15 (phone login) and 102 (phone binding, started from handleLoginResult) share one
		// handler. Any result other than RESULT_OK is ignored, and the screen stays open.
		if (requestCode == 102 || requestCode == 15){
			if (resultCode == Activity.RESULT_OK){
				String responseString = data.getStringExtra("reqestresponse") ;
				try{
					JSONObject obj = new JSONObject(responseString) ;
					// The token replaces stored login data if some exists; otherwise it is saved
					// as new.
					if (obj.has("token")){
						String tokenvalue = obj.getString("token") ;
						if (OcreJniLib.havelogindata()){
							OcreJniLib.updatelogindata(tokenvalue) ;
						}else{
							OcreJniLib.savelogindata(tokenvalue) ;	
						}
					}
					//save user information
					String userinfopreference = getString(R.string.preference_userinfo) ;
					SharedPreferences sharedPreferences = getSharedPreferences(userinfopreference,Context.MODE_PRIVATE) ;
					SharedPreferences.Editor editor = sharedPreferences.edit() ;
					DocScannerUtil.saveUserInfo(obj, editor) ;
					//ordercount, ocrcount
					if (obj.has("ordercount")){
						// getInt throws JSONException when ocrcount is missing; that skips the
						// navigation below and leaves the screen open.
						OcreJniLib.savemember(obj.getInt("ordercount"), obj.getInt("ocrcount")) ;	
					}
					
					// A missing extra counts as 15; values other than 15, 16 and 18 leave this
					// activity open.
					int requestsource = this.getIntent().getIntExtra("requestsource", 15) ;
					
					if (requestsource == 15){
						this.setResult(Activity.RESULT_OK) ;
						this.finish() ;
					}else if (requestsource == 18){
						//now we should judge whether reload member activity
						boolean reloadmember ;
						// The member screen is skipped only when ordercount exceeds ocrcount. For
						// example, 5 and 3 finish with RESULT_OK, while 3 and 3, or a missing
						// ordercount, open MemberActivity.
						if (obj.has("ordercount")){
							if (obj.getInt("ordercount") > obj.getInt("ocrcount")) {
								reloadmember = false;
							} else {
								reloadmember = true;
							}
						}else{
							reloadmember = true ;
						}
						
						if (reloadmember==true){
							Intent intent = new Intent(LoginActivity.this,MemberActivity.class) ;
							intent.putExtra("requestsource", requestsource) ;
							// requestsource doubles as the request code, so the return from
							// MemberActivity lands in the 18 or 16 branch below.
							startActivityForResult(intent,requestsource) ;
						}else{
							this.setResult(Activity.RESULT_OK) ;
							this.finish() ;
						}
						
					}else if (requestsource == 16){
						Intent intent = new Intent(LoginActivity.this,MemberActivity.class) ;
						intent.putExtra("requestsource", requestsource) ;
						startActivityForResult(intent,requestsource) ;
					}
				}catch(JSONException e){
					TLogService.loge("docscanner", "LoginActivity", e);
				}
			}
		}else if (requestCode == 18){
			this.setResult(Activity.RESULT_OK) ;
			this.finish() ;
		}else if (requestCode == 16){
			//returned from member activity
			this.setResult(Activity.RESULT_OK) ;
			this.finish() ;
		}	
	} 
	
	protected class PrivacyLinkListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(LoginActivity.this,UserprivateActivity.class) ;
			LoginActivity.this.startActivity(intent) ;
		}  
	}
	
	protected class ProtocolLinkListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(LoginActivity.this,UserprotocolActivity.class) ;
			LoginActivity.this.startActivity(intent) ;
		} 
	}
	
	protected class CloseClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			LoginActivity.this.finish() ;
		} 
	}
	
	/**
	 * doInBackground runs the native login on a worker thread, and onPostExecute handles the JSON
	 * reply on the main thread; a spinner shows in between.
	 */
	protected class ThirdPartyLoginTask extends AsyncTask {

		private ProgressDialog progressDialog ;
		private Context context ;
		
		public ThirdPartyLoginTask(Context context) {
			this.context = context ;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context) ;
			progressDialog.setMessage("正在登录中，请稍候") ;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
			
			try {
				// If the spinner cannot be shown, the error is logged and the login still runs.
				progressDialog.show() ;
			}catch(WindowManager.BadTokenException e){
				TLogService.loge("docscanner", "LoginActivity", e);
			}
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast works because execute received a String[], which becomes params itself.
			return doLogin((String[])params) ;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleLoginResult((String)result) ;
		}
		
		protected String doLogin(String...strings){
			//call jni interface
			return OcreJniLib.thirdlogin(strings[0],LoginActivity.this) ;
		}
		
		protected void handleLoginResult(String result){
			// Dismissing first closes the spinner on every path, including a reply that fails to
			// parse.
			progressDialog.dismiss() ;
			try{
				JSONObject obj = new JSONObject(result) ;
				// A reply without code throws JSONException, which is logged and leaves the screen
				// as it is.
				String code = obj.getString("code") ;
				//begin to judge response
				int requestsource = LoginActivity.this.getIntent().getIntExtra("requestsource", 15) ;
				if (TextUtils.equals(code, "ok_wechatlogin")){
					if (obj.has("token")){
						String tokenvalue = obj.getString("token") ;
						//report user account to analytics
						if (obj.has("phone")){
							String phonevalue = obj.getString("phone") ;
							// Reports the phone number and the first 31 characters of the token as
							// the analytics account.
							MANServiceProvider.getService().getMANAnalytics().updateUserAccount(phonevalue, tokenvalue.substring(0,31)); 
						}
						
						if (OcreJniLib.havelogindata()){
							OcreJniLib.updatelogindata(tokenvalue) ;
						}else{
							OcreJniLib.savelogindata(tokenvalue) ;	
						}
					} 
					///save user info
					String userinfopreference = getString(R.string.preference_userinfo) ;
					SharedPreferences sharedPreferences = getSharedPreferences(userinfopreference,Context.MODE_PRIVATE) ;
					SharedPreferences.Editor editor = sharedPreferences.edit() ;
					DocScannerUtil.saveUserInfo(obj, editor) ;
					//ordercount
					if (obj.has("ordercount")){
						OcreJniLib.savemember(obj.getInt("ordercount"), obj.getInt("ocrcount")) ;	
					}
					
					// Same requestsource branching as onActivityResult, but the results carry an
					// empty Intent.
					if (requestsource == 15){
						Intent intent = new Intent() ;
						LoginActivity.this.setResult(Activity.RESULT_OK,intent) ;
						LoginActivity.this.finish() ;
					}else if (requestsource == 18){
						//now we should judge whether reload member activity
						boolean reloadmember ;
						if (obj.has("ordercount")){
							if (obj.getInt("ordercount") > obj.getInt("ocrcount")) {
								reloadmember = false;
							} else {
								reloadmember = true;
							}
						}else{
							reloadmember = true ;
						}
						
						if (reloadmember==true){
							Intent intent = new Intent(LoginActivity.this,MemberActivity.class) ;
							intent.putExtra("requestsource", requestsource) ;
							LoginActivity.this.startActivityForResult(intent,requestsource) ;
						}else{
							Intent intent = new Intent() ;
							LoginActivity.this.setResult(Activity.RESULT_OK,intent) ;
							LoginActivity.this.finish() ;
						}
						
					} else if(requestsource==16){
						//we jump to member activity
						Intent intent = new Intent(LoginActivity.this,MemberActivity.class) ;
						intent.putExtra("requestsource", requestsource) ;
						LoginActivity.this.startActivityForResult(intent,requestsource) ;
					}
				}else if(TextUtils.equals(code, "ok_tobandphone")){
					if (obj.has("token")){					
						//then we should jump to bind phone activity
						String tokenvalue = obj.getString("token") ;
						// Binding uses request code 102, so the bind screen's response is handled
						// in onActivityResult like a phone login.
						Intent intent = new Intent(LoginActivity.this,PhoneBindActivity.class) ;
						intent.putExtra("wechattoken", tokenvalue) ;
						intent.putExtra("requestsource", requestsource) ;
						LoginActivity.this.startActivityForResult(intent,102) ;
					}
				}else{
					//login error
					Toast.makeText(LoginActivity.this, "微信授权登录失败", Toast.LENGTH_SHORT).show() ;
				} 
			}catch(JSONException e){
				TLogService.loge("docscanner", "LoginActivity", e);
			}
		}
		
	}

}
