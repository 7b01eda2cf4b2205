/*
 * Shows a dialog urging the user to take up membership. Its text and button label depend on
 * OcreJniLib.havelogindata(). The button opens MemberActivity with request code 17 or
 * LoginActivity with 18 for a result on the given activity, and cancel only dismisses. A
 * BadTokenException from show() is logged through TLogService and swallowed, so the dialog simply
 * does not appear.
 */
package com.welravex.docscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.ha.adapter.service.tlog.TLogService;

public class MemberDialogHelper {
    public static void showMemberDialog(final Activity activity, String logTag) {
        // logTag is only used as the log tag when the dialog cannot be shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // A null parent is used because the dialog supplies the window.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_openmember, null);
        dialog.setView(view);
        TextView tvcontent = view.findViewById(R.id.tvcontent);
        final Button bnopenmember = view.findViewById(R.id.bnopenmember);
        if(OcreJniLib.havelogindata()){
            tvcontent.setText("您已使用完识别次数，请您续费会员，重新购买识别次数");
            bnopenmember.setText("续费会员");
        }else{
            tvcontent.setText("此功能使用了第三方服务，您每次识别我们都要付出成本，所以非会员用户每天最多5次识别，您可以开通会员购买识别次数");
            bnopenmember.setText("登陆并开通会员");
        }


        bnopenmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Login state is checked again at tap time, so the destination follows the current
                // state rather than the one used for the text. Each code is sent both as the extra
                // and as the request code.
                if (OcreJniLib.havelogindata()) {
                    Intent intent = new Intent(activity, MemberActivity.class);
                    intent.putExtra("requestsource", 17);
                    activity.startActivityForResult(intent, 17);

                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("requestsource", 18);
                    activity.startActivityForResult(intent, 18);
                }
            }
        });
        Button bncancel = view.findViewById(R.id.bncancel);
        bncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // show() throws BadTokenException when the activity's window is no longer valid; catching
        // it prevents a crash.
        try{
            dialog.show();
        }catch (WindowManager.BadTokenException e){
            TLogService.loge("docscanner", logTag, e);
        }
    }
}
