/*
 * Holds the app's auto-play, auto-save, encoder-type and font-file settings in one lazily created
 * shared instance. LoadSetting fills an instance first from the "CustomerPreSet" map parsed by
 * ApplicationMain, then from the SharedPreferences in ApplicationMain.m_SettingPref. SaveSetting
 * writes that instance back to the same preferences. The "AutoSave" preference controls
 * persistence: when true, AutoPlay and EncoderType are stored and restored; when false, they are
 * removed on save and only the preset values apply. The font file comes only from the preset and
 * is never saved.
 */
package nss.model;

import android.content.SharedPreferences;

import com.altavo.activitycontrol.ApplicationMain;

import java.util.HashMap;

public class AppSetting {
	
	/**
	 * Created on the first GetDefaultSetting call; after ReleaseDefaultSetting, the next call
	 * builds a fresh instance with default values instead of loaded ones.
	 */
	static AppSetting g_DefaultSetting = null;
	
	
	private boolean   m_AutoPlay             = false;
	private boolean   m_AutoSave             = false;
	private int       m_EncoderType          = 0;// 0 = software, 1 = hardware
	private String    m_DefaultFontFile      = null;
	
	public static AppSetting GetDefaultSetting() {
		if (g_DefaultSetting != null) {
			return g_DefaultSetting;
		} else {
			g_DefaultSetting = new AppSetting();
			return g_DefaultSetting;					
		}
	}
	
	public static void ReleaseDefaultSetting() {
		if (g_DefaultSetting != null) {
			g_DefaultSetting = null;
		}		
	}
	
	/**
	 * The font file is left unchanged, so a new instance keeps its field default of null.
	 */
	public static void Reset2Default(AppSetting Setting) {
		Setting.setAutoSave(false);
		Setting.setAutoPlay(false);
		Setting.setEncoderType(0);
			
	}	
	
	public static boolean LoadSetting(AppSetting Setting) {				
		
		HashMap<String, String> CustomerPreSet = ApplicationMain.parseXmlFile("functions","CustomerPreSet");
		
		String tmp_AutoSave             = CustomerPreSet.get("AutoSaveEnable");
		if(tmp_AutoSave != null) {
			// Only the exact string "1" counts as true; any other value, such as "true", gives
			// false.
			Setting.setAutoSave("1".equals(tmp_AutoSave)? true: false);
		} else {
			Setting.setAutoSave(false);
		}
		
		// AutoPlay flag
		String tmp_AutoPlayEnable  = CustomerPreSet.get("AutoPlayEnable"); 
		if(tmp_AutoPlayEnable != null) {
			Setting.setAutoPlay("1".equals(tmp_AutoPlayEnable)? true: false);
		}
		
		String tmp_EncoderType          = CustomerPreSet.get("EncoderType");             
		if(tmp_EncoderType != null) {
			// For example, "1" gives 1 (hardware); the value is not range-checked.
			Setting.setEncoderType(Integer.valueOf(tmp_EncoderType));
		}
		
		//===== Font File =====
		String tmp_FontFile          = CustomerPreSet.get("DefaultFontFile");          
		if(tmp_FontFile != null){
			Setting.setDefaultFontFile(tmp_FontFile);			
		}
		
		//===== Preferences =====
		SharedPreferences m_SettingPref = ApplicationMain.m_SettingPref;
		SharedPreferences.Editor editor = m_SettingPref.edit();
		
		boolean hasAutoSave = m_SettingPref.contains("AutoSave");
		// On first run there is no "AutoSave" key, so the preset's AutoSave is stored and the
		// preset values of the other settings stand.
		if(hasAutoSave == false) {
			editor.putBoolean("AutoSave", Setting.m_AutoSave);
			editor.commit();
		} else {
			Setting.setAutoSave(m_SettingPref.getBoolean("AutoSave", false));
			// AutoPlay and EncoderType are restored only when AutoSave is on.
			if(Setting.AutoSave()) {
				Setting.setAutoPlay(m_SettingPref.getBoolean("AutoPlay", Setting.AutoPlay()));
				// A missing EncoderType preference gives 0 (software) instead of the preset value,
				// while AutoPlay falls back to its current value.
				Setting.setEncoderType(m_SettingPref.getInt("EncoderType", 0));
			}
		}
		
		
		return true;
	}
	
	public static boolean SaveSetting(AppSetting Setting) {
		
		
		SharedPreferences m_SettingPref = ApplicationMain.m_SettingPref;
		SharedPreferences.Editor editor = m_SettingPref.edit();		
		if(Setting.AutoSave() == true) {
			editor.putBoolean("AutoPlay", Setting.AutoPlay());
			editor.putInt("EncoderType", Setting.EncoderType()); 
		} else {
			editor.remove("AutoPlay");
			editor.remove("EncoderType");
		}
		// AutoSave is always written, in the same commit as the other changes.
		editor.putBoolean("AutoSave", Setting.AutoSave());
		editor.commit();
		
		return true;
	}
	
	public AppSetting() {		
		Reset2Default(this);				
	}
	
	public boolean AutoSave() {
		return m_AutoSave;
	}
	
	public void setAutoSave(boolean save) {
		m_AutoSave = save;
	}
	
	public boolean AutoPlay() {
		return m_AutoPlay;
	}
	
	public void setAutoPlay(boolean auto) {
		m_AutoPlay = auto;
	}
	
	public int EncoderType() {	return m_EncoderType; }
	
	public void setEncoderType(int encoderType) { m_EncoderType = encoderType;	}
	
	public String DefaultFontFile() {return m_DefaultFontFile;	}
	
	public void setDefaultFontFile(String value) { m_DefaultFontFile = value;}
	
}
