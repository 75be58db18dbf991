/*
 * Drives ScreenCaptureActivity through Host under Robolectric: the receiver list built from the
 * Engine's scan, the signal animation, the encoder dialog, the login popup and the screen-capture
 * consent. Each test launches a new Host and acts on views by id or label with tap and type. It
 * then checks views, toasts, saved settings, the Engine's connected receiver and the service
 * intents Host records. The @After step closes the Host and clears the receiver-file property.
 */
package com.altavo.screencast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altavo.activitycontrol.ApplicationMain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nss.model.AppSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.Engine;
import standin.Host;

/** The receiver list, the encoder dialog, the login and the screen-capture consent. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureActivityTest {
	private Host host;

	@After
	public void closeHost() {
		host.close();
		// Engine.reset loads its receivers from the file this property names whenever it is set,
		// and otherwise from /receivers.properties, so clearing it keeps one test's receiver list
		// from reaching the next.
		System.clearProperty("standin.receivers");
	}

	private Host launch() {
		host = new Host();
		host.launch();
		return host;
	}

	/**
	 * Resolves a string resource by its entry name with getIdentifier, then reads its text; a name
	 * with no resource gives id 0, and getString then throws.
	 */
	private String string(String name) {
		return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
	}

	private List<String> rows() {
		ListView list = (ListView) host.view("lv_pmp_list");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
			rows.add(row.get("name") + " " + row.get("ip"));
		}
		return rows;
	}

	/**
	 * Fails unless the latest dialog is showing, then returns the text of its warning_message
	 * view.
	 */
	private String warning() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) host.view("warning_message")).getText().toString();
	}

	@Test
	public void listsTheReceiversAndCyclesTheSignal() {
		launch();
		assertTrue(host.top() instanceof ScreenCaptureActivity);
		assertEquals("1.0.0.1", ((TextView) host.view("version_number")).getText().toString());
		// a LAN receiver whose features are not 7 is left out; the manual one is listed
		assertEquals(Arrays.asList("Meeting Room 127.0.0.2", "Lobby Screen 127.0.0.3", "Board Room 127.0.0.4",
				"Busy Display 127.0.0.5", "Manual Display 127.0.0.7"), rows());

		// the four frames, one a second, then the same four again
		ImageSwitcher signal = (ImageSwitcher) host.view("signal_animation");
		// Collects the distinct drawables shown on the switcher's children over eight one-second
		// passes; two full cycles must still give only four, so any frame outside the cycle would
		// raise the count.
		List<Drawable> shown = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			for (int child = 0; child < signal.getChildCount(); child++) {
				Drawable d = ((ImageView) signal.getChildAt(child)).getDrawable();
				if (d != null && !shown.contains(d)) {
					shown.add(d);
				}
			}
			host.pass(1);
		}
		assertEquals(4, shown.size());
		assertFalse(ShadowToast.showedToast(string("no_device_warning")));
	}

	@Test
	public void noReceiverGivesTheNoDeviceToast() throws Exception {
		// A receivers file whose receivers key is empty: Engine.reset splits it, skips the blank
		// key and so lists no receiver at all.
		File none = File.createTempFile("receivers", ".properties");
		Files.write(none.toPath(), "receivers=\n".getBytes());
		System.setProperty("standin.receivers", none.getPath());
		launch();
		assertTrue(rows().isEmpty());
		host.pass(4);
		assertTrue(ShadowToast.showedToast(string("no_device_warning")));
	}

	@Test
	public void encoderDialogSavesTheChoiceAndSettingsGetsTheSupport() {
		host = new Host();
		// The AVC encoder is registered before launch, unlike in launch(); without it the
		// hw_encoder choice is disabled, as hardwareEncoderIsGreyedWithoutAvc shows.
		Device.addAvcEncoder();
		host.launch();
		host.tap("title_setting");
		assertTrue(host.view("hw_encoder").isEnabled());
		host.tap("hw_encoder");
		host.tap("btn_encoder_ok");
		// OK stores the choice twice, in the AppSetting default setting and under EncoderType in
		// the app's preferences, 1 being the hardware entry.
		assertEquals(1, AppSetting.GetDefaultSetting().EncoderType());
		assertEquals(1, ApplicationMain.m_SettingPref.getInt("EncoderType", 0));

		host.tap("Settings");
		assertTrue(host.top() instanceof SettingsActivity);
		// The encoder support found by the activity reaches SettingsActivity as the
		// supportHardwareEncoder extra.
		assertTrue(host.top().getIntent().getBooleanExtra("supportHardwareEncoder", false));
		host.back();
		assertTrue(host.top() instanceof ScreenCaptureActivity);
	}

	@Test
	public void hardwareEncoderIsGreyedWithoutAvc() {
		launch();
		host.tap("title_setting");
		assertFalse(host.view("hw_encoder").isEnabled());
		assertTrue(((android.widget.RadioButton) host.view("sw_encoder")).isChecked());
	}

	@Test
	public void wrongOrEmptyCodeWarnsAndTheRightOneConnects() {
		launch();
		// Both a wrong code and an empty one fail, because Engine.playMedia rejects any code that
		// differs from a non-empty receiver password; after each warning the list is back to five
		// rows with nothing connected.
		for (String code : new String[] {"0000", ""}) {
			host.tap("Meeting Room");
			host.type("etLoginCode", code);
			host.tap("OK");
			assertEquals(string("kpmserrormessage_authenticationfailed_warning"), warning());
			host.tap("warning_ok");
			assertEquals(5, rows().size());
			assertNull(Engine.get().connectedReceiver());
		}
		// a code with no mapping takes the default message
		assertEquals(string("kpmserrormessage_default_warning"), ((ScreenCaptureActivity) host.top()).GetPMSErrorMessage(null));
		host.tap("Meeting Room");
		host.type("etLoginCode", "1234");
		host.tap("OK");
		// The code 1234 matches, so the consent request follows the connection, the list is
		// emptied, and the audio name posted to the engine's configuration is empty.
		assertTrue(host.consentAsked());
		assertEquals("Meeting Room", Engine.get().connectedReceiver().name);
		assertTrue(rows().isEmpty());
		assertEquals("", Engine.get().configuration.get("PM_VSP_VSAudio_Name"));
		// A further pass does not fill the list again while a receiver is connected.
		host.pass(1);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void emptyPasswordReceiverConnectsWithoutThePopup() {
		launch();
		// Lobby Screen has an empty password, which playMedia accepts with no code, so no login
		// popup comes before the consent.
		host.tap("Lobby Screen");
		assertTrue(host.consentAsked());
		assertEquals("Lobby Screen", Engine.get().connectedReceiver().name);
	}

	@Test
	public void deniedConsentStopsAndScansAgain() {
		launch();
		host.tap("Lobby Screen");
		// Refusing consent shows the denial toast and drops the connection; a pass later all five
		// receivers are listed again and no service runs.
		host.consent(false);
		assertTrue(ShadowToast.showedToast(string("User_denied_screen_sharing_permission")));
		assertNull(Engine.get().connectedReceiver());
		host.pass(1);
		assertEquals(5, rows().size());
		assertNull(host.service());
	}

	@Test
	public void allowedConsentStartsTheServiceWithTheAdminReply() {
		launch();
		ScreenCaptureActivity activity = (ScreenCaptureActivity) host.top();
		// Board Room needs the code 4321 and has an admin: the engine answers CheckAdminExist with
		// the receiver's admin flag, which comes back here as the AdminExist extra.
		host.tap("Board Room");
		host.type("etLoginCode", "4321");
		host.tap("OK");
		host.consent(true);
		// Allowing consent finishes the activity and hands the cast to ServiceMain through a
		// service intent with TaskType 0 and the receiver's name and address.
		assertTrue(activity.isDestroyed());
		Intent started = host.serviceIntents.get(0);
		assertEquals(0, started.getIntExtra("TaskType", -1));
		assertEquals("Board Room", started.getStringExtra("DeviceName"));
		assertEquals("127.0.0.4", started.getStringExtra("DeviceIP"));
		assertTrue(started.getBooleanExtra("AdminExist", false));
		assertTrue(started.getBooleanExtra("ConfCtrl", false));
		assertNotNull(host.notification());
		assertTrue(host.service() instanceof ServiceMain);
	}
}
