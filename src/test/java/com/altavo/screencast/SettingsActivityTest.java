/*
 * Opens SettingsActivity with and without hardware-encoder support and checks the encoder
 * spinner's two entries and which are enabled. It also checks that back ends the activity with
 * RESULT_OK and with the chosen encoder type both returned and saved.
 */
package com.altavo.screencast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import nss.model.AppSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SettingsActivity: the encoder spinner and the result on back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity open(boolean supportHardwareEncoder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra("supportHardwareEncoder", supportHardwareEncoder);
		// setup drives the activity through create, start and resume with the
		// supportHardwareEncoder extra set.
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private SpinnerAdapter spinner(SettingsActivity activity) {
		// Finds the spinner through the activity's getResId and returns its adapter.
		return ((Spinner) activity.findViewById(activity.getResId("spinner_encoder", "id", activity.getPackageName()))).getAdapter();
	}

	@Test
	public void hardwareEntryFollowsSupportAndBackReturnsOk() {
		SettingsActivity activity = open(false);
		SpinnerAdapter adapter = spinner(activity);
		assertEquals(2, adapter.getCount());
		assertEquals("Software", adapter.getItem(0));
		assertEquals("Hardware", adapter.getItem(1));
		// Without support the Hardware entry is disabled; an activity opened with support enables
		// it.
		assertTrue(((SettingsActivity.SpinnerArrayAdapter) adapter).isEnabled(0));
		assertFalse(((SettingsActivity.SpinnerArrayAdapter) adapter).isEnabled(1));
		activity = open(true);
		assertTrue(((SettingsActivity.SpinnerArrayAdapter) spinner(activity)).isEnabled(1));

		// the chosen encoder is saved and returned
		((Spinner) activity.findViewById(activity.getResId("spinner_encoder", "id", activity.getPackageName()))).setSelection(1);
		// Running the main looper's pending tasks lets the selection reach the activity before
		// back is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("EncoderType", 0));
		assertEquals(1, AppSetting.GetDefaultSetting().EncoderType());
		assertTrue(activity.isFinishing());
		// Puts the default setting's encoder type back to software.
		AppSetting.GetDefaultSetting().setEncoderType(0);
	}
}
