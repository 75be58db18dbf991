/*
 * Holds process-wide state for the app. On creation it stores itself and its Resources in static
 * fields, takes the shared preference file name from an XML resource, and loads the default
 * AppSetting. The static helpers look up resources by name and read key/value pairs from one
 * category of an XML resource, and both depend on onCreate having run first.
 */
package com.altavo.activitycontrol;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;

import nss.model.AppSetting;

import org.xmlpull.v1.XmlPullParser;

public class ApplicationMain extends Application {
	
	private static final String TAG = ApplicationMain.class.getSimpleName();
	
	public MediaProjection mMediaProjection;
	
	/**
	 * Set in onCreate; before that, getResId returns -1 and GetApplication returns null.
	 */
	private static ApplicationMain g_App = null;
	public static Resources res = null;
	
	public DisplayMetrics mDisplayMetrics;
	
	public static SharedPreferences m_SettingPref = null;
	/**
	 * Default preference file name, replaced by setPrefKey before the preferences are opened.
	 */
	private static String Setting_Key = "nScreenShare";
	
	private AppSetting m_Setting = null;
	
	public int mHeightPixels;

	public int mWidthPixels;

	public int mScreenDensity;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// g_App and res must be set before setPrefKey, since parseXmlFile reads res and getResId
		// reads g_App.
		g_App = this;
		res = getResources();
		setPrefKey();
		// Mode 0 is private mode; the file name is whatever setPrefKey left in Setting_Key.
		m_SettingPref = g_App.getSharedPreferences(Setting_Key, 0);
		m_Setting = AppSetting.GetDefaultSetting();
		AppSetting.LoadSetting(m_Setting);
	}
	
	public static int getResId(String name, String defType) {      
    	int resourceID = -1;
    	
    	if( g_App != null )
    		resourceID = g_App.getResources().getIdentifier(name, defType,g_App.getPackageName()); 
		
		return resourceID;
	}
	
	// The preference file name comes from the "Product" entry of the functions resource, if present
	private void setPrefKey() 
	{
		String product = parseXmlFile("functions", "Information").get("Product"); 
		if ( product != null )
			Setting_Key = product;
	}
	
	/**
	 * Returns null for any selector other than functions or position. Otherwise it collects the
	 * word tags that follow the first words tag whose first attribute equals category, keyed by
	 * their first attribute with the second as value, and stops at the next words tag. A repeated
	 * key keeps its last value, and a parse error ends the scan with what was read so far.
	 */
	public static HashMap<String, String> parseXmlFile(String selector, String category)
	{
		Log.i(TAG, String.format("ApplicationMain - parseXmlFile is called"));
		
		HashMap<String, String> entries = null;
		
    	XmlResourceParser xpp;
    	
    	if(selector.equals("functions"))
    		xpp = res.getXml(getResId("functions", "xml"));
    	else if(selector.equals("position"))
    		xpp = res.getXml(getResId("position", "xml"));
		else
			return entries;
		
		entries = new HashMap<String, String>();
		boolean found = false;
		
    	try 
    	{ 
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) 
            { 
            	if (xpp.getEventType() == XmlPullParser.START_TAG) 
                {
            		if (xpp.getName().equals("words"))
                	{
                		if(found)
                			break;
                		else if(xpp.getAttributeValue(0).equals(category))
                			found = true;
                	}
            		if(found)
            		if (xpp.getName().equals("word"))  
            		{   
            			entries.put(xpp.getAttributeValue(0), xpp.getAttributeValue(1));
            		} 
                }
            	xpp.next(); 
            } 
        } 
        catch ( Exception e ) 
        { 
        }
		xpp.close();
		
		return entries;
	}
	
	public static ApplicationMain GetApplication()
	{	
		return g_App;
	}
	
}
