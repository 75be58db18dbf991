/*
 * Checks that the settings start from the bundled preset and that AppSetting.SaveSetting and
 * LoadSetting round-trip values only while AutoSave is on. Each phase ends by putting the default
 * setting back to the values asserted at the start.
 */
package com.altavo.activitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import nss.model.AppSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preset of res/xml/functions.xml, then the stored preferences. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationMainTest {

	@Test
	public void presetThenStoredSettingsWhileAutoSaveIsOn() {
		Context app = RuntimeEnvironment.getApplication();
		assertSame(app, ApplicationMain.GetApplication());
		// "Product" names the preferences file; the first load seeds AutoSave from the preset
		assertSame(app.getSharedPreferences("ScreenCastSender", 0), ApplicationMain.m_SettingPref);
		assertTrue(ApplicationMain.m_SettingPref.getBoolean("AutoSave", false));
		AppSetting setting = AppSetting.GetDefaultSetting();
		assertTrue(setting.AutoSave());
		assertFalse(setting.AutoPlay());
		assertEquals(0, setting.EncoderType());

		// EncoderType and AutoPlay change together, and both come back through a fresh AppSetting.
		setting.setEncoderType(1);
		setting.setAutoPlay(true);
		AppSetting.SaveSetting(setting);
		AppSetting reloaded = new AppSetting();
		AppSetting.LoadSetting(reloaded);
		assertEquals(1, reloaded.EncoderType());
		assertTrue(reloaded.AutoPlay());
		setting.setAutoPlay(false);

		setting.setAutoSave(false);
		AppSetting.SaveSetting(setting);
		reloaded = new AppSetting();
		AppSetting.LoadSetting(reloaded);
		assertFalse(reloaded.AutoSave());
		// EncoderType was saved as 1 above, yet with AutoSave off the reload yields 0.
		assertEquals(0, reloaded.EncoderType());
		// Puts the default setting back to the preset values read at the start: AutoSave on,
		// EncoderType 0.
		setting.setAutoSave(true);
		setting.setEncoderType(0);
	}
}
