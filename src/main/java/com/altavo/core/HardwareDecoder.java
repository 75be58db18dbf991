/*
 * Wraps two Android MediaCodec decoders, one for audio and one for video. Each is fed by a put
 * method on the caller's thread and drained by its own output thread. A create method configures
 * each codec, and a run method starts it, fetches its input buffers and only then starts the
 * thread, so put calls must come after run. Decoded audio goes out through a callback in a reused
 * byte array, while video frames are rendered straight to the configured Surface. A counter
 * guarded by m_lock tracks video frames that are queued but not yet released, so the feeder can
 * throttle and the render thread can idle. Each stop method clears the running flag and spins
 * until the thread has released its codec; if a dequeue throws IllegalStateException, the thread
 * rebuilds its codec in place.
 */
package com.altavo.core;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Provides audio and video hardware decoding through the MediaCodec APIs in
 * Android. Runs a thread to retrieve the decoded data (audio/video) and do
 * rendering.
 */
@TargetApi(16)
public class HardwareDecoder {

	private static final String LOG_TAG = "HardwareDecoder";

	/**
	 * Receives each decoded audio chunk. buf is refilled for the next chunk, so only its first
	 * size bytes are valid, and they must be copied before returning if they are kept.
	 */
	public interface OnAudioDecodedCallback {
		public void onAudioDecoded(byte[] buf, int size);
	}

	private Surface mSurface;
	private OnAudioDecodedCallback mAudioCallback;

	/**
	 * Set by the run methods, cleared by the stop methods and read by the output loops; volatile
	 * so that each thread sees the other's write.
	 */
	private volatile boolean mAudioOutputRunning = false;
	private volatile boolean mVideoOutputRunning = false;
	/**
	 * Handshake flags: a stop method sets one false, and the output thread sets it true only after
	 * its codec is stopped and released.
	 */
	private volatile boolean mIsAudioDecodeThreadStopped;
	private volatile boolean mIsVideoRenderThreadStopped;
	/**
	 * Reused for every decoded audio chunk; an output chunk larger than this array makes the copy
	 * throw IndexOutOfBoundsException.
	 */
	private final byte[] mAudioOutBuf = new byte[19200];
	/**
	 * Codec-owned buffer arrays, valid only after start and replaced whenever a codec is rebuilt.
	 */
	private ByteBuffer[] mAudioInBufs;
	private ByteBuffer[] mAudioOutBufs;
	private ByteBuffer[] mVideoInBufs;
	/**
	 * Kept so an output thread can rebuild its codec with the same settings after an error.
	 */
	private MediaFormat mVideoFormat;
	private String mAudioMime;
	private String mVideoMime;
	private int mSampleRate;
	private int mChannels;
	private int mWidth;
	private int mHeight;

	private MediaCodec mAudioDecoder = null;
	private MediaCodec mVideoDecoder = null;

	private int m_ID = -1;
	private VideoSurfaceComposer.VideoSurface m_VideoSurface = null;
	SurfaceTexture m_sTexture = null;
	/**
	 * Video input buffers queued but whose output is not yet released. putVideoData keeps it near
	 * 5, and a video decoder rebuild resets it to 0.
	 */
	private volatile int m_TotalCountInQueue = 0;
	/**
	 * Guards the increment, decrement and reset of m_TotalCountInQueue, which run on two threads
	 * and are read-modify-write steps.
	 */
	private Object m_lock = new Object();

	/**
	 * Construct a HardwareDecoder.
	 */
	public HardwareDecoder(int id) {
		m_ID = id;
	}

	public HardwareDecoder(int id, SurfaceTexture sTexture) {
		m_ID = id;
		m_sTexture = sTexture;
	}

	public HardwareDecoder(int id, VideoSurfaceComposer.VideoSurface videoSurface) {
		m_ID = id;
		m_VideoSurface = videoSurface;
	}

