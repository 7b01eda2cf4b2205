/*
 * Imports one image on a background thread. A spinner dialog shows first, then the file at the
 * item's path is read into a native buffer and registered as a new holder, and the registry handle
 * is passed to ImageCropActivity. A negative result means the read failed, and a centered toast is
 * shown instead. The caller must call execute, and the optional callback fires only after the crop
 * screen has been started.
 */
package com.welravex.docscanner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.ha.adapter.service.tlog.TLogService;

import java.nio.ByteBuffer;

public class ImportPicOcrTask extends AsyncTask<Void,Integer,Integer> {
	private ImportCallback callback;
	private Context context;
	private ImageItem source;
	private ProgressDialog progressDialog;
	/**
	 * Passed through unchanged as the requestsource extra.
	 */
	private int requestSource;
	public static interface ImportCallback{
		public void onImported();
	}
	public ImportPicOcrTask(Context context,int requestSource,ImageItem source,ImportCallback listener)
	{
		this.context=context;
		this.source=source;
		this.callback=listener;
		this.requestSource=requestSource;
	}
	 @Override
	 protected void onPreExecute() {
		 super.onPreExecute();
		 progressDialog=new ProgressDialog(context);
		 progressDialog.setTitle("正在导入，请稍候...");
		 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 // When the context's window is gone, show throws BadTokenException; it is logged and the
		 // import goes on without a visible dialog.
		 try{
			 progressDialog.show();
		}
		catch (WindowManager.BadTokenException e) {
			TLogService.loge("docscanner","ImportPicOcrfileTask",e);
		}
	}
	@Override
	protected Integer doInBackground(Void... param) {
		// The holder is tagged with the path and gets the buffer under id 1. Registering returns a
		// list index, which is never negative, so -1 stands only for a failed read.
		NativeBitmapHolder holder=new NativeBitmapHolder(source.getPath());
		ByteBuffer buffer=OcreJniLib.readBitmap(source.getPath());
		if(buffer==null)
			return -1;
		holder.put(1, buffer);
		return NativeBitmapRegistry.getInstance().register(holder);		
	}
	@Override
	protected void onPostExecute(Integer result) {
		this.onImportResult(result);
	}
	/**
	 * Reached from onPostExecute on the main thread; the dialog is dismissed before either outcome
	 * is shown.
	 */
	protected void onImportResult(Integer result)
	{
		progressDialog.dismiss();
		if(result<0)
		{
			// Checked for null before the gravity and text size are changed.
			Toast toast=Toast.makeText(context, "图片读取出错，导入失败", Toast.LENGTH_SHORT);
			if(toast!=null)
			{
				toast.setGravity(Gravity.CENTER, 0, 0);
				// The default toast view, where there is one, is a LinearLayout with the text as its
				// first child; a text toast on API 30 and later has none.
				LinearLayout layout=(LinearLayout)toast.getView();
				if(layout!=null)
				{
					TextView tv=(TextView)layout.getChildAt(0);
					tv.setTextSize(16);
				}
				toast.show();
			}
			return;
		}
		// Only the registry handle travels in the intent; the image data stays in the registry.
		Intent intent=new Intent(context,ImageCropActivity.class);
		intent.putExtra("picindex", result);
		intent.putExtra("requestsource",requestSource);
		context.startActivity(intent);
		if(callback!=null)
			callback.onImported();
	}

}
