/*
 * Shows the signed-in user's details in a one-column list and lets the user log out or leave the
 * screen. Tapping logout starts a LogoutTask, which shows a spinner, calls OcreJniLib.logout on a
 * worker thread, and then parses the JSON reply on the main thread. Only the code
 * "ok_reqlogout_success" clears the login data, the analytics account and the stored user
 * preferences. In that case the screen finishes with RESULT_OK and an "accountoperate" extra of
 * "logout" for the caller; any other code shows a toast and leaves the screen open.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        TextView tvlogout=findViewById(R.id.tv_logout);
        tvlogout.setOnClickListener(new LogoutClickListener());

        ImageButton backButton=findViewById(R.id.fv_backspace);
        backButton.setOnClickListener(new BackClickListener());

        RecyclerView userinfoView=findViewById(R.id.rv_userinfo);
        // A span count of 1 makes the grid behave as a plain vertical list.
        GridLayoutManager layout = new GridLayoutManager(getApplicationContext(), 1);
        userinfoView.setLayoutManager(layout);

        AccountAdapter adapter = new AccountAdapter(this);
        userinfoView.setAdapter(adapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Finishing without setResult leaves Android's default RESULT_CANCELED, so the caller does
        // not see a logout.
        finish();
    }

    protected class BackClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    }

    protected class LogoutClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // A new task is built on every tap because an AsyncTask instance can be executed only
            // once.
            LogoutTask logoutTask = new LogoutTask(AccountActivity.this);
            logoutTask.execute();
        }
    }

    /**
     * The String result is the raw JSON reply from the logout call, and it is handed from the
     * worker thread to onPostExecute.
     */
    protected class LogoutTask extends AsyncTask<Void,Integer,String>
    {
        private ProgressDialog progressDialog;
        private Context context;

        public LogoutTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在退出登录，请稍候");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // show() throws BadTokenException if the activity's window is already gone; the error
            // is logged and the logout still runs without a dialog.
            try
            {
                progressDialog.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                TLogService.loge("docscanner", "AccountActivity", e);
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return logout(params);
        }

        @Override
        protected void onPostExecute(String resultInfo)
        {
            onLogoutResult(resultInfo);
        }

        /**
         * Runs on the background thread; context is the activity passed into the constructor.
         */
        protected String logout(Void... params)
        {
            return OcreJniLib.logout(context);
        }

        protected void onLogoutResult(String resultInfo)
        {
            // Dismissed first, so the spinner goes away whatever the reply turns out to be.
            progressDialog.dismiss();
            try
            {
                JSONObject jsonObject = new JSONObject(resultInfo);
                // A malformed reply or one without a "code" key throws JSONException, which is
                // only logged: no toast is shown and the screen stays open.
                String code = jsonObject.getString("code");
                if (TextUtils.equals(code, "ok_reqlogout_success"))
                {
                    // Empty nick and id reset the analytics user so later events are not tied to
                    // the old account.
                    MANServiceProvider.getService().getMANAnalytics().updateUserAccount("", "");

                    OcreJniLib.clearlogindata();

                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_userinfo), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // clear() removes every key in the user-info preferences file, and apply()
                    // writes the change asynchronously.
                    editor.clear();
                    editor.apply();

                    Intent data=new Intent();
                    data.putExtra("accountoperate", "logout");
                    // The result must be set before finish() for the caller to receive it.
                    setResult(RESULT_OK, data);

                    AccountActivity.this.finish();
                }
                else
                {
                    Toast.makeText(context,"退出登录失败，稍后重试",Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e)
            {
                TLogService.loge("docscanner", "AccountActivity", e);
            }
        }
    }
}
