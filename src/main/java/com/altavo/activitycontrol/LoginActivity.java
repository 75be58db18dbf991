/*
 * Wraps a focusable popup window, built from the activity_login layout, that asks for a login
 * code. The constructor inflates the view, schedules a soft keyboard toggle one second later and
 * applies the default font. Callers then set the message, the buttons and optionally the size,
 * call show, read the code with getKey, and close the popup with dismiss. Every resource is found
 * by name at run time.
 */
package com.altavo.activitycontrol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import nss.model.AppSetting;

public class LoginActivity {

	private Context mContext;
	private View mParent;
	private LinearLayout mRootLayout;
	private PopupWindow mPopupWindow;
	private ViewGroup.LayoutParams mLayoutParams;
	private EditText etLoginCode;
	/**
	 * When true, show posts the popup to the root view's queue instead of showing it at once.
	 */
	private boolean bRunOnCreate;
	
	public LoginActivity(Context context,View parent) 
	{
		mContext = context;
		mParent = parent;
		
		LayoutInflater mInflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootLayout = (LinearLayout) mInflater.inflate(getResId("activity_login", "layout",mContext.getPackageName()), null);
		
		mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		etLoginCode = (EditText) mRootLayout.findViewById(getResId("etLoginCode","id",mContext.getPackageName()));
		
		
		// Toggle the soft keyboard once the popup has had time to appear
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager imm =(InputMethodManager)mParent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's current state, so it opens the keyboard
				// only if it is closed at that moment.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 1000);
		
		
		try 
		{ 
			// Any failure here, including a missing font file, is swallowed and the views keep the
			// layout's fonts.
			AppSetting OsdSetting = AppSetting.GetDefaultSetting();
			String strTypeFace = OsdSetting.DefaultFontFile();
			if( strTypeFace == null )
				throw new RuntimeException("no font file");
			Typeface typF = Typeface.createFromAsset( context.getAssets(), strTypeFace );
			if( typF == null )
				throw new RuntimeException("no type face");
			overrideFonts( context, mRootLayout ,strTypeFace );
		}
		catch( Exception e )
		{
			
		}
	}
	
	/**
	 * Walks the view tree depth first and gives every TextView, including Buttons and EditTexts, a
	 * typeface loaded from the asset path. A failure on one view is caught in that view's own
	 * call, so its siblings are still processed.
	 */
	private void overrideFonts(Context context, View v, String typeFace ) 
	{
		try 
		{
			if (v instanceof ViewGroup) 
			{
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) 
				{
					View child = vg.getChildAt(i);
					overrideFonts(context, child, typeFace );
				}
			} 
			else if (v instanceof TextView ) 
			{
				((TextView) v).setTypeface(Typeface.createFromAsset( context.getAssets(), typeFace )); 
			}
		} catch (Exception e) {}
	}
	
	public void setRunOnCreate(boolean bOnCreate)
	{
		bRunOnCreate = bOnCreate;
	}
	
	public int getResId(String name, String defType, String defPackage) 
	{      
    	Resources res;
    	int resourceID;
		res = this.mContext.getResources();
		
		resourceID = res.getIdentifier(name, defType, defPackage);
		
		return resourceID;
	}
	
	public void setMessage(String message)
	{
		TextView mMessage = (TextView) mRootLayout.findViewById(getResId("tvLoginDescription","id",mContext.getPackageName()));
		
		mMessage.setText(message);
	}
		
	public void setPositiveButton(String text,View.OnClickListener listener)
	{
		Button buttonOK = (Button) mRootLayout.findViewById(getResId("btnLogin","id",mContext.getPackageName()));
		
		buttonOK.setText(text);
	    buttonOK.setOnClickListener(listener);
	    // Making the button visible lets the layout keep a button hidden until a caller configures
	    // it.
	    buttonOK.setVisibility(View.VISIBLE);
	}
	
	public void setNegativeButton(String text,View.OnClickListener listener)
	{
		Button buttonCancel = (Button) mRootLayout.findViewById(getResId("btnCancelLogin","id",mContext.getPackageName()));
		
		buttonCancel.setText(text);
	    buttonCancel.setOnClickListener(listener);
	    buttonCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Takes effect only before the first show, since the popup is created once with the size it
	 * finds then.
	 */
	public void setLayoutParams(int width, int height) 
	{
		mLayoutParams.width = width;
		mLayoutParams.height = height;
	}
	
	public void show() 
	{
		if (mPopupWindow == null) 
		{
			// The popup is built on the first call and reused afterwards; passing true makes it
			// focusable so the EditText can take input.
			mPopupWindow = new PopupWindow(mRootLayout, mLayoutParams.width, mLayoutParams.height, true);
			int style =getResId("AnimZoom", "style",mContext.getPackageName());
			mPopupWindow.setAnimationStyle(style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		if(bRunOnCreate)
		{
			// The parent window is not attached yet during onCreate, so defer showing
			mRootLayout.post(new Runnable() 
			{
		        @Override
		        public void run() 
		        {
		        	 mPopupWindow.showAtLocation(mParent, Gravity.CENTER, 17, 17);
		        }
			});
		}
		else
		{
			// Centred on the parent's window and shifted by 17 pixels on each axis.
			mPopupWindow.showAtLocation(mParent, Gravity.CENTER, 17, 17);
		}
	}
	
	public String getKey()
	{
		String sKey = etLoginCode.getText().toString();
	    	
		return sKey;
	}
	
	public void dismiss()
	{
		// Does nothing if show was never called.
		if (mPopupWindow != null) 
		{
			mPopupWindow.dismiss();
		}
	}
}