	/**
	 * Create Audio Decoder.
	 * 
	 * @param mime
	 *            MIME type, e.g. audio/mp4a-latm
	 * @param sampleRate
	 *            sample rate of the audio format
	 * @param channels
	 *            channel count of the audio format
	 * @param cb
	 *            callback for retrieving decoded audio data
	 */
	public void createAudioDecoder(String mime, int sampleRate, int channels,
			OnAudioDecodedCallback cb) {
		// Saved so the audio thread can call this method again with the same arguments when it
		// rebuilds the codec.
		mAudioMime = mime;
		mSampleRate = sampleRate;
		mChannels = channels;
		mAudioCallback = cb;

		Log.d("HardwareDecoder.createVideoDecoder()",
				"[Android RX] Audio format: " + "\n>    MIME = " + mime
						+ "\n>    sampleRate = " + sampleRate
						+ "\n>    channels = " + channels);

		try {
			// If creation throws IOException, mAudioDecoder stays as it was and configure below
			// runs on that value.
			mAudioDecoder = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			e.printStackTrace();
		}

		MediaFormat audioFormat = MediaFormat.createAudioFormat(mAudioMime,
				mSampleRate, mChannels);

		// The codec-specific data comes from these two bytes rather than from the stream; see
		// createAacCsd0Bitpacking.
		ByteBuffer csd0 = createAacCsd0Bitpacking(mSampleRate, mChannels);
		audioFormat.setByteBuffer("csd-0", csd0);

		// No surface is given, so decoded audio comes back in ByteBuffers that the output thread
		// copies out.
		mAudioDecoder.configure(audioFormat, null, null, 0);

		Log.d(LOG_TAG, "[Android RX] Done!");
	}

	public void createVideoDecoder(String mime, int width, int height) {
		// Wraps the texture given at construction in a new Surface, which the render thread
		// releases when it ends because m_sTexture is then non-null.
		Surface pSurface = new Surface(m_sTexture);
		createVideoDecoder(mime, width, height, pSurface);
	}

	/**
	 * Create Video Decoder.
	 * 
	 * @param mime
	 *            MIME type of the video format
	 * @param width
	 *            width in pixel of the video format
	 * @param height
	 *            height in pixel of the video format
	 * @param surface
	 *            surface the decoded frames are rendered to
	 */
	public void createVideoDecoder(String mime, int width, int height,
			Surface surface) {
		Log.d("HardwareDecoder.createVideoDecoder()", "Video format: "
				+ "\n>    MIME = " + mime + "\n>    width = " + width
				+ "\n>    height = " + height);

		mVideoMime = mime;
		mWidth = width;
		mHeight = height;
		mSurface = surface;

		mVideoFormat = MediaFormat.createVideoFormat(mime, width, height);
		// Asks for input buffers of width*height bytes, e.g. 921600 for 1280x720, so one
		// compressed frame up to that size fits in one buffer.
		mVideoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);

		try {
			mVideoDecoder = MediaCodec.createDecoderByType(mime);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Frames go to mSurface rather than to ByteBuffers, which is why the render thread only
		// releases output buffers.
		mVideoDecoder.configure(mVideoFormat, mSurface, null, 0);
	}

	public void stopAudioDecodeThread() {

		// Spins on the calling thread until the output thread finishes teardown; it returns at
		// once when no thread is running.
		if (mAudioOutputRunning == true) {
			// Reset before the running flag is cleared, so the wait can end only on the thread's
			// own final write after it leaves its loop.
			mIsAudioDecodeThreadStopped = false;
			mAudioOutputRunning = false;

			while (mIsAudioDecodeThreadStopped == false);
		}
	}

