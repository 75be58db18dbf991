/*
 * Casts to receivers from the Engine's list and checks ServiceMain's notification, the frames that
 * the Engine's transfer keeps in the receiver's folder, and what reaches the engine. Tests use
 * cast or the same steps, then press notification buttons or have the Engine send remote commands
 * or disconnect. Since the engine calls back on its own threads, results are awaited with
 * host.waitFor. Frames are read back from frames.txt and the last-frame files, and icon names the
 * start button's current image.
 */
package com.altavo.screencast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import nss.model.AppSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.Engine;
import standin.Host;
import standin.Receiver;

/** The casting service, the frames the receiver gets, and the engine's operations. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {
	private Host host;

	@After
	public void closeHost() {
		host.close();
	}

	/** Connects to an empty-password receiver and allows the screen capture. */
	private void cast(String receiver) {
		host.launch();
		host.tap(receiver);
		host.consent(true);
	}

	private View button() {
		// Finds the start button inside the notification's content view by the id resolved from
		// its resource name.
		return host.notificationView().findViewById(host.app.getResources().getIdentifier("button_start_record", "id", host.app.getPackageName()));
	}

	private String icon() {
		// Reads the resource id held in the button's private mResource field and turns it into its
		// entry name, such as play_btn or ic_stop.
		int res = ReflectionHelpers.getField(button(), "mResource");
		return host.app.getResources().getResourceEntryName(res);
	}

	private Properties frames(Receiver receiver) throws Exception {
		Properties p = new Properties();
		// frames.txt is a properties file; the tests read its count and kind keys.
		p.load(Files.newInputStream(new File(receiver.folder(), "frames.txt").toPath()));
		return p;
	}

	private int taskTypes(int type) {
		int n = 0;
		// Counts the recorded service intents whose TaskType extra equals type; an intent without
		// the extra reads as -1.
		for (Intent i : host.serviceIntents) {
			n += i.getIntExtra("TaskType", -1) == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startStopAndExitFromTheNotification() throws Exception {
		host = new Host();
		cast("Lobby Screen");
		View shown = host.notificationView();
		assertEquals("Lobby Screen", ((TextView) shown.findViewById(host.app.getResources().getIdentifier("device_name", "id", host.app.getPackageName()))).getText().toString());
		assertEquals("127.0.0.3", ((TextView) shown.findViewById(host.app.getResources().getIdentifier("device_ip", "id", host.app.getPackageName()))).getText().toString());
		assertEquals("play_btn", icon());

		host.notification("start");
		// Start sends the Transfer job, which the engine answers on its own thread, so the test
		// waits for the transfer to exist.
		assertTrue(host.waitFor(() -> Engine.get().transferring(), 2));
		Receiver lobby = Engine.get().connectedReceiver();
		assertTrue(host.waitFor(() -> icon().equals("ic_stop"), 4));
		assertTrue(Integer.parseInt(frames(lobby).getProperty("count")) > 1);
		// NV21 frames of the virtual display's size, ScreenData's conversion of what was drawn
		byte[] expected = new byte[1280 * 720 * 3 / 2];
		// 1280 × 720 luma bytes plus half as many interleaved chroma bytes, 921600 + 460800 =
		// 1382400, filled from the four-band screen that Device draws.
		ScreenData.encodeYUV420SP(expected, Device.screen(1280, 720), 1280, 720);
		assertArrayEquals(expected, Files.readAllBytes(new File(lobby.folder(), "last-frame.nv21").toPath()));
		BufferedImage preview = ImageIO.read(new File(lobby.folder(), "preview.jpg"));
		// The Engine takes its preview at 320x180 through ScreenShotCapturer before the first
		// frame.
		assertEquals(180, preview.getHeight());

		// A second press of the same button stops: the engine runs StopFeature, reports
		// kState_Stopped, and at least one TaskType 1 intent reaches the service.
		host.notification("start");
		assertTrue(host.waitFor(() -> !Engine.get().transferring(), 2));
		assertTrue(host.waitFor(() -> icon().equals("play_btn"), 4));
		assertTrue(taskTypes(1) > 0);

		host.notification("exit");
		assertEquals(Integer.valueOf(0), host.exitStatus);
		assertNull(host.notification());
		assertNull(Engine.get().connectedReceiver());
	}

	@Test
	public void aRefusedTransferShowsItsMappedToast() {
		host = new Host();
		// Busy Display already has a presenter, so the engine answers the Transfer job with
		// NSS_ErrorCode_PresenterExist and starts no transfer.
		cast("Busy Display");
		host.notification("start");
		assertTrue(host.waitFor(() -> ShadowToast.showedToast("Already has a presenter"), 2));
		assertFalse(Engine.get().transferring());
	}

	@Test
	public void autoPlayStartsTheTransferAtOnce() {
		host = new Host();
		host.launch();
		// AutoPlay is set after launch but before the tap, and the finally turns it off again even
		// when the wait fails.
		AppSetting.GetDefaultSetting().setAutoPlay(true);
		try {
			host.tap("Lobby Screen");
			host.consent(true);
			assertTrue(host.waitFor(() -> Engine.get().transferring(), 2));
		} finally {
			AppSetting.GetDefaultSetting().setAutoPlay(false);
		}
	}

	@Test
	public void remoteCommandsChangeTheButtonAndStopFromRcStops() {
		host = new Host();
		cast("Lobby Screen");
		// A remote command reaches Java only if a handler for its name was registered with the
		// engine; ChangeToConfCtrl hides the start button and ChangeToNormal shows it again.
		Engine.get().remoteCommand("ChangeToConfCtrl");
		assertTrue(host.waitFor(() -> button().getVisibility() == View.INVISIBLE, 2));
		Engine.get().remoteCommand("ChangeToNormal");
		assertTrue(host.waitFor(() -> button().getVisibility() == View.VISIBLE, 2));
		assertEquals("play_btn", icon());

		host.notification("start");
		assertTrue(host.waitFor(() -> icon().equals("ic_stop"), 4));
		// StopFromRC first ends the transfer inside the engine, then the handler puts back the
		// play icon and shows the toast.
		Engine.get().remoteCommand("StopFromRC");
		assertTrue(host.waitFor(() -> !Engine.get().transferring() && icon().equals("play_btn"), 2));
		assertTrue(ShadowToast.showedToast("Stop streaming"));
	}

	@Test
	public void theReceiverEndingTheConnectionEndsTheProcess() {
		host = new Host();
		cast("Lobby Screen");
		host.notification("start");
		// The engine ends the transfer, clears the connection and reports kState_Stopped for the
		// controller; the service then sends exactly one TaskType 2 intent and the process exits
		// with 0.
		Engine.get().disconnect();
		assertTrue(host.waitFor(() -> host.exitStatus != null, 2));
		assertEquals(1, taskTypes(2));
		assertEquals(Integer.valueOf(0), host.exitStatus);
	}

	@Test
	public void hardwareEncoderFramesGoThroughSendDataTo() throws Exception {
		host = new Host();
		// The engine treats a transfer as hardware only when the video encoder name it was given
		// is Android_VS_Encoder_Video_Dummy, so the encoder is registered and chosen before
		// connecting.
		Device.addAvcEncoder();
		host.launch();
		host.tap("title_setting");
		host.tap("hw_encoder");
		host.tap("btn_encoder_ok");
		host.tap("Lobby Screen");
		host.consent(true);
		host.notification("start");
		Receiver lobby = Engine.get().connectedReceiver();
		// Hardware frames come through frameFromEncoder, so the test waits for the first file,
		// then lets one more pass go by.
		assertTrue(host.waitFor(() -> new File(lobby.folder(), "frames.txt").exists(), 5));
		host.pass(1);
		Properties frames = frames(lobby);
		assertEquals("h264", frames.getProperty("kind"));
		// each frame waits for DataReady before the next one is sent
		assertTrue(Integer.parseInt(frames.getProperty("count")) > 1);
		byte[] last = Files.readAllBytes(new File(lobby.folder(), "last-frame.h264").toPath());
		// Each encoded frame begins with the start code 0,0,0,1, followed by a NAL header byte and
		// a CRC-32 of the pixels.
		assertArrayEquals(new byte[] {0, 0, 0, 1}, java.util.Arrays.copyOf(last, 4));
		assertTrue(new File(lobby.folder(), "preview.jpg").exists());

		// a second transfer releases the first one's display: the preview's and the new one draw
		assertTrue(host.waitFor(() -> icon().equals("ic_stop"), 4));
		host.notification("start");
		assertTrue(host.waitFor(() -> icon().equals("play_btn"), 4));
		host.notification("start");
		assertTrue(host.waitFor(() -> icon().equals("ic_stop"), 4));
		assertEquals(2, Device.drawing());
	}

	@Test
	public void anOperationRunsThroughTheActivitysExecutorBeforeTriggerReturns() throws Exception {
		host = new Host();
		host.launch();
		// The future is true only if RefreshDesktop was already in the engine's operations when
		// OperationManager.trigger returned on the engine's thread.
		assertTrue(Engine.get().requestOperation("RefreshDesktop", true).get());
		assertTrue(Engine.get().operations.contains("RefreshDesktop"));
	}
}
