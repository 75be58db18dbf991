/*
 * Lets the user choose between a software and a hardware encoder in a spinner, starting from the
 * encoder type held by the shared AppSetting. The launching intent's "supportHardwareEncoder"
 * extra decides whether the hardware entry is disabled and greyed out. The spinner listener
 * updates the EncoderType field. On back press that value is written to AppSetting, persisted
 * through SaveSetting and returned to the caller with RESULT_OK. After the spinner is built, the
 * font named by AppSetting's DefaultFontFile is applied to every TextView under the layout root;
 * any failure leaves the default fonts.
 */
package com.altavo.screencast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import nss.model.AppSetting;

public class SettingsActivity extends Activity {
	private SpinnerArrayAdapter EncoderList;
	private Spinner spinnerEncoder;
	/**
	 * The position in this array equals the encoder type value: 0 is software, 1 is hardware.
	 */
	private String[] encoder = new String[] {"Software",  "Hardware",};
	/**
	 * Copied from AppSetting in onCreate, changed by the spinner listener and written back only in
	 * onBackPressed.
	 */
	private int EncoderType;
	private Context mContext;
	
	private boolean supportHardwareEncoder = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResId("activity_settings", "layout", getPackageName()));
		
		Bundle bundle = getIntent().getExtras();
		
		EncoderType = AppSetting.GetDefaultSetting().EncoderType();
		// This must be read before setupSpinner, which uses it to decide whether the hardware
		// entry is disabled.
		supportHardwareEncoder = bundle.getBoolean("supportHardwareEncoder");
		setupSpinner();
		// Apply the configured font file to all text views
		try {
		String fontFile = AppSetting.GetDefaultSetting().DefaultFontFile();
	    // The throws below only jump to the catch at the end, so a missing font file or typeface
	    // leaves the default fonts in place.
	    if( fontFile == null) {
	    	throw new RuntimeException("no font file");
	    }
	    else {
	    	Typeface face = Typeface.createFromAsset(getAssets(), fontFile);
			if (face == null) { 
				throw new RuntimeException("no type face");
			}
			else {
				// The first child of the content frame is the root view inflated by
				// setContentView.
				ViewGroup vg = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
				overrideFonts(this, vg, fontFile);
			}
	    }
	} catch (Exception e) {
	    // ignore
	}
	}
	
	/**
	 * Recursively walk through View hierarchy and patch TextViews' font.
	 */
	private void overrideFonts(final Context context, final View v, String fontFile) {
	// Each recursive call has its own try, so a failure on one view does not stop its siblings
	// from being patched.
	try {
	    if (v instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup) v;
	        for (int i = 0; i < vg.getChildCount(); i++) {
	            View child = vg.getChildAt(i);
	            overrideFonts(context, child, fontFile);
	        }
	    } else if (v instanceof TextView) {
	        ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), fontFile));
	    }
	} catch (Exception e) {
	    // ignore
	}
	}
	
	/**
	 * Resolves a resource by name at runtime, e.g. ("spinner_encoder", "id", package);
	 * getIdentifier returns 0 when no resource matches.
	 */
	public int getResId(String variableName, String resourcename, String packagename) {

	    int resId = getResources().getIdentifier(variableName, resourcename, packagename);
	    return resId;

	}
	
	@Override
	public void onBackPressed()
	{
	   // Reusing the launching intent means the caller gets back its original extras plus
	   // EncoderType.
	   Intent intent = getIntent();
	   Bundle b = new Bundle();
	   // The chosen EncoderType is saved to the settings and returned with RESULT_OK.
	   b.putInt("EncoderType", EncoderType);
	   intent.putExtras(b);
	   // SaveSetting keeps EncoderType only when AutoSave is on and removes it otherwise, so the
	   // choice outlives this process only in that case.
	   AppSetting.GetDefaultSetting().setEncoderType(EncoderType);
	   AppSetting.SaveSetting(AppSetting.GetDefaultSetting());

	   setResult(RESULT_OK, intent);
	   finish();
	}
	
	private void setupSpinner() {
		mContext = getApplicationContext();
		
		spinnerEncoder = (Spinner) findViewById(getResId("spinner_encoder", "id", getPackageName()));
		EncoderList = new SpinnerArrayAdapter(this, android.R.layout.simple_spinner_item, encoder);
		// When false, position 1 reports isEnabled false and is drawn grey in the dropdown.
		if(!supportHardwareEncoder){
			EncoderList.setItemPositionIsDisable(0, false); //Software encoder stays enabled
			EncoderList.setItemPositionIsDisable(1, true);	//Hardware encoder is disabled
		}
		EncoderList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEncoder.setAdapter(EncoderList);
		// Any value other than 0 selects Hardware; for example, an EncoderType of 2 loaded from
		// preferences shows position 1.
		if (EncoderType == 0)
			spinnerEncoder.setSelection(0);
		else
			spinnerEncoder.setSelection(1);
		spinnerEncoder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0) {
					EncoderType = 0;
				}
				else {
					EncoderType = 1;
				}				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}
		});
		
	}
	
	/**
	 * Keeps one int flag per item (1 disabled, 0 enabled), reports disabled items as unselectable
	 * and greys them in the dropdown.
	 */
	public class SpinnerArrayAdapter extends ArrayAdapter<String> {
	    private int[] ItemPositionIsDisable;
	    public SpinnerArrayAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }

	    public SpinnerArrayAdapter(Context context, int textViewResourceId, String[] objects) {
	        super(context, textViewResourceId, objects);
	        // The flags are sized to the item count and start at 0, so every item is enabled until
	        // it is marked.
	        ItemPositionIsDisable = new int[objects.length];
	    }
	    
	    public SpinnerArrayAdapter(Context context, String[] objects) {
	        this(context, android.R.layout.simple_spinner_item, objects);
	        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    }

	    /**
	     * Loads the items from a string-array resource and chains through the constructor that
	     * sets the default spinner layouts.
	     */
	    public SpinnerArrayAdapter(int stringArrayResourceId, Context context) {
	        this(context, context.getResources().getStringArray(stringArrayResourceId));
	    }

	    //Disabled positions cannot be selected
	    @Override
	    public boolean isEnabled(int position) {
	    	if (ItemPositionIsDisable[position] == 1)   return false;
	    	else   return true;
	    }
	    
	    //This will disable the specific position item
	    public void setItemPositionIsDisable(int position, boolean IsDisable) {
	    	// The position must be below the item count passed at construction.
	    	ItemPositionIsDisable[position] = IsDisable ? 1 : 0;
	    }
	    
	    @Override
	    public View getDropDownView(int position, View convertView,
	                                ViewGroup parent) {
	        // The cast relies on the dropdown layout's root being a TextView, as it is for
	        // simple_spinner_dropdown_item.
	        View mView = super.getDropDownView(position, convertView, parent);
	        TextView mTextView = (TextView) mView;
	        if (ItemPositionIsDisable[position] == 1) {
	            mTextView.setTextColor(Color.GRAY);
	        } else if (ItemPositionIsDisable[position] == 0) {
	            // Black is set explicitly because a recycled convertView may still be grey from a
	            // disabled row.
	            mTextView.setTextColor(Color.BLACK);
	        }

	        return mView;
	    }
	    
	}
	
}
