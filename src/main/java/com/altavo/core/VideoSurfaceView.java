/*
 * Shows a received audio/video stream on up to four SurfaceViews held in static slots. In software
 * mode, frames are drawn as a bitmap into slot 0; in hardware mode, each slot's Surface goes to a
 * HardwareDecoder. The call order is: initializeVideoSurfaceView builds the views, then
 * surfaceCreated lays them out in a 2x2 grid, then surfaceChanged captures the Surfaces once and
 * sets mInit. Native callbacks then report the stream format (nativeGotAvInfo) and feed H.264 and
 * AAC data, until stopPlay tears down. Slot 0 also carries the play flag, the bitmap and the FPS
 * and bandwidth statistics.
 */
package com.altavo.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Sets the size of every per-slot array and the bound of every slot loop.
	 */
	private static final int MAX_DECODER_NUMBER = 4;

	// View for hardware decoder
	public static VideoSurfaceView[]  sVideoSurface = new VideoSurfaceView[MAX_DECODER_NUMBER];
	/**
	 * Static, so it holds the context of the most recently constructed view; setVideoSize reads
	 * the window service from it.
	 */
	static Context mContext;
	
	/**
	 * Shared frame bitmap for the software path. setImageBuffer creates it lazily from
	 * renderImage, and stopPlay clears it.
	 */
	public static Bitmap mBitmap = null;
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * bmpRect stores the source frame size in right/bottom; screenRect is where that frame lands
	 * on the view.
	 */
	Rect bmpRect = new Rect();
	Rect screenRect = new Rect();
	
	public boolean mIsPlay = false;
	boolean mIsVideoSetting = false;
	boolean mIsAudioSetting = false;
	
	
	/**
	 * Window in milliseconds after which both the FPS and the bandwidth figures are recomputed.
	 */
	final long mUpdateTime = 1000;
	final boolean mDebugInfo = false;
	
	/**
	 * Volatile, so values written on the UI thread by onTouchEvent are visible to other threads
	 * that read them.
	 */
	volatile float touched_x, touched_y;
	volatile boolean touched = false;
	
	
	public VideoSurfaceView(Context context) {
		super(context);
		Log.d("VideoSurfaceView", "[Android RX] VideoSurfaceView");
		mContext = context;
		// Registering the callback is what triggers setVideoSize and the Surface capture when the
		// surface appears.
		this.getHolder().addCallback(this);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

	/**
	 * Only empty slots get new views, so repeated calls reuse existing ones. In software mode,
	 * slot 0's source and destination rectangles both start at full-screen size, so drawing is 1:1
	 * until setImageBuffer recomputes them. Always returns true.
	 */
	public static boolean initializeVideoSurfaceView(Context context, int nScreenWidth, int nScreenHeight, boolean bHardwareDecode)
	{
		mHardwareDecode = bHardwareDecode;
		for (int i = 0; i < MAX_DECODER_NUMBER; i++)
		{
			if (sVideoSurface[i] == null)
			{
				sVideoSurface[i] = new VideoSurfaceView(context);
				sVideoSurface[i].setKeepScreenOn(true);
			}
		}
		if (bHardwareDecode == false)
		{
			sVideoSurface[0].mScreenWidth = nScreenWidth;
			sVideoSurface[0].mScreenHeight = nScreenHeight;
			
			sVideoSurface[0].bmpRect.left = 0;
			sVideoSurface[0].bmpRect.top = 0;
			sVideoSurface[0].bmpRect.right = sVideoSurface[0].mScreenWidth;
			sVideoSurface[0].bmpRect.bottom = sVideoSurface[0].mScreenHeight;

			sVideoSurface[0].screenRect.left = 0;
			sVideoSurface[0].screenRect.top = 0;
			sVideoSurface[0].screenRect.right = nScreenWidth;
			sVideoSurface[0].screenRect.bottom = nScreenHeight;
			PMPlayerAndroid.getPMPlayer().setScreenResolution(sVideoSurface[0].mScreenWidth, sVideoSurface[0].mScreenHeight);
			sVideoSurface[0].mIsPlay = true;
		}
		else
		{
			// Decoders are only created in hardware mode, and only in empty slots.
			for (int i = 0; i < MAX_DECODER_NUMBER; i++) 
			{
				if (mHwDecoder[i] == null)
				{
					mHwDecoder[i] = new HardwareDecoder(i);
				}
			}
			AudioRenderHelper.initAudioTrack(); //initialize AudioTrack
		}
		return true;
	}
	
    private static void setVideoSize()
    {
    	//set size for four video renderers
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
		// Slot index is j*2+i, with i as the column and j as the row. On a 1920x1080 display each
		// view is 960x540, and slot 3 (i=1, j=1) gets margins of 960 and 540.
		for (int i = 0; i < 2; i++) 
		{
			for (int j = 0; j < 2; j++) 
			{
				cameraFL[j*2+i] =  new FrameLayout.LayoutParams(size.x/2, size.y/2, Gravity.TOP);
				cameraFL[j*2+i].setMargins(size.x/2*i, size.y/2*j, 0, 0);
				sVideoSurface[j*2+i].setLayoutParams(cameraFL[j*2+i]);
			}
		}
    }
    
	static FrameLayout.LayoutParams[] cameraFL = new FrameLayout.LayoutParams[4];

	/**
	 * Sizes the software frame and fits it to slot 0's screen. A frame that fits is centred
	 * unscaled: 640x480 on 1280x720 gives x=320, y=120. A larger frame is scaled to keep its
	 * aspect ratio: 1920x800 (ratio 2.4) on 1280x720 (ratio 1.78) is wider, so w=1280,
	 * h=(int)(1280/2.4)=533 and y=(720-533)/2=93.
	 */
	@SuppressLint("NewApi")
	public static void setImageBuffer(int width, int height)
	{
		if (sVideoSurface == null) {
			return;
		}
		
		Log.d("VideoSurfaceView", "[Android RX] set buffer resolution: "+width+ "x"+height);
		sVideoSurface[0].bmpRect.left = 0;
		sVideoSurface[0].bmpRect.top = 0;
		sVideoSurface[0].bmpRect.right = width;
		sVideoSurface[0].bmpRect.bottom = height;
		
		// A new bitmap is allocated on every call. Marking it opaque lets drawing skip alpha
		// blending.
		mBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		mBitmap.setHasAlpha(false); 

		int w, h, x, y;
		// Image fits on screen: keep its size
		if( (width<=sVideoSurface[0].mScreenWidth) && (height<=sVideoSurface[0].mScreenHeight) ) {
			w = width;
			h = height;
			
			// Put image to center
			x = (sVideoSurface[0].mScreenWidth - w) / 2;
			y = (sVideoSurface[0].mScreenHeight - h) / 2;
		}
		else {
			float TxAspectRatio = (float)width/(float)height;
			float RxAspectRatio = (float)sVideoSurface[0].mScreenWidth/(float)sVideoSurface[0].mScreenHeight;
			if( TxAspectRatio > RxAspectRatio ) {
				w = sVideoSurface[0].mScreenWidth;
				h = (int)((float)w/TxAspectRatio);
				x = 0;
				y = (sVideoSurface[0].mScreenHeight - h) / 2;
			}
			else {
				h = sVideoSurface[0].mScreenHeight;
				w =  (int)((float)h*TxAspectRatio);
				x = (sVideoSurface[0].mScreenWidth - w) / 2;
				y = 0;
			}
		}
		// If truncation gives a zero width or height, screenRect keeps its previous value.
		if( w==0 || h==0 )
			return;
		
		sVideoSurface[0].screenRect.left = x;
		sVideoSurface[0].screenRect.top = y;
		sVideoSurface[0].screenRect.right = x+w;
		sVideoSurface[0].screenRect.bottom = y+h;
	}
	
	int mScreenWidth;
	int mScreenHeight;
	// decoder
	static boolean mHardwareDecode = false;
	static Surface[] mSurface = new Surface[MAX_DECODER_NUMBER];
	static HardwareDecoder[] mHwDecoder = new HardwareDecoder[MAX_DECODER_NUMBER];			
    static int mVideoWidth = 0;
    static int mVideoHeight = 0;
    static int mAudioSampleRate = 0;
    
    
	/**
	 * Static and shared by all views, so only the first surfaceChanged captures the Surfaces. It
	 * also gates the native data callbacks.
	 */
	static boolean mInit = false;
	/**
	 * Acts only when this view is playing. It clears every slot that has a decoder, including its
	 * Surface and view, so the next initialization builds fresh views.
	 */
	public void stopPlay() 
	{
		if (mIsPlay) {
			Log.d("VideoSurfaceView", "[Android RX] stopPlay!");
			mIsPlay = false;
			for (int i=0; i < MAX_DECODER_NUMBER; i++)
			{
				if (mHwDecoder[i] != null)
				{
					mHwDecoder[i].stopVideoRenderThread();
					mHwDecoder[i].stopAudioDecodeThread();
					mHwDecoder[i] = null;
					if (mSurface[i] != null)
					{
						// release surface
						mSurface[i] = null;
					}
					mBitmap = null;
					if (sVideoSurface[i] != null)
					{
						// release view
						sVideoSurface[i] = null;
					}
				}
			}
			// The views made by the next initialization capture their surfaces again.
			mInit = false;
			AudioRenderHelper.stop();
		}
	}
	
	public void resumePlay() {
		Log.d("VideoSurfaceView", "[Android RX] resumePlay");
		mIsPlay = true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
		Log.d("VideoSurfaceView", "[Android RX] surfaceChanged");
		if (mInit == false)
		{
			if (mHardwareDecode)
			{
				for (int i = 0; i < MAX_DECODER_NUMBER; i++) 
				{
					sVideoSurface[i].setWillNotDraw(false);
					mSurface[i] = sVideoSurface[i].getHolder().getSurface();
				}
			}
			mInit = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setVideoSize();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
    /**
     * Synchronized on the class, so frames from several threads are drawn one at a time. Any
     * exception, such as a null canvas when the surface is not ready, is logged and that frame is
     * dropped.
     */
    public static synchronized void renderImage() {
		try 
		{			
	    	if (sVideoSurface[0].mIsPlay == true)
	    	{
				if (mBitmap == null) {
					setImageBuffer(sVideoSurface[0].bmpRect.right, sVideoSurface[0].bmpRect.bottom);
				}
				Canvas canvas = sVideoSurface[0].getHolder().lockCanvas();

        		// A null source rectangle draws the whole bitmap, scaled into screenRect.
        		canvas.drawBitmap(mBitmap, null, sVideoSurface[0].screenRect, sVideoSurface[0].paint);
				sVideoSurface[0].getHolder().unlockCanvasAndPost(canvas);
				videoDataCount();
	    	}
		} catch (Exception e) {
			Log.i("VideoSurfaceView", String.format("EXCEPTION:%s, %s", e.getMessage(), new Exception().getStackTrace()[0].toString()));
		}
    }
    long mLastTime = 0;
	long mFrameCount = 0;
	float mFPS = 0;
	long mLastTime2 = 0;
	long mVideoBandwidth = 0;
	long mKbps = 0;
	/**
	 * Counts one frame per call and recomputes FPS once more than mUpdateTime has passed. For
	 * example, 30 frames over 1005 ms gives 1000*30/1005 ≈ 29.85.
	 */
	public static void videoDataCount()
	{
		sVideoSurface[0].mFrameCount++;
		if ((SystemClock.elapsedRealtime() - sVideoSurface[0].mLastTime) > sVideoSurface[0].mUpdateTime)
		{
			sVideoSurface[0].mFPS = 1000.0f * ((float)sVideoSurface[0].mFrameCount/(SystemClock.elapsedRealtime() - sVideoSurface[0].mLastTime));
		   	sVideoSurface[0].mLastTime = SystemClock.elapsedRealtime();
		   	sVideoSurface[0].mFrameCount = 0;
		   	if (sVideoSurface[0].mDebugInfo) {
				Log.i("VideoSurfaceView", String.format("Video FPS:%.2f", sVideoSurface[0].mFPS));
			}
		}
 	}
    
	public static void videoDataLength(int length)
	{
		if (sVideoSurface[0] == null) {
			return;
		}
		sVideoSurface[0].mVideoBandwidth += length;
		
		if ((SystemClock.elapsedRealtime() - sVideoSurface[0].mLastTime2) > sVideoSurface[0].mUpdateTime)
		{
			// Bytes are converted to kilobits per second using long integer arithmetic. For
			// example, 250000 bytes over 1250 ms gives 250000*1000*8/1250/1024 = 1562.
			sVideoSurface[0].mKbps = sVideoSurface[0].mVideoBandwidth*1000*8/(SystemClock.elapsedRealtime() - sVideoSurface[0].mLastTime2)/1024;  //Kbps
		   	sVideoSurface[0].mLastTime2 = SystemClock.elapsedRealtime();
		   	sVideoSurface[0].mVideoBandwidth = 0;
		}
 	}
	/**
	 * Returns the field itself, so changes made by the caller alter the source size that
	 * renderImage uses.
	 */
	public Rect getBitmapRectangle()
	{
		Rect tmpRect;
		tmpRect = bmpRect;
		return tmpRect;
	}
	
	public float getFPS()
	{
		return mFPS;
	}
	public long getVideoBandwidth()
	{
		return mKbps;
	}	
	/**
	 * Creates the AVC decoder at most once per view, using the shared dimensions from the last
	 * nativeGotAvInfo. A zero size is logged but the decoder is still created.
	 */
	public static void setVideoHardwareDecode(int nIndex)
	{
		if (mHwDecoder[nIndex] == null) {
			return;
		}
		if (sVideoSurface[nIndex] == null) {
			return;
		}
		
		Log.d("VideoSurfaceView", String.format("[Android RX] Idx: %d setVideoHardwareDecode", nIndex));
    	if (sVideoSurface[nIndex].mIsVideoSetting == false)
		{
			sVideoSurface[nIndex].mIsVideoSetting = true;
	    	int w = mVideoWidth;
	    	int h = mVideoHeight;
	    	if (w == 0 || h == 0)
	    	{
	    		Log.d("VideoSurfaceView", "[Android RX] mVideoWidth or mVideoHeight is 0!");
	    	}
	    	mHwDecoder[nIndex].createVideoDecoder("video/avc", w, h, mSurface[nIndex]);
	 		mHwDecoder[nIndex].runVideoOutputThread();
		}
	}
	
	/**
	 * Audio decoding exists only in slot 0 and is configured as two-channel AAC. Decoded PCM goes
	 * straight to AudioRenderHelper.playData.
	 */
	public static void setAudioHardwareDecode()
	{
		if (mHwDecoder[0] == null) 
		{
			return;
		}
		if (sVideoSurface[0] == null) 
		{
			return;
		}
		
		Log.d("VideoSurfaceView", "[Android RX] setAudioHardwareDecode");
    	if (sVideoSurface[0].mIsAudioSetting == false)
    	{
    		sVideoSurface[0].mIsAudioSetting = true;
	    	mHwDecoder[0].createAudioDecoder("audio/mp4a-latm", mAudioSampleRate, 2, new HardwareDecoder.OnAudioDecodedCallback() {
	            @Override
	            public void onAudioDecoded(byte[] audioData, int size) {
	            	AudioRenderHelper.playData(audioData, size);
	           }
	    	});
	    	mHwDecoder[0].runAudioOutputThread();
    	}
	}
	//call from native
	public static void nativeGotH264Data(byte[] data, int len)
	{	
		if (mInit == false || mHwDecoder[0]==null || sVideoSurface[0] == null) {
			return;
		}
		if (sVideoSurface[0].mIsPlay)
		{
			if (mHwDecoder[0].putVideoData(data, len) == false)
			{
				Log.d("VideoSurfaceView", "[Android RX] Failed to putVideoData!");
			}
			//add source video bandwidth
			videoDataLength(len);
			videoDataCount();
		}
	}
	//call from native
	public static void nativeGotAacData(byte[] data, int len)
	{	
		if (mInit == false || mHwDecoder[0]==null || sVideoSurface[0] == null) {
			return;
		}		
		if (sVideoSurface[0].mIsPlay)
    	{
			if(mHwDecoder[0].putAudioData(data, len) == false)
			{
				Log.d("VideoSurfaceView", "[Android RX] Failed to putAudioData!");				
			}
    	}
	}
	/**
	 * Returns false if the surfaces are not captured or the slot is empty. Otherwise it stores the
	 * format globally, sets that slot's source size, configures the decoders, starts audio, marks
	 * slot 0 as playing and returns true.
	 */
	public static boolean nativeGotAvInfo(int nIndex, int nVideoWidth, int nVideoHeight, int nAudioSampleRate)
	{
		boolean bret = false;
		if (mInit == false || mHwDecoder[nIndex] == null || sVideoSurface[nIndex] == null) 
		{
			return bret;
		}

		mVideoWidth = nVideoWidth;
		mVideoHeight = nVideoHeight;
		mAudioSampleRate = nAudioSampleRate;

		sVideoSurface[nIndex].bmpRect.right = mVideoWidth;
		sVideoSurface[nIndex].bmpRect.bottom = mVideoHeight;

		setVideoHardwareDecode(nIndex);
		setAudioHardwareDecode();
		
		AudioRenderHelper.play();
		sVideoSurface[0].mIsPlay = true;
		bret = sVideoSurface[0].mIsPlay;
		
		return bret;
	}
	
	/**
	 * Touch state stays true from down through move and turns false on up, cancel or outside.
	 * Returning true consumes each event, so the follow-up moves and up events are delivered here.
	 * Unmasked pointer actions fall through to the default case.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		touched_x = event.getX();
		touched_y = event.getY();
		
		int action = event.getAction();
		switch(action)
		{
			case MotionEvent.ACTION_DOWN:
				touched = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				touched = true;
				break;

			case MotionEvent.ACTION_UP:
				touched = false;
				break;
	
			case MotionEvent.ACTION_CANCEL:
				touched = false;
				break;
	
			case MotionEvent.ACTION_OUTSIDE:
				touched = false;
				break;
	
			default:
				break;
		}
		return true;
	}
}
