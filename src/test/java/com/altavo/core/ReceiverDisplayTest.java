/*
 * Runs the receiver's video and audio display on Robolectric, with decoders installed by
 * Device.addDecoders. It feeds them one H.264 NAL unit and one ADTS AAC frame. Device.decoded
 * holds entries such as video/avc 8, and the audio listener keeps each byte array written to an
 * AudioTrack, so playedPayload can find the AAC payload. Native entry points are called on the
 * single engineThread, while runMainUntil pumps the main looper so that surface callbacks and
 * posted work run. It also covers the VideoSurfaceComposer layouts, the fitted rectangles, frame
 * rate and bandwidth of VideoSurfaceView, and the NV21 to ARGB conversion in HardwareDecoder.
 */
package com.altavo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Device;

/** The receiver's display, VideoSurfaceComposer and VideoSurfaceView, over HardwareDecoder. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverDisplayTest {
	/**
	 * A four-byte start code and four more bytes, eight in all, which Device.decoded reports as
	 * video/avc 8.
	 */
	private static final byte[] NAL = {0, 0, 0, 1, 0x65, 1, 2, 3};
	/** An AAC frame: a 7-byte ADTS header, then the payload. */
	private static final byte[] ADTS = {(byte) 0xFF, (byte) 0xF1, 0x4C, (byte) 0x80, 0x01, 0x7F, (byte) 0xFC, 9, 8, 7, 6};

	private final List<byte[]> played = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
	/**
	 * A single thread, so native entry points run off the main thread in the order they are
	 * submitted.
	 */
	private final ExecutorService engineThread = Executors.newSingleThreadExecutor();

	@Before
	public void device() {
		Device.addDecoders();
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void release() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		// shutdownNow also interrupts any task still running.
		engineThread.shutdownNow();
	}

	private static FrameLayout screen() {
		// A real activity's window gives the FrameLayout a display and a place in a view tree.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		return parent;
	}

	private static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean playedPayload() {
		for (byte[] data : played) {
			// Matches the 4-byte payload 9, 8, 7, 6 that follows the 7-byte ADTS header, so only
			// audio written without its header is found.
			if (data.length == 4 && data[0] == 9 && data[3] == 6) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void composerLaysOneViewOrFourQuadrants() {
		FrameLayout parent = screen();
		VideoSurfaceComposer composer = new VideoSurfaceComposer(parent.getContext(), parent);
		Point size = new Point();
		((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

		// Mode 1 gives one view the full display size.
		assertTrue(composer.SetDisplayMode(1));
		assertEquals(1, parent.getChildCount());
		assertEquals(size.x, parent.getChildAt(0).getLayoutParams().width);
		assertEquals(size.y, parent.getChildAt(0).getLayoutParams().height);

		assertTrue(composer.SetDisplayMode(3));
		assertEquals(4, parent.getChildCount());
		// Each quadrant is half the display less 5 pixels, and the right and lower ones start 5
		// pixels past the middle, leaving a 10-pixel gap; on a 1000x600 display each is 495x295,
		// at left 0 or 505 and top 0 or 305.
		int[][] leftTop = {{0, 0}, {size.x / 2 + 5, 0}, {0, size.y / 2 + 5}, {size.x / 2 + 5, size.y / 2 + 5}};
		for (int i = 0; i < 4; i++) {
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) parent.getChildAt(i).getLayoutParams();
			assertEquals(size.x / 2 - 5, p.width);
			assertEquals(size.y / 2 - 5, p.height);
			assertArrayEquals(leftTop[i], new int[] {p.leftMargin, p.topMargin});
		}

		// Mode 0 removes every view and mode 2 is refused; mode 1 afterwards builds one view
		// again.
		assertTrue(composer.SetDisplayMode(0));
		assertEquals(0, parent.getChildCount());
		assertFalse(composer.SetDisplayMode(2));
		assertTrue(composer.SetDisplayMode(1));
		assertEquals(1, parent.getChildCount());
	}

	@Test
	public void composerDecodesIntoAViewUntilDeinit() throws Exception {
		// The render helper's track is started before decoding and stopped at the end.
		AudioRenderHelper.initAudioTrack();
		AudioRenderHelper.play();
		FrameLayout parent = screen();
		VideoSurfaceComposer composer = new VideoSurfaceComposer(parent.getContext(), parent);
		composer.SetDisplayMode(1);
		VideoSurfaceComposer.VideoSurface view = composer.m_VideoSurfaces[0];
		// The surface is created through the main looper, so it is pumped until m_bSurfaceReady.
		runMainUntil(() -> view.m_bSurfaceReady);

		// Init for view 1 with 640x360 video and 48000 Hz audio runs on engineThread and must
		// return true within five seconds.
		assertTrue(engineThread.submit(() -> VideoSurfaceComposer.nativeVideoSurfaceInit(1, 640, 360, 48000, 1024)).get(5, TimeUnit.SECONDS));
		assertTrue(view.m_bRunning);
		// AAC-LC, 48 kHz (index 3), two channels
		assertArrayEquals(new byte[] {0x11, (byte) 0x90}, Device.audioCsd0);
		engineThread.submit(() -> {
			VideoSurfaceComposer.nativeVideoSurfaceSendVideoData(1, NAL, NAL.length);
			VideoSurfaceComposer.nativeVideoSurfaceSendAudioData(1, ADTS, ADTS.length);
		}).get(5, TimeUnit.SECONDS);
		// Waits until both decoders have taken their input, 8 bytes of video and 4 of audio, and
		// the audio payload has been played.
		runMainUntil(() -> Device.decoded.contains("video/avc 8") && Device.decoded.contains("audio/mp4a-latm 4") && playedPayload());

		// get would block the test thread that pumps the main looper, so the looper is pumped
		// until deinit completes; the view then ends stopped and GONE.
		Future<?> deinit = engineThread.submit(() -> VideoSurfaceComposer.nativeVideoSurfaceDeinit(1));
		runMainUntil(deinit::isDone);
		assertFalse(view.m_bRunning);
		assertEquals(View.GONE, view.getVisibility());
		AudioRenderHelper.stop();
	}

	@Test
	public void surfaceViewSoftwarePathFitsCentresAndCounts() {
		FrameLayout parent = screen();
		// Software path, last argument false, on a 1280x800 screen.
		VideoSurfaceView.initializeVideoSurfaceView(parent.getContext(), 1280, 800, false);
		VideoSurfaceView view = VideoSurfaceView.sVideoSurface[0];
		VideoSurfaceView.setImageBuffer(1920, 1080);
		// 1920x1080 scaled to width 1280 is 720 high, centred with (800-720)/2 = 40 above and
		// below.
		assertEquals(new Rect(0, 40, 1280, 760), view.screenRect);
		VideoSurfaceView.setImageBuffer(800, 1600);
		// 800x1600 scaled to height 800 is 400 wide, centred at (1280-400)/2 = 440.
		assertEquals(new Rect(440, 0, 840, 800), view.screenRect);
		VideoSurfaceView.setImageBuffer(640, 480);
		// 640x480 fits unscaled and is only centred: (1280-640)/2 = 320, (800-480)/2 = 160; the
		// bitmap rectangle is the image size.
		assertEquals(new Rect(320, 160, 960, 640), view.screenRect);
		assertEquals(new Rect(0, 0, 640, 480), view.getBitmapRectangle());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		VideoSurfaceView.renderImage();
		VideoSurfaceView.videoDataLength(0);
		for (int i = 0; i < 30; i++) {
			VideoSurfaceView.renderImage();
		}
		VideoSurfaceView.videoDataLength(150000);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
		VideoSurfaceView.renderImage();
		VideoSurfaceView.videoDataLength(0);
		// The 30 renders in the loop plus the one after 1200 ms make 31 frames, 1000*31/1200,
		// about 25.83 fps; 150000 bytes over 1200 ms give 150000*1000*8/1200/1024 = 976 with
		// integer division.
		assertEquals(1000f * 31 / 1200, view.getFPS(), 0.01);
		assertEquals(150000L * 1000 * 8 / 1200 / 1024, view.getVideoBandwidth());
	}

	@Test
	public void surfaceViewHardwarePathDecodesOnceTheSurfacesExist() throws Exception {
		FrameLayout parent = screen();
		// Hardware path: each view is added to the layout and the looper is pumped until mInit is
		// set, before any data is sent.
		VideoSurfaceView.initializeVideoSurfaceView(parent.getContext(), 1280, 800, true);
		for (VideoSurfaceView view : VideoSurfaceView.sVideoSurface) {
			parent.addView(view);
		}
		runMainUntil(() -> VideoSurfaceView.mInit);
		// The stream info, 640x360 with 48000 Hz audio, must be accepted before data is sent.
		assertTrue(VideoSurfaceView.nativeGotAvInfo(0, 640, 360, 48000));
		VideoSurfaceView.nativeGotH264Data(NAL, NAL.length);
		VideoSurfaceView.nativeGotAacData(ADTS, ADTS.length);
		runMainUntil(() -> Device.decoded.contains("video/avc 8") && Device.decoded.contains("audio/mp4a-latm 4") && playedPayload());
		// stopPlay on engineThread leaves the static slot 0 empty.
		engineThread.submit(() -> VideoSurfaceView.sVideoSurface[0].stopPlay()).get(5, TimeUnit.SECONDS);
		assertEquals(null, VideoSurfaceView.sVideoSurface[0]);

		// playing again: the new views capture their surfaces
		VideoSurfaceView.initializeVideoSurfaceView(parent.getContext(), 1280, 800, true);
		for (VideoSurfaceView view : VideoSurfaceView.sVideoSurface) {
			parent.addView(view);
		}
		// Waits until mSurface[0] is set again for the new views.
		runMainUntil(() -> VideoSurfaceView.mSurface[0] != null);
	}

	@Test
	public void nv21BecomesArgbWithTheCodesCoefficients() {
		// 4x2: eight luma bytes, then a V,U pair for each 2x2 block: red as BT.601 gives it
		// (Y 82, U 90, V 240), then grey; packed with blue high and red low
		byte[] nv21 = {82, 82, (byte) 128, (byte) 128, 82, 82, (byte) 128, (byte) 128, (byte) 240, 90, (byte) 128, (byte) 128};
		// For Y 82, U 90, V 240 the code's coefficients give R 239, G 16, B 15, stored as 0xEF
		// lowest, then 0x10 and 0x0F, under alpha 0xFF.
		int red = 0xFF0F10EF;
		// Y 128 with neutral chroma gives 128 in every channel.
		int grey = 0xFF808080;
		assertArrayEquals(new int[] {red, red, grey, grey, red, red, grey, grey}, HardwareDecoder.convertYUV420_NV21toRGB8888(nv21, 4, 2));
	}
}
