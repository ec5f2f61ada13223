/*
 * Holds one shared instance whose context is swapped to the latest caller on each getInstance.
 * Each show call replaces mDialog with a new ProgressDialog. dismissDialog closes only that latest
 * dialog, and only while it is showing. onDestroy just drops the reference.
 */
package com.vallezo.tcsmedics.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressManager {

	private static ProgressManager mInstance;
	private Context mContext;
	private ProgressDialog mDialog;

	public ProgressManager(Context context){
		mContext = context;
	}

	public static ProgressManager getInstance(Context context){
		if(mInstance == null)
			mInstance = new ProgressManager(context);
		mInstance.setContext(context);
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void showWaitDialog()
	{
		mDialog = ProgressDialog.show(mContext, "Veuillez patienter", "Chargement en cours...");
	}

	public void showDialog(String title, String desc)
	{
		mDialog = ProgressDialog.show(mContext, title, desc);
	}

	public void dismissDialog()
	{
		if(mDialog!=null && mDialog.isShowing())
			mDialog.dismiss();
	}
	
	public void onDestroy(){
		mDialog = null;
	}
	
	

}
