/*
 * Shows a user's account fields as a list filled from the user-info shared preferences and held in
 * two parallel lists, labels and values, where each index is also the adapter position. Position 0
 * is bound as a header row with an image loaded from the stored URL, and every other row shows a
 * label and its value. Binding attaches click listeners to the rows whose labels are paired with
 * the birthday, nickname and sex keys. Each listener opens a dialog, and on confirm it updates the
 * in-memory value, the row's value text and the matching preference key together, so all three
 * stay in step without a rebind.
 */
package com.welravex.docscanner;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context context;
    /**
     * These are parallel lists: labels.get(i) and values.get(i) describe the same row, so both
     * must grow and change together. getItemCount counts labels alone.
     */
    private ArrayList<String> labels = new ArrayList<>(), values = new ArrayList<>();

    public AccountAdapter(Context context){
        this.context = context;

        // Extract user information from shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_userinfo), Context.MODE_PRIVATE);

        // The order of these adds fixes each row's position. The avatar URL must stay first
        // because binding reads values.get(0) as an image URL for the header row. A missing key
        // becomes an empty string.
        labels.add("头像");
        values.add(sharedPref.getString("headimgurl", ""));
        labels.add("昵称");
        values.add(sharedPref.getString("nickname", ""));
        labels.add("性别");
        values.add(sharedPref.getString("sex", ""));
        String phone = sharedPref.getString("phone", "");
        labels.add("手机");
        // Phone and birthday show a placeholder when empty, while the avatar, nickname and sex
        // entries keep the empty string. The birthday click handler matches this exact placeholder
        // text and swaps in a default date for it.
        if(phone.isEmpty()){
            values.add("未添加");
        }else{
            values.add(phone);
        }
        String birthday = sharedPref.getString("birthday", "");
        labels.add("生日");
        if(birthday.isEmpty()){
            values.add("未添加");
        }else{
            values.add(birthday);
        }
    }
    /**
     * Views for the header row at position 0: a text view and the image view that receives the
     * avatar.
     */
    public static class HeadHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        ImageView headImage;
        public HeadHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_headname);
            headImage = itemView.findViewById(R.id.imgv_headimg);
        }
    }

    /**
     * Views for every other row: the label text and its value text.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder{
        TextView nameText, valueText;
        public ItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.accoutitem_name);
            valueText = itemView.findViewById(R.id.accountitem_value);
        }
    }

    @Override
    public int getItemCount(){
        return labels.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    // 获取 ItemView 的类型
    @Override
    public int getItemViewType(int position){
        // Only position 0 is type 0 (header), and all others are type 1. onCreateViewHolder and
        // onBindViewHolder both depend on this split.
        if(position == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Stays null only for a view type other than 0 or 1, which getItemViewType does not
        // return.
        RecyclerView.ViewHolder holder = null;

        //判断是普通布局还是带头部的布局
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_item, parent, false);
            holder = new ItemHolder(view);
        }else if(viewType == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_headimg, parent, false);
            holder = new HeadHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        int item_view_type = getItemViewType(position);

        if(item_view_type == 0){
            String headUrl = values.get(0);
            HeadHolder hdholder = (HeadHolder)holder;
            // The header shows the first label's text, not the nickname value.
            hdholder.nameView.setText(labels.get(0));
            // An empty stored URL falls back to the bundled default avatar. Otherwise Picasso
            // loads the URL asynchronously and decodes it as RGB_565, which uses two bytes per
            // pixel instead of four.
            if(headUrl.isEmpty()){
                hdholder.headImage.setImageResource(R.drawable.ic_userheaddef);
            }else{
                Picasso.with(hdholder.headImage.getContext()).load(headUrl).config(Bitmap.Config.RGB_565).into(hdholder.headImage);
            }

        }else if(item_view_type == 1){
            ItemHolder itemHolder = (ItemHolder)holder;
            itemHolder.nameText.setText(labels.get(position));
            itemHolder.valueText.setText(values.get(position));
        }

        // Set callback functions
        if(labels.get(position).equals("生日")){
            ItemHolder itemHolder = (ItemHolder)holder;
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Date picker dialog
                    String dateValue = values.get(position);
                    // Parsing expects a zero-padded yyyy-MM-dd string. For example, "1990-01-01"
                    // gives year 1990 from chars 0-4, month 1 from chars 5-7 and day 1 from chars
                    // 8-10.
                    if(dateValue.equals("未添加"))dateValue = "1990-01-01";
                    int year = Integer.parseInt(dateValue.substring(0, 4)), month = Integer.parseInt(dateValue.substring(5, 7)), day = Integer.parseInt(dateValue.substring(8, 10));
                    DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(),
                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // DatePicker months are zero-based, hence month - 1 when opening and
                            // month + 1 here. Picking 5 March 2001 arrives as (2001, 2, 5) and
                            // becomes "2001-03-05", the same format parsed above.
                            String newDate = String.format("%04d", year) + '-' + String.format("%02d", month + 1) + '-' + String.format("%02d", dayOfMonth);
                            // The list value, the visible text and the preference are all updated,
                            // so a later click or rebind sees the new date.
                            values.set(position, newDate);
                            ((ItemHolder)holder).valueText.setText(newDate);

                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    context.getString(R.string.preference_userinfo), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("birthday", newDate);
                            // apply writes to disk in the background and does not report failure.
                            editor.apply();
                        }
                    }, year, month - 1, day);

                    // show throws BadTokenException when the window the dialog would attach to is
                    // no longer valid. The exception is logged, so the tap does nothing instead of
                    // crashing.
                    try {
                        datePickerDialog.show();
                    }catch (WindowManager.BadTokenException e){
                        TLogService.loge("docscanner","AccountAdapter",e);
                    }
                }
            });
        }else if(labels.get(position).equals("昵称")){
            ItemHolder itemHolder = (ItemHolder)holder;
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open an edit dialog to get input
                    final EditText input = new EditText(context);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("修改昵称");
                    alertDialog.setView(input);
                    alertDialog.setPositiveButton(R.string.dialog_positivebutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            // Any text, including an empty string, is accepted and saved as the
                            // nickname.
                            dialog.dismiss();
                            String newValue = input.getText().toString();
                            values.set(position, newValue);
                            ((ItemHolder)holder).valueText.setText(newValue);

                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    context.getString(R.string.preference_userinfo), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("nickname", newValue);
                            editor.apply();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.dialog_negativebutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = alertDialog.create();
                    // Button colours are set in onShow because AlertDialog.getButton returns the
                    // buttons only once the dialog has been shown.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener(){
                        @Override
                        public void onShow(DialogInterface dialogInterface){
                            Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            btn.setTextColor(context.getResources().getColor(R.color.colorAccent));
                            btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            btn.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        }
                    });
                    // Requests the soft keyboard together with the dialog so the user can type at
                    // once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    try {
                        dialog.show();
                    }catch (WindowManager.BadTokenException e){
                        TLogService.loge("docscanner","AccountAdapter",e);
                    }
                    // The field is filled after show, so it opens holding the current nickname,
                    // and focus puts the cursor in it.
                    input.requestFocus();
                    input.setText(values.get(position));

                }
            });
        }else if(labels.get(position).equals("性别")){
            ItemHolder itemHolder = (ItemHolder)holder;
            final String[] sexChoices = new String[]{"男", "女", "保密"};
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = values.get(position);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("性别选择");
                    // Falls back to index 0 when the stored value matches none of the choices, for
                    // example an empty string from a missing sex key.
                    int select = 0;
                    for(int i = 0; i < sexChoices.length; i++){
                        if(value.equals(sexChoices[i])){
                            select = i;
                            break;
                        }
                    }
                    // The null listener means a tap only moves the check mark. Nothing is saved
                    // until the positive button is pressed.
                    alertDialog.setSingleChoiceItems(sexChoices, select, null);
                    alertDialog.setPositiveButton(R.string.alertdlg_positivebutton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The list view's checked position is read on confirm; it starts at
                            // the preselected index, so it indexes into sexChoices.
                            int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            // The chosen string itself is stored in values and under the sex key,
                            // so the loop above can find it again on the next click.
                            String selectedVal = sexChoices[pos];
                            values.set(position, selectedVal);
                            ((ItemHolder)holder).valueText.setText(selectedVal);

                            SharedPreferences sharedPref = context.getSharedPreferences(
                                    context.getString(R.string.preference_userinfo), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("sex", selectedVal);
                            editor.apply();
                        }
                    });
                    // This dialog has only a positive button, so only that button is recoloured.
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        }
                    });
                    try {
                        dialog.show();
                    }catch (WindowManager.BadTokenException e){
                        TLogService.loge("docscanner","AccountAdapter",e);
                    }

                }
            });
        }
    }
}