	public void stopVideoRenderThread() {
		// As on the audio path, only waits when the render thread is running.
		if (mVideoOutputRunning == true) {
			// The render thread sets this true only after releasing the codec and any Surface made
			// from the texture.
			mIsVideoRenderThreadStopped = false;
			mVideoOutputRunning = false;
			while (mIsVideoRenderThreadStopped == false);
		}
	}

	
	/**
	 * Queue the audio data.
	 * 
	 * @param data
	 *            data to queue
	 * @param dataLen
	 *            length of the data
	 * @return true if successful, otherwise false
	 */
	public boolean putAudioData(byte[] data, int dataLen) {
		int bufIdx = -1;
		try {
			// A timeout of -1 blocks until the codec frees an input buffer. mAudioInBufs must
			// already be set by runAudioOutputThread.
			bufIdx = mAudioDecoder.dequeueInputBuffer(-1);
		} catch (IllegalStateException e) {
			Log.d("HardwareDecoder.putAudioData()",
					"[Android RX] IllegalStateException (1) ");
			return false;
		}

		if (bufIdx < 0) {
			Log.e("HardwareDecoder.putAudioData()",
					"[Android RX] Dequeue in-buf timeout :(");
			return false;
		} else {
			ByteBuffer buf = mAudioInBufs[bufIdx];
			((Buffer) buf).clear();
			// Drops the first 7 bytes of each packet, so dataLen must be at least 7; e.g. a
			// 207-byte packet queues 200 bytes.
			buf.put(data, 7, dataLen - 7);
			try {
				// Presentation time and flags are 0 for every packet.
				mAudioDecoder.queueInputBuffer(bufIdx, 0, dataLen - 7, 0, 0);
			} catch (IllegalStateException e) {
				Log.e("HardwareDecoder.putAudioData()",
						"[Android RX] IllegalStateException (2) ");
				return false;
			}
			return true;
		}
	}

	public boolean putVideoData(byte[] data, int dataLen) {
		// Null once the render thread has ended and released the decoder, so the call returns
		// false.
		if(mVideoDecoder == null)
			return false;
		else {
                int bufIdx = -1;
		try {
			// Blocks until an input buffer frees up, as on the audio path.
			bufIdx = mVideoDecoder.dequeueInputBuffer(-1);
		} catch (IllegalStateException e) {
			Log.d("HardwareDecoder.putVideoData()",
					"[Android RX] IllegalStateException (1) ");
			return false;
		}
		if (bufIdx < 0) {

			Log.d("HardwareDecoder.putVideoData()",
					"[Android RX] IllegalStateException (2) ");

			return false;
		} else {
			ByteBuffer buf = mVideoInBufs[bufIdx];
			((Buffer) buf).clear();
			// Copies the whole packet from offset 0, unlike the audio path, which drops 7 bytes.
			buf.put(data, 0, dataLen);
			try {
				// Waits in 3 ms steps while more than 5 frames are unreleased; e.g. at 6 the next
				// call waits until the render thread brings it to 5. The null check lets a stop
				// end the wait.
				while (m_TotalCountInQueue > 5 && mVideoDecoder != null)
					try {
						Thread.sleep(3);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				// The render thread may have released and nulled the decoder during the wait.
				if(mVideoDecoder == null)
					return false;
				
				mVideoDecoder.queueInputBuffer(bufIdx, 0, dataLen, 0, 0);
				// Incremented only after a successful queue, so the render thread never waits for
				// output from a frame that never went in.
				synchronized (m_lock) {
					m_TotalCountInQueue++;
				}
			} catch (IllegalStateException e) {

				Log.d("HardwareDecoder.putVideoData()",
						"[Android RX] IllegalStateException (3) ");
				return false;
			}
			return true;
		}
	}}

	/**
	 * Run a thread to output the decoded audio data.
	 */
	public void runAudioOutputThread() {
		// Must run before any putAudioData, which indexes mAudioInBufs.
		mAudioDecoder.start();
		mAudioInBufs = mAudioDecoder.getInputBuffers();
		mAudioOutBufs = mAudioDecoder.getOutputBuffers();
		// Set before the thread starts, so a stop that comes before run() still waits and ends it.
		mAudioOutputRunning = true;

		new Thread() {

			private final String LOG_TAG = "HardwareDecoder.runAudioOutputThread()";

			private int mBufIdx;
			private MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();

			public void run() {

				while (mAudioOutputRunning) {
					try {
						// A timeout of 0 returns at once; a result of -1 (try again later) takes
						// the empty branch, and the loop polls again.
						mBufIdx = mAudioDecoder.dequeueOutputBuffer(mBufInfo,
								0);
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG,
								"Error happened, trying to restart audio decoder :(");

						// Rebuild: createAudioDecoder makes and configures a fresh codec from the
						// saved fields, and its buffer arrays replace the old ones before the loop
						// resumes.
						mAudioDecoder.stop();
						mAudioDecoder.release();

						createAudioDecoder(mAudioMime, mSampleRate, mChannels,
								mAudioCallback);

						mAudioDecoder.start();
						mAudioInBufs = mAudioDecoder.getInputBuffers();
						mAudioOutBufs = mAudioDecoder.getOutputBuffers();

						Log.w(LOG_TAG, "Audio decoder restarted! ");

						continue;
					}

					if (mBufIdx == -1) {

					}

					else if (mBufIdx >= 0) {
						ByteBuffer buf = mAudioOutBufs[mBufIdx];
						// Copies the output into the shared array so that the codec buffer can be
						// released right after the callback.
						buf.get(mAudioOutBuf, 0, mBufInfo.size);
						((Buffer) buf).clear();

						mAudioCallback.onAudioDecoded(mAudioOutBuf,
								mBufInfo.size);
						mAudioDecoder.releaseOutputBuffer(mBufIdx, false);
					}

					else if (mBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.w(LOG_TAG, "Audio Output buffers changed!");
						// From now on, indices from later dequeues refer to this new array.
						mAudioOutBufs = mAudioDecoder.getOutputBuffers();
					}

					else if (mBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						Log.w(LOG_TAG, "Audio New format: "
								+ mAudioDecoder.getOutputFormat());
					}

					else {
						Log.e(LOG_TAG, "Impossible to get there :(");
					}
				}

				// The thread, not stopAudioDecodeThread, tears down the codec, and it sets the
				// stopped flag only afterwards.
				mAudioDecoder.stop();
				mAudioDecoder.release();
				mAudioDecoder = null;

				mIsAudioDecodeThreadStopped = true;
			}
		}.start();
	}

