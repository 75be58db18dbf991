/*
 * Lays out one or four TextureView-backed video panes inside a FrameLayout and pairs each pane
 * with a HardwareDecoder that native code drives through static entry points. SetDisplayMode
 * removes the current panes, stopping the decoders of running ones, then builds new panes sized
 * from the default display. Native code then calls init with a 1-based handle. Init waits for that
 * pane's SurfaceTexture, creates AVC video and AAC-LATM audio decoders and starts their output
 * threads. Video and audio packets are forwarded to that pane's decoder, and video packets also
 * update per-pane FPS and bitrate figures. Deinit posts decoder shutdown to the main thread and
 * blocks until it has run.
 */
package com.altavo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

public class VideoSurfaceComposer implements SurfaceHolder.Callback {
	Context m_Context = null;
	enum DisplayMode { kDisplayMode_None, kDisplayMode_OneView, kDisplayMode_TwoView, kDisplayMode_FourView }
	DisplayMode m_DisplayMode = DisplayMode.kDisplayMode_None;
	/**
	 * The three arrays are indexed by pane ID and slot i of each belongs together; after
	 * SetDisplayMode only the first getDisplayViewCount entries are non-null.
	 */
	public VideoSurface[] m_VideoSurfaces = new VideoSurface[4];
	FrameLayout.LayoutParams[] m_SurfaceLayout = new FrameLayout.LayoutParams[4];
	HardwareDecoder[] m_HardwareDecoder = new HardwareDecoder[4];
	FrameLayout m_ParentLayout = null;

	private static final String LOG_TAG = "VideoSurfaceComposer";

	/**
	 * The static native entry points go through this reference, which each constructor overwrites,
	 * so a composer must exist before any native call arrives.
	 */
	static VideoSurfaceComposer theInstance = null;

