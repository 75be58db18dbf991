/*
 * Stand-in of the device parts that Robolectric lacks and the sender's jobs call (see README): the
 * screen-capture MediaProjection and its virtual display, which draws the screen into the Surface it
 * is given (a still picture of four colour bands, ten times a second) until it is released; the
 * planes of the images that an ImageReader delivers from such a Surface; an AVC encoder with an
 * input Surface, whose "encoding" is one NAL unit a frame (start code, NAL header, CRC-32 of the
 * frame's pixels); for the receiver side, the Surface of a TextureView or SurfaceView made once the
 * view is on a window, and video/avc and audio/mp4a-latm decoders (the video one renders nothing;
 * the audio one gives its input back as PCM). Robolectric shadows, listed in robolectric.properties.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
	/** The colours of the screen's four bands, top to bottom (red equals blue in each). */
	public static final int[] BANDS = {0xFF206020, 0xFFC040C0, 0xFFF0F0F0, 0xFF101010};

	/** Surfaces that take frames otherwise than through a canvas (an encoder's input). */
	static final Map<Surface, Consumer<byte[]>> sinks = new ConcurrentHashMap<>();
	/** The RGBA pixels last drawn into each ImageReader's Surface. */
	static final Map<Surface, byte[]> drawn = new ConcurrentHashMap<>();

	static final List<Screen> screens = new CopyOnWriteArrayList<>();

	/** The device is switched off: every virtual display stops drawing. */
	static void off() {
		for (Screen s : screens) {
			s.on = false;
		}
		screens.clear();
	}

	/** How many virtual displays are drawing. */
	public static int drawing() {
		int n = 0;
		for (Screen s : screens) {
			n += s.on ? 1 : 0;
		}
		return n;
	}

	/** The screen as ARGB pixels. */
	public static int[] screen(int width, int height) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = BANDS[(i / width) * BANDS.length / height];
		}
		return argb;
	}

	/** A virtual display: draws the screen into its Surface until its projection stops. */
	static final class Screen extends Thread {
		final Surface surface;
		final int width;
		final int height;
		volatile boolean on = true;

		Screen(Surface surface, int width, int height) {
			super("virtual-display");
			setDaemon(true);
			this.surface = surface;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			int[] argb = screen(width, height);
			byte[] rgba = new byte[argb.length * 4];
			for (int i = 0; i < argb.length; i++) {
				rgba[i * 4] = (byte) (argb[i] >> 16);
				rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
				rgba[i * 4 + 2] = (byte) argb[i];
				rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
			}
			while (on) {
				Consumer<byte[]> sink = sinks.get(surface);
				if (sink != null) {
					sink.accept(rgba);
				} else if (surface != null && surface.isValid()) {
					drawn.put(surface, rgba);
					surface.unlockCanvasAndPost(surface.lockCanvas(null));
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** The user's answer to the screen-capture consent gives a projection when it is RESULT_OK. */
	@Implements(MediaProjectionManager.class)
	public static class Consent {
		@Implementation
		protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
			return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
		}
	}

	@Implements(MediaProjection.class)
	public static class Projection {
		final List<Screen> screens = new CopyOnWriteArrayList<>();

		/**
		 * The name, dpi, flags, callback and handler are ignored, so no VirtualDisplay.Callback is
		 * ever told anything, unlike Android.
		 */
		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
				VirtualDisplay.Callback callback, Handler handler) {
			Screen screen = new Screen(surface, width, height);
			screens.add(screen);
			Device.screens.add(screen);
			screen.start();
			VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
			Displays.shown.put(display, screen);
			return display;
		}

		@Implementation
		protected void stop() {
			for (Screen s : screens) {
				s.on = false;
			}
		}
	}

	/** A released virtual display stops drawing. */
	@Implements(VirtualDisplay.class)
	public static class Displays {
		static final Map<VirtualDisplay, Screen> shown = new ConcurrentHashMap<>();
		@RealObject VirtualDisplay display;

		@Implementation
		protected void release() {
			Screen screen = shown.remove(display);
			if (screen != null) {
				screen.on = false;
			}
		}
	}

	/** An acquired image's single RGBA plane holds what was last drawn into its reader's Surface. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject Object image;

		/**
		 * This always gives one plane of 4-byte pixels, whatever format the reader was made with,
		 * and a null buffer before anything has been drawn. Android gives planes by format, for
		 * example three for YUV_420_888.
		 */
		@Implementation
		protected Image.Plane[] getPlanes() {
			ImageReader reader = ReflectionHelpers.getField(image, "this$0");
			byte[] pixels = drawn.get(reader.getSurface());
			ByteBuffer buffer = pixels == null ? null : ByteBuffer.wrap(pixels.clone()).order(ByteOrder.nativeOrder());
			int width = reader.getWidth();
			return new Image.Plane[] {new Image.Plane() {
				@Override public int getRowStride() { return width * 4; }
				@Override public int getPixelStride() { return 4; }
				@Override public ByteBuffer getBuffer() { return buffer; }
			}};
		}
	}

	/** MediaCodec as Robolectric gives it, with an input Surface that feeds the codec. */
	@Implements(MediaCodec.class)
	public static class Codecs extends ShadowMediaCodec {
		@RealObject MediaCodec codec;

		@Implementation
		protected Surface createInputSurface() {
			Surface surface = new Surface();
			sinks.put(surface, frame -> {
				try {
					int i = codec.dequeueInputBuffer(0);
					if (i >= 0) {
						codec.getInputBuffer(i).put(frame);
						codec.queueInputBuffer(i, 0, frame.length, System.nanoTime() / 1000, 0);
					}
				} catch (IllegalStateException e) {
					// not started yet, or reset: the frame is dropped, as a device drops it
				}
			});
			return surface;
		}
	}

	/** What the decoders were given: "mime size" for each access unit, in order. */
	public static final List<String> decoded = new CopyOnWriteArrayList<>();
	/** The csd-0 bytes that the last audio decoder was configured with. */
	public static volatile byte[] audioCsd0;

	/** A device with AVC video and AAC audio decoders. */
	public static void addDecoders() {
		decoded.clear();
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				decoded.add(MediaFormat.MIMETYPE_VIDEO_AVC + " " + in.remaining());
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			}
		}));
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				decoded.add(MediaFormat.MIMETYPE_AUDIO_AAC + " " + in.remaining());
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				ByteBuffer csd0 = format.getByteBuffer("csd-0");
				audioCsd0 = new byte[csd0.remaining()];
				csd0.duplicate().get(audioCsd0);
			}
		}));
	}

	/** A TextureView's SurfaceTexture becomes available once the view has a size on a window. */
	@Implements(TextureView.class)
	public static class Textures extends ShadowTextureView {
		@RealObject TextureView view;

		@Implementation
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
			if (view.getSurfaceTexture() != null) {
				if (listener != null) {
					listener.onSurfaceTextureSizeChanged(view.getSurfaceTexture(), width, height);
				}
			} else if (width > 0 && height > 0 && view.isAttachedToWindow()) {
				SurfaceTexture texture = new SurfaceTexture(false);
				ReflectionHelpers.setField(view, "mSurface", texture);
				if (listener != null) {
					listener.onSurfaceTextureAvailable(texture, width, height);
				}
			}
		}
	}

	/**
	 * A SurfaceView's surface is created, and its holder's callbacks told, when the view is attached;
	 * its canvas draws into a bitmap of the view's size.
	 */
	@Implements(SurfaceView.class)
	public static class SurfaceViews extends ShadowSurfaceView {
		@RealObject SurfaceView view;
		private final Surface surface = new Surface();
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888));
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Implementation
		protected void onAttachedToWindow() {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** A device with an AVC encoder, up to 1920x1080 (the start asks for it with -Dstandin.avc=true). */
	public static void addAvcEncoder() {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
				.build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 4, 64,
				new ShadowMediaCodec.CodecConfig.Codec() {
					int frames;

					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						CRC32 crc = new CRC32();
						crc.update(in);
						out.put(new byte[] {0, 0, 0, 1, (byte) (frames++ % 30 == 0 ? 0x65 : 0x41)});
						out.putInt((int) crc.getValue());
					}
				}));
	}
}