	/**
	 * Run a thread to output the rendered video data.
	 */
	public void runVideoOutputThread() {

		Log.d("HardwareDecoder", "runVideoOutputThread");
		// Must run before any putVideoData, which indexes mVideoInBufs.
		mVideoDecoder.start();
		mVideoInBufs = mVideoDecoder.getInputBuffers();
		Log.d("HardwareDecoder", "mVideoInBufs:" + mVideoInBufs);
		// As on the audio path, set before the thread starts.
		mVideoOutputRunning = true;

		new Thread() {

			private final String LOG_TAG = "HardwareDecoder.runVideoOutputThread()";

			private int mBufIdx;
			private MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();
			// Fetched on the calling thread when the thread object is built.
			ByteBuffer[] outputBuffers = mVideoDecoder.getOutputBuffers();

			public void run() {
				while (mVideoOutputRunning) {
					// With nothing queued no output can arrive, so the loop sleeps 3 ms instead of
					// calling dequeue.
					if (m_TotalCountInQueue < 1) {
						try {
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					try {
						// Waits up to 1000 microseconds for a decoded frame.
						mBufIdx = mVideoDecoder
								.dequeueOutputBuffer(mBufInfo, 1000);

					} catch (IllegalStateException e) {
						Log.e(LOG_TAG,
								"[Android RX] Error happened, trying to restart video decoder :(");

						// Rebuilds the codec on the same surface from the saved settings, then
						// starts it and fetches its new input buffers.
						mVideoDecoder.stop();
						mVideoDecoder.release();

						createVideoDecoder(mVideoMime, mWidth, mHeight,
								mSurface);

						mVideoDecoder.start();
						mVideoInBufs = mVideoDecoder.getInputBuffers();
						synchronized (m_lock) {
							// The frames in flight went with the old codec.
							m_TotalCountInQueue = 0;
						}

						Log.e(LOG_TAG, "[Android RX] Video decoder restarted! ");

						continue;
					}

					if (mBufIdx == -1) {

					}

					else if (mBufIdx >= 0) {
						// releaseOutputBuffer(true) renders a non-empty buffer to the surface; an
						// empty one is released without rendering.
						boolean doRender = (mBufInfo.size != 0);

  						mVideoDecoder.releaseOutputBuffer(mBufIdx, doRender);
  						
  						synchronized (m_lock) {
  							// One frame's output is released, which frees a slot for the throttle
  							// in putVideoData.
  							m_TotalCountInQueue--;
						}
						
					}

					else if (mBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

						Log.w(LOG_TAG, "[Android RX] Video Output buffers changed!");
						outputBuffers = mVideoDecoder.getOutputBuffers();
					}

					else if (mBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

						Log.w(LOG_TAG, "[Android RX] Video New format: " + mVideoDecoder.getOutputFormat());
						// The color format is read only to log its name.
						int colorFormat = mVideoDecoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
						
						printColorFormat(colorFormat);
					}

					else {
						Log.e(LOG_TAG, "[Android RX] Impossible to get there :(");
					}
				}

				// Teardown happens here on the render thread; stopVideoRenderThread only waits for
				// it.
				mVideoDecoder.stop();
				mVideoDecoder.release();
				mVideoDecoder = null;
				// A Surface made here from the texture is released with its decoder.
				if (m_sTexture != null)
					mSurface.release();

				mIsVideoRenderThreadStopped = true;
				Log.d("HardwareDecoder", "[Android RX] runVideoOutputThread" + " End");

			}
		}.start();
	}

	/**
	 * Converts an NV21 frame (a full Y plane followed by interleaved V/U pairs, one pair per 2x2
	 * block) to ints. data needs at least width*height*3/2 bytes, and width and height should be
	 * even.
	 */
	public static int[] convertYUV420_NV21toRGB8888(byte[] data, int width,
			int height) {
		int size = width * height;
		int u, v, y1, y2, y3, y4;

		// i percorre os Y and the final pixels
		// k percorre os pixles U e V
		int[] pixels = new int[size];
		// Walks two Y rows at a time: each step handles a 2x2 block sharing one chroma pair, and
		// the interleaved chroma plane starts at width*height, V first as NV21 has it.
		for (int i = 0, k = 0; i < size; i += 2, k += 2) {
			y1 = data[i] & 0xff;
			y2 = data[i + 1] & 0xff;
			y3 = data[width + i] & 0xff;
			y4 = data[width + i + 1] & 0xff;

			v = data[size + k] & 0xff;
			u = data[size + k + 1] & 0xff;
			u = u - 128;
			v = v - 128;

			pixels[i] = convertYUVtoRGB(y1, u, v);
			pixels[i + 1] = convertYUVtoRGB(y2, u, v);
			pixels[width + i] = convertYUVtoRGB(y3, u, v);
			pixels[width + i + 1] = convertYUVtoRGB(y4, u, v);

			// After the last block of a row pair, skips the second row, which was already filled;
			// e.g. width 4: i=0 fills 0,1,4,5 and i=2 fills 2,3,6,7, then i becomes 6 and the loop
			// step makes it 8.
			if (i != 0 && (i + 2) % width == 0)
				i += width;
		}

		return pixels;
	}

	private static int convertYUVtoRGB(int y, int u, int v) {
		int r, g, b;

		// Each channel is luma plus weighted chroma, clamped to 0–255; e.g. y=128 with u=v=0 gives
		// 0xff808080.
		r = y + (int) (1.402f * v);
		g = y - (int) (0.344f * u + 0.714f * v);
		b = y + (int) (1.772f * u);
		r = r > 255 ? 255 : r < 0 ? 0 : r;
		g = g > 255 ? 255 : g < 0 ? 0 : g;
		b = b > 255 ? 255 : b < 0 ? 0 : b;
		// Alpha is in the top byte, blue in bits 16–23, green in bits 8–15 and red in the lowest
		// byte.
		return 0xff000000 | (b << 16) | (g << 8) | r;
	}

	/**
	 * Create CSD-0 for AAC audio format.
	 * 
	 * Packs audioObjectType (5 bits), samplingFrequencyIndex (4 bits) and
	 * channelConfiguration (4 bits).
	 */
	private ByteBuffer createAacCsd0Bitpacking(int sampleRate, int chanNum) {
		int aacFreqIdx, aacChanCfg;

		// Maps the rate to its AAC sampling frequency index; any rate not listed falls back to
		// index 4, the 44100 entry.
		switch (sampleRate) {
		case 96000:
			aacFreqIdx = 0x0;
			break;
		case 88200:
			aacFreqIdx = 0x1;
			break;
		case 64000:
			aacFreqIdx = 0x2;
			break;
		case 48000:
			aacFreqIdx = 0x3;
			break;
		case 44100:
			aacFreqIdx = 0x4;
			break;
		case 32000:
			aacFreqIdx = 0x5;
			break;
		case 24000:
			aacFreqIdx = 0x6;
			break;
		case 22050:
			aacFreqIdx = 0x7;
			break;
		case 16000:
			aacFreqIdx = 0x8;
			break;
		case 12000:
			aacFreqIdx = 0x9;
			break;
		case 11025:
			aacFreqIdx = 0xa;
			break;
		case 8000:
			aacFreqIdx = 0xb;
			break;
		case 7350:
			aacFreqIdx = 0xc;
			break;
		default:
			aacFreqIdx = 0x4;
		}

		// The channel count goes in unchanged as the channel configuration.
		aacChanCfg = chanNum;

		byte[] csd0 = new byte[2];

		// "mp4a.40.2": audioObjectType = 2
		csd0[0] = (byte) (0x10 + (aacFreqIdx >> 1));
		// 0x10 puts object type 2 in the top five bits, and the top three index bits go below it.
		// This byte holds the last index bit and the configuration; e.g. 44100 stereo gives 0x12
		// then 0x10.
		csd0[1] = (byte) (((aacFreqIdx & 0x01) << 7) + (aacChanCfg << 3));

		return ByteBuffer.wrap(csd0);
	}

	/* Color Format Static Codes */
	final static int m_I420 = 19;
	final static int m_NV12 = 21;
	final static int m_COLOR_FormatYUV420PackedSemiPlanar = 39;
	final static int m_COLOR_TI_FormatYUV420PackedSemiPlanar = 0x7F000100;
	final static int m_Nvidia_Dummy1 = 20;

	/**
	 * Only logs; any value not among these constants logs as unknown.
	 */
	private static void printColorFormat(int colorFormat) {

		switch (colorFormat) {
		case m_I420:
			Log.d("HardwareDecoder", "color format - COLOR_FormatYUV420Planar!");
			break;
		case m_Nvidia_Dummy1:
			Log.d("HardwareDecoder", "color format - COLOR_FormatYUV420PackedPlanar!");
			break;
		case m_NV12:
			Log.d("HardwareDecoder", "color format - COLOR_FormatYUV420SemiPlanar!");
			break;
		case m_COLOR_FormatYUV420PackedSemiPlanar:
			Log.d("HardwareDecoder", "color format - COLOR_FormatYUV420PackedSemiPlanar!");
			break;
		case m_COLOR_TI_FormatYUV420PackedSemiPlanar:
			Log.d("HardwareDecoder", "color format - COLOR_TI_FormatYUV420PackedSemiPlanar!");
			break;
		default:
			Log.d("HardwareDecoder", "color format - unknown");
		}

	}

}
