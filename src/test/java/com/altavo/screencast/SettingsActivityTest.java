package com.altavo.screencast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4, its SettingsActivity part: the encoder spinner and the result on back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity open(boolean supportHardwareEncoder) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
				.putExtra("supportHardwareEncoder", supportHardwareEncoder);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private SpinnerAdapter spinner(SettingsActivity activity) {
		return ((Spinner) activity.findViewById(activity.getResId("spinner_encoder", "id", activity.getPackageName()))).getAdapter();
	}

	@Test
	public void hardwareEntryFollowsSupportAndBackReturnsOk() {
		SettingsActivity activity = open(false);
		SpinnerAdapter adapter = spinner(activity);
		assertEquals(2, adapter.getCount());
		assertEquals("Software", adapter.getItem(0));
		assertEquals("Hardware", adapter.getItem(1));
		assertTrue(((SettingsActivity.SpinnerArrayAdapter) adapter).isEnabled(0));
		assertFalse(((SettingsActivity.SpinnerArrayAdapter) adapter).isEnabled(1));
		assertTrue(((SettingsActivity.SpinnerArrayAdapter) spinner(open(true))).isEnabled(1));

		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