	/**
	 * Mode uses the numbers from getDisplayModeID: 0 clears all panes, 1 builds one pane, 3 builds
	 * four; any other value returns false after teardown, leaving the mode None.
	 */
	public boolean SetDisplayMode(int Mode) {
		// Early out
		if (getDisplayModeID(m_DisplayMode) == Mode)
			return true;

		// Turn off old stuff
		for (int i = 0; i < getDisplayViewCount(m_DisplayMode); i++) {
			// Only running panes have decoder threads to stop, but every pane is removed from the
			// layout and its slots cleared.
			if (m_VideoSurfaces[i].m_bRunning) {
				m_HardwareDecoder[i].stopAudioDecodeThread();
				m_HardwareDecoder[i].stopVideoRenderThread();
			}
			m_ParentLayout.removeView(m_VideoSurfaces[i]);
			m_HardwareDecoder[i] = null;
			m_VideoSurfaces[i] = null;
			m_SurfaceLayout[i] = null;
		}
		// Reset before building so that an unsupported Mode leaves the mode consistent with the
		// cleared arrays.
		m_DisplayMode = DisplayMode.kDisplayMode_None;

		// No new UI needed when switching to no views
		if (getDisplayModeID(DisplayMode.kDisplayMode_None) == Mode)
			return true;

		// Allocate new UI
		WindowManager wm = (WindowManager)m_Context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		if (Mode == 1) {
			m_VideoSurfaces[0] = new VideoSurface(this, 0, m_Context);
			// The single pane is given the full display size.
			m_SurfaceLayout[0] = new FrameLayout.LayoutParams(size.x, size.y, Gravity.TOP);
			m_VideoSurfaces[0].setLayoutParams(m_SurfaceLayout[0]);
			m_ParentLayout.addView(m_VideoSurfaces[0]);
			m_HardwareDecoder[0] = new HardwareDecoder(0, m_VideoSurfaces[0]);
			m_DisplayMode = DisplayMode.kDisplayMode_OneView;
		} else if (Mode == 3) {
			// Each quadrant is half the display minus the 5 px border; on 1920x1080 a pane is
			// 955x535 and the right and lower panes start at 965 and 545, leaving a 10 px gap.
			int border = 5;
			int width = size.x / 2 - border;
			int height = size.y / 2 - border;
			m_VideoSurfaces[0] = new VideoSurface(this, 0, m_Context);
			m_SurfaceLayout[0] = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
			m_SurfaceLayout[0].setMargins(0, 0, size.x / 2, size.y / 2);
			m_VideoSurfaces[0].setLayoutParams(m_SurfaceLayout[0]);
			m_ParentLayout.addView(m_VideoSurfaces[0]);
			m_HardwareDecoder[0] = new HardwareDecoder(0, m_VideoSurfaces[0]);
			m_VideoSurfaces[1] = new VideoSurface(this, 1, m_Context);
			m_SurfaceLayout[1] = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
			m_SurfaceLayout[1].setMargins(size.x / 2 + border, 0, 0, size.y / 2);
			m_VideoSurfaces[1].setLayoutParams(m_SurfaceLayout[1]);
			m_ParentLayout.addView(m_VideoSurfaces[1]);
			m_HardwareDecoder[1] = new HardwareDecoder(1, m_VideoSurfaces[1]);
			m_VideoSurfaces[2] = new VideoSurface(this, 2, m_Context);
			m_SurfaceLayout[2] = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
			m_SurfaceLayout[2].setMargins(0, size.y / 2 + border, size.x / 2, 0);
			m_VideoSurfaces[2].setLayoutParams(m_SurfaceLayout[2]);
			m_ParentLayout.addView(m_VideoSurfaces[2]);
			m_HardwareDecoder[2] = new HardwareDecoder(2, m_VideoSurfaces[2]);
			m_VideoSurfaces[3] = new VideoSurface(this, 3, m_Context);
			m_SurfaceLayout[3] = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
			m_SurfaceLayout[3].setMargins(size.x / 2 + border, size.y / 2 + border, 0, 0);
			m_VideoSurfaces[3].setLayoutParams(m_SurfaceLayout[3]);
			m_ParentLayout.addView(m_VideoSurfaces[3]);
			m_HardwareDecoder[3] = new HardwareDecoder(3, m_VideoSurfaces[3]);
			m_DisplayMode = DisplayMode.kDisplayMode_FourView;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The layout is the parent that SetDisplayMode adds panes to and removes them from.
	 */
	public VideoSurfaceComposer (Context context, FrameLayout layout) {
		m_Context = context;
		theInstance = this;
		m_ParentLayout = layout;
	}

	/**
	 * One video pane; it tracks its surface size and readiness, the stream parameters given at
	 * init, and throughput figures.
	 */
	public class VideoSurface extends TextureView implements TextureView.SurfaceTextureListener {
		int m_ID = 0;
		VideoSurfaceComposer m_Composer = null;
		int m_VideoWidth = 0;
		int m_VideoHeight = 0;
		int m_AudioSampleRate = 0;
		int m_AudioFrameSize = 0;
		long m_LastTime = 0;
		long m_FrameCount = 0;
		float m_FPS = 0;
		long m_LastTime2 = 0;
		long m_VideoBandwidth = 0;
		long m_Kbps = 0;
		final long m_UpdateTime = 1000;
		boolean m_bRunning = false;
		boolean m_bSurfaceReady = false;
		/**
		 * Signalled from onSurfaceTextureAvailable so WaitForSurfaceReady can block a caller until
		 * the texture exists.
		 */
		PMSyncEvent m_eventSurfaceReady = new PMSyncEvent();

		Paint m_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);	// Bitmap filtering on when scaling frames to the surface
		Rect m_SurfaceRect = new Rect();						// Surface rectangle, reused for every draw call
		// Counter of rendered frames
 		int fileID = 0;

		public VideoSurface(VideoSurfaceComposer Composer, int ID, Context context) {
			super(context);
			m_ID = ID;
			m_Composer = Composer;
			setSurfaceTextureListener(this);		
		}

		/**
		 * Blocks only while the ready flag is unset and always returns true.
		 */
		public boolean WaitForSurfaceReady() {
			if (!m_bSurfaceReady) {
				m_eventSurfaceReady.doWait();
			}
			return true;
		}

		/**
		 * Counts calls and, once more than 1000 ms have passed since the last update, sets FPS to
		 * count divided by elapsed ms times 1000; for example, 45 calls over 1500 ms give 30.0.
		 */
		public void CalculateFPS() {
			// Calculate FPS
			m_FrameCount++;
			if ((SystemClock.elapsedRealtime() - m_LastTime) > m_UpdateTime) {
				m_FPS = (float)m_FrameCount / (SystemClock.elapsedRealtime() - m_LastTime);
				m_FPS *= m_UpdateTime;
				m_LastTime = SystemClock.elapsedRealtime();
				m_FrameCount = 0;
			}
		}

		/**
		 * Accumulates bytes and, after more than 1000 ms, converts them to kilobits per second
		 * with long integer math; for example, 200000 bytes over 1250 ms give
		 * 200000*1000*8/1250/1024 = 1250.
		 */
		public void CalculateBPS(int size) {
			// Calculate BPS
			m_VideoBandwidth += size;
			if ((SystemClock.elapsedRealtime() - m_LastTime2) > m_UpdateTime) {
				m_Kbps = m_VideoBandwidth * m_UpdateTime * 8 / (SystemClock.elapsedRealtime() - m_LastTime2) / 1024;
				m_LastTime2 = SystemClock.elapsedRealtime();
				m_VideoBandwidth = 0;
			}
		}

		/**
		 * Builds an ARGB_8888 bitmap from pixels at the video size set by VideoSurfaceInit and
		 * scales it into the current surface rectangle; pixels must hold at least width*height
		 * entries.
		 */
		public void renderImage(int[] pixels) {
			Canvas canvas = lockCanvas();

			// TODO: Try and reduce garbage collection here

			Bitmap bmp = Bitmap.createBitmap(pixels, m_VideoWidth, m_VideoHeight, Bitmap.Config.ARGB_8888);
			canvas.drawBitmap(bmp, null, m_SurfaceRect, m_Paint);
			unlockCanvasAndPost(canvas);

 			fileID ++;
		}

		/**
		 * Saves the bitmap as a PNG at test_videos/sample<id>.png under external storage,
		 * replacing any existing file; PNG is lossless, so the quality argument of 90 does not
		 * change the output, and any exception is only printed.
		 */
		private void writeFrameToSDCard(Bitmap bmp, int id) {
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/test_videos/sample"+ id +".png");
				if(file.exists()) file.delete();

				file.createNewFile();

				FileOutputStream out = new FileOutputStream(file.getAbsoluteFile());

				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			}
			catch (Exception e) {e.printStackTrace();}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
			Log.d(LOG_TAG, "onSurfaceTextureAvailable size=" + width + "x" + height + ", st=" + st);
			m_bSurfaceReady = true;
			m_SurfaceRect.top = 0;
			m_SurfaceRect.left = 0;
			m_SurfaceRect.right = width;
			m_SurfaceRect.bottom = height;
			m_eventSurfaceReady.doNotify();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
			Log.d(LOG_TAG, "onSurfaceTextureSizeChanged size=" + width + "x" + height + ", st=" + st);
			m_SurfaceRect.top = 0;
			m_SurfaceRect.left = 0;
			m_SurfaceRect.right = width;
			m_SurfaceRect.bottom = height;
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
			Log.d(LOG_TAG, "onSurfaceTextureDestroyed st=" + st);
			m_SurfaceRect.top = 0;
			m_SurfaceRect.left = 0;
			m_SurfaceRect.right = 0;
			m_SurfaceRect.bottom = 0;
			m_bSurfaceReady = false;
			// Returning true lets the view release the SurfaceTexture.
			return true;
		}

		@Override 
		public void onSurfaceTextureUpdated(SurfaceTexture st) {

		}
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	/**
	 * Maps the enum to the mode numbers that SetDisplayMode accepts; four views is 3 here but 4 in
	 * getDisplayViewCount.
	 */
	private int getDisplayModeID(DisplayMode displayMode) {
		int res = -1;
		switch(displayMode) {
		case kDisplayMode_None:
			res = 0;
			break;
		case kDisplayMode_OneView:
			res = 1;
			break;
		case kDisplayMode_TwoView:
			res = 2;
			break;
		case kDisplayMode_FourView:
			res = 3;
			break;
		}
		
		return res;
	}
	
	/**
	 * Gives the number of allocated panes for a mode; loops and ID range checks are bounded by
	 * this value.
	 */
	private int getDisplayViewCount(DisplayMode displayMode) {
		int res = -1;
		switch(displayMode) {
		case kDisplayMode_None:
			res = 0;
			break;
		case kDisplayMode_OneView:
			res = 1;
			break;
		case kDisplayMode_TwoView:
			res = 2;
			break;
		case kDisplayMode_FourView:
			res = 4;
			break;
		}
		
		return res;
	}

	/**
	 * Returns true as soon as any allocated pane is marked running; with no panes it returns
	 * false.
	 */
	public boolean isVideoSurefaceRunning() {
		boolean bRunning = false;
		for (int i = 0; i < getDisplayViewCount(m_DisplayMode); i++) {
			if (m_VideoSurfaces[i].m_bRunning) {
				bRunning = true;
				break;
			}
		}
		return bRunning;
	}

	/**
	 * GONE also frees the pane's layout space; id must index an existing pane.
	 */
	public void setViewVisibile(int id, boolean bVisible) {
		if(bVisible)
			m_VideoSurfaces[id].setVisibility(View.VISIBLE);
		else
			m_VideoSurfaces[id].setVisibility(View.GONE);
	}
	
	/*********************************************************************************
	 * 	Native Interface(Begin) 
	 * 	Called from native code; handles are 1-based view indices.
	 *********************************************************************************
	 */
	public static boolean nativeVideoSurfaceInit(int handle, int nVideoWidth, int nVideoHeight, int nAudioSampleRate, int FrameSize) {
		// Converts the native 1-based handle to the 0-based pane index; the other entry points do
		// the same.
		return theInstance.VideoSurfaceInit(handle - 1, nVideoWidth, nVideoHeight, nAudioSampleRate, FrameSize);
	}

	public boolean VideoSurfaceInit(int ID, int nVideoWidth, int nVideoHeight, int nAudioSampleRate, int FrameSize) {
		// IDs at or beyond the pane count throw; a negative ID would instead fail on the array
		// access.
		if(ID >= getDisplayViewCount(m_DisplayMode))
			throw new AssertionError();
		
		m_VideoSurfaces[ID].m_VideoWidth = nVideoWidth;
		m_VideoSurfaces[ID].m_VideoHeight = nVideoHeight;
		m_VideoSurfaces[ID].m_AudioSampleRate = nAudioSampleRate;
		m_VideoSurfaces[ID].m_AudioFrameSize = FrameSize;

		// The decoder needs an output Surface, so a missing texture blocks the calling thread
		// until onSurfaceTextureAvailable fires.
		SurfaceTexture st = m_VideoSurfaces[ID].getSurfaceTexture();
		if(st == null) {
			m_VideoSurfaces[ID].WaitForSurfaceReady();
			st = m_VideoSurfaces[ID].getSurfaceTexture();
		}
		// Each output thread is started only after its decoder is created, and the running flag is
		// set last.
		m_HardwareDecoder[ID].createVideoDecoder("video/avc", nVideoWidth, nVideoHeight, new Surface(st));
		m_HardwareDecoder[ID].runVideoOutputThread();
		// The audio decoder is created with 2 channels and passes each decoded buffer straight to
		// AudioRenderHelper.playData.
		m_HardwareDecoder[ID].createAudioDecoder("audio/mp4a-latm", nAudioSampleRate, 2, new HardwareDecoder.OnAudioDecodedCallback() {
			public void onAudioDecoded(byte[] data, int size) {
				AudioRenderHelper.playData(data, size);
			}
		});
		m_HardwareDecoder[ID].runAudioOutputThread();
		m_VideoSurfaces[ID].m_bRunning = true;
		return true;
	}

	public static void nativeVideoSurfaceDeinit(int handle) {
		theInstance.VideoSurfaceDeinit(handle - 1);
	}

	public void VideoSurfaceDeinit(final int viewID) {

		// Lets the calling thread wait until the main thread has stopped the decoders.
		final PMSyncEvent CallFinishedEvent = new PMSyncEvent();

		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				m_HardwareDecoder[viewID].stopAudioDecodeThread();
				m_HardwareDecoder[viewID].stopVideoRenderThread();

				m_VideoSurfaces[viewID].m_bRunning = false;
				// Notifying before hiding lets the caller resume once decoders are stopped and the
				// flag is cleared; hiding follows on the main thread.
				CallFinishedEvent.doNotify();
				m_VideoSurfaces[viewID].setVisibility(View.GONE);
			}
		};
		mainHandler.post(runnable);
		// Blocks until the posted runnable signals, so the method returns only after shutdown has
		// run.
		CallFinishedEvent.doWait();
	}

	public static void nativeVideoSurfaceSendVideoData(int handle, byte[] data, int len) {
		theInstance.VideoSurfaceSendVideoData(handle - 1, data, len);
	}
	
	public void VideoSurfaceSendVideoData(int ID, byte[] data, int len) {
		if(ID >= getDisplayViewCount(m_DisplayMode))
			throw new AssertionError();
		
		// The FPS figure counts packets handed to the decoder, not decoded frames, and the bitrate
		// uses each packet's len.
		m_HardwareDecoder[ID].putVideoData(data, len);

		m_VideoSurfaces[ID].CalculateFPS();
		m_VideoSurfaces[ID].CalculateBPS(len);
	}
	
	public static void nativeVideoSurfaceSendAudioData(int handle, byte[] data, int len) {
		theInstance.VideoSurfaceSendAudioData(handle - 1, data, len);
	}
	
	public void VideoSurfaceSendAudioData(int ID, byte[] data, int len) {
		if(ID >= getDisplayViewCount(m_DisplayMode))
			throw new AssertionError();

		// Audio is only forwarded; it does not update the throughput figures.
		m_HardwareDecoder[ID].putAudioData(data, len);
	}
	
	/*********************************************************************************
	 * 	Native Interface(End) 
	 *********************************************************************************
	 */
}
