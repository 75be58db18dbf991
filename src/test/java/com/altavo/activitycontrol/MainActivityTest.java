/*
 * Drives the MainActivity splash under Robolectric. After about two seconds it starts
 * ScreenCaptureActivity with the version and hardware-encoder extras, then finishes. A splash
 * destroyed before then starts nothing. When ActivityManager lists ServiceMain as running, it
 * shows a warning dialog instead and finishes only when OK is clicked. The waits are real sleeps,
 * so each test takes two seconds or more.
 */
package com.altavo.activitycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.altavo.screencast.ScreenCaptureActivity;
import com.altavo.screencast.ServiceMain;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The splash starts the receiver list after 2 s, or warns that the service already runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsScreenCaptureAfterTwoSeconds() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = null;
		// Polls up to 100 times at 50 ms, about five seconds, which leaves room past the
		// two-second delay.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(50);
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(started);
		assertEquals(ScreenCaptureActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1.0.0.1", started.getStringExtra("version"));
		assertTrue(started.hasExtra("supportHardwareEncoder"));
		// Launching the next screen also finishes the splash.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aSplashDestroyedBeforeTwoSecondsLaunchesNothing() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing, stopping and destroying before the delay ends must cancel the pending launch;
		// the 2200 ms sleep then passes the two-second mark.
		controller.pause().stop().destroy();
		Thread.sleep(2200);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void warnsWhenTheServiceAlreadyRuns() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ServiceMain.class);
		// Puts ServiceMain into the shadow's running-services list, so the activity sees the
		// service already running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Resource ids are looked up by name, type and package through the activity's getResId.
		int messageId = activity.getResId("warning_message", "id", activity.getPackageName());
		assertEquals(activity.getString(activity.getResId("app_is_running", "string", activity.getPackageName())),
				((TextView) dialog.findViewById(messageId)).getText().toString());
		// Sleeps past the two-second mark to show that no launch happens while the warning is up,
		// and the activity stays open.
		Thread.sleep(2200);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// Only the OK click finishes the activity.
		dialog.findViewById(activity.getResId("warning_ok", "id", activity.getPackageName())).performClick();
		assertTrue(activity.isFinishing());
	}
}
