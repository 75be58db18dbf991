/*
 * Mirrors the screen of a MediaProjection into a virtual display and hands the frames, one at a
 * time, to native code through static state. The EncoderType setting chooses the path. With 0, an
 * ImageReader receives RGBA frames on a handler thread, and each frame is converted to NV21 bytes
 * in byteData. With 1, a hardware H.264 MediaCodec feeds the display, and an encoder thread copies
 * each output buffer into byteData, calls native sendDataTo, and spins until DataReady sets
 * nextData. setDataTo stores the native destination, tears down any running capture and builds a
 * new one; mMediaProjection, mApp and the origin sizes must be set before that.
 */
package com.altavo.screencast;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.altavo.activitycontrol.ApplicationMain;

import java.nio.ByteBuffer;

import nss.model.AppSetting;

public class ScreenData
{
	private static String TAG = "ScreenData";
		
	/**
	 * Default instance: only the first object constructed takes this slot, until
	 * releaseDefaultScreenData clears it.
	 */
	private static ScreenData g_ScreenData = null;

	private static Bitmap m_data = null;
	/**
	 * Single-slot handoff between the producer (image listener or encoder thread) and the consumer
	 * (getFrameData or native code); null means no frame is pending, and a new frame overwrites
	 * one not yet taken.
	 */
	private static volatile byte[] byteData;
	/**
	 * Native context passed to sendDataTo with every frame.
	 */
	private static long dataTo = 0;	
	/**
	 * Cleared by sendData and set by DataReady; the encoder thread holds its output buffer until
	 * this turns true.
	 */
	private static volatile boolean nextData = false;
	
	private static int m_VideoWidth;
	private static int m_VideoHeight;
	
	public static ApplicationMain mApp;
	public static MediaProjection mMediaProjection;
    public static VirtualDisplay mVirtualDisplay = null;
	public static ImageReader mImageReader;
	public static Surface mSurface = null;
	
	public static MediaCodec mMediaCodec = null;
    public static Thread HardwareEncoderThread;
	
    /**
     * Real screen size and density; the _Modified sizes are what is captured, after
     * transformateResolution.
     */
    public static int mWidthPixels_Origin;
    public static int mHeightPixels_Origin;
    public static int mDensity_Origin;	
	public static int mWidthPixels_Modified;
    public static int mHeightPixels_Modified;
	
    public static HandlerThread mDataHandleThread;
    public static Handler mDataHandler;
	
	
	
	/**
	 * Only the first instance becomes the default returned by getDefaultScreenData.
	 */
	public ScreenData()
	{
		if (g_ScreenData == null)
		    g_ScreenData = this;		
	}
	
	public static ScreenData getDefaultScreenData()
	{
		return g_ScreenData;
	}
	
	public static void releaseDefaultScreenData()
	{
		if (g_ScreenData != null)
			g_ScreenData = null;
	}
	
	/**
	 * Replaces the reference only; the previous bitmap is not recycled here.
	 */
	public static void setData(Bitmap input)
	{
		if (m_data != null)
		{
			m_data = null;
		}
		m_data = input;
	}
	
	public static Bitmap getData()
	{
		return m_data;
	}
	
	/**
	 * Converts the held bitmap at the current video size; getNV21 recycles it, so each stored
	 * bitmap yields one byte frame.
	 */
	public static void setByteData()
	{
		if (m_data != null)
		    byteData = getNV21(m_VideoWidth, m_VideoHeight, m_data); 		
	}
	
	public static byte[] getByteData()
	{
		return byteData;
	}
	
    /**
     * Reads width*height pixels from the top-left with a row stride of width, so padded columns to
     * the right are skipped. It returns width*height*3/2 bytes; for 1280x720 that is 921600 luma
     * bytes plus 460800 chroma bytes, 1382400 in all. The input bitmap is recycled.
     */
    static byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) 
    {
        int[] argb = new int[inputWidth * inputHeight];
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
        scaled.recycle();
 
        return yuv;
    }
 
    /**
     * Integer RGB-to-YUV conversion into a full-resolution Y plane, followed by interleaved V,U
     * pairs, one pair per 2x2 block. Worked example for white (255,255,255): Y =
     * ((220*255+128)>>8)+16 = 219+16 = 235, and U = ((0+128)>>8)+128 = 128. Each result is clamped
     * to 0..255 before being cast to a byte.
     */
    static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) 
    {
        final int frameSize = width * height;
        int yIndex = 0;
        // Chroma starts right after the width*height luma bytes.
        int uvIndex = frameSize;
        int index = 0;
        int a, R, G, B, Y, U, V;     
        
        for (int j = 0; j < height; j++) 
        {
            for (int i = 0; i < width; i++) 
            {
            	a = (argb[index] & 0xff000000) >> 24; // a is not used obviously
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;
                // well known RGB to YUV algorithm
                
                Y = ( (  66 * R + 129 * G +  25 * B + 128) >> 8) +  16;
                U = ( ( -38 * R -  74 * G + 112 * B + 128) >> 8) + 128;
                V = ( ( 112 * R -  94 * G -  18 * B + 128) >> 8) + 128;              
                
                // Y
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                
                // Chroma is taken from the top-left pixel of each 2x2 block. index%2 follows the
                // column only when the width is even; then (width/2)*(height/2) pairs fill the
                // remaining frameSize/2 bytes exactly.
                if (j % 2 == 0 && index % 2 == 0)
                {
                	// Cr (V)
                    yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    // Cb (U)
                    yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U)); 
                }

                index ++;
            }
        }
    }	    
	
	public static void setVideoHeight(int height)
	{
		m_VideoHeight = height;
	}
	
	public static int getVideoHeight()
	{
		return m_VideoHeight;
	}
	
	public static void setVideoWidth(int width)
	{
		m_VideoWidth = width;
	}
	
	public static int getVideoWidth()
	{
		return m_VideoWidth;
	}	
	
	/**
	 * Polls every 2 ms for up to 2500 tries (at least 5 s) and returns null on timeout or
	 * interrupt. It clears the slot after reading, so each frame is returned once.
	 */
	public static byte[] getFrameData()
	{
		int wait_count = 0;
		
		while (byteData == null)
		{
			try {
				Thread.sleep(2);
				wait_count++;
				if ((wait_count >= 2500) && (byteData == null))
					return null;
			} 
			catch (InterruptedException e) 
			{
				return null;
			}
		}   
		
		byte[] temp = byteData;
		byteData = null; 
		return temp;	
	}
	
	/**
	 * 12 bits per pixel matches the 1.5 bytes per pixel of the NV21 buffer.
	 */
	public static int getBitsPerPixel()
	{
		return 12;	    
	}

	/**
	 * A null array is ignored, so any pending frame stays in place.
	 */
	public static void setByteDataFromByteArrayForH264(byte[] data)
	{
		if (data != null)
		{
			byteData = data;
		}
	}       
	
	/**
	 * Switches the destination by stopping any capture and creating a new one.
	 */
	public static void setDataTo(long requester)
	{
		dataTo = requester;

		// stopMediaCodec clears mVirtualDisplay on this thread, so the wait below normally ends at
		// once.
		if (mVirtualDisplay != null)
		    stopMediaCodec();		
		
		int wait_count = 0;
		
		while (mVirtualDisplay != null)
		{
			try {
				Thread.sleep(2);
				wait_count++;
				if ((wait_count >= 2500) && (mVirtualDisplay != null))
					break;
			} 
			catch (InterruptedException e) 
			{
				break;
			}
		}		
		
		// Runs even when the wait timed out or was interrupted.
		createVirtualDisplay();
	}
	
	/**
	 * nextData is cleared before the handoff so that a DataReady call made during sendDataTo is
	 * not lost.
	 */
	public static void sendData()
	{
		nextData = false;
		sendDataTo(dataTo, byteData);
	}
	
	public static void stopData()
	{
	}
	
	/**
	 * Marks the pending frame as consumed and releases the encoder thread waiting on getNext.
	 */
	public static void DataReady()
	{
		byteData = null;
		nextData = true;
	}
	
	public static boolean getNext()
	{
		return nextData;
	}
	
	public static void requestData(int inputobject)
	{
		OnData(inputobject);
	}
	
	
	/**
	 * Reports whether a frame is pending without taking it.
	 */
	public static boolean OnDataRequest()
	{
		if (byteData != null)
		    return true;
		else
		    return false;	
	}
	
	/**
	 * Interrupts and drops the encoder thread before resetting and releasing the codec; the image
	 * reader path has neither. Reset can throw when the codec is in the wrong state, and that is
	 * ignored so the display references are still cleared.
	 */
	public static void stopMediaCodec()
	{
		if (HardwareEncoderThread != null)
		{
			HardwareEncoderThread.interrupt();
			HardwareEncoderThread = null;
		}
	    try
	    {
	        if (mMediaCodec != null)
	        {
	            mMediaCodec.reset();
	            mMediaCodec.release();
	        }
	    }catch(IllegalStateException e){}		

	    // Runs even when reset threw, so the display, reader and thread are always torn down.
	    resetVirtualDisplay();		
	}
	
	/**
	 * Releases the display before closing the reader whose surface it renders into, then quits the
	 * handler thread. The references are nulled so that createVirtualDisplay builds fresh objects.
	 */
	public static void resetVirtualDisplay()
	{
		if (mVirtualDisplay != null)
			mVirtualDisplay.release();
		if (mImageReader != null)
			mImageReader.close();
		if (mDataHandleThread != null)
			mDataHandleThread.quit();
		mImageReader = null;
		mDataHandleThread = null;
		mSurface = null;
	    mVirtualDisplay = null;		
	}
	
	public static void createVirtualDisplay()
	{		
		// 0 selects the ImageReader path and 1 the H.264 path; any other value creates no display.
		int EncoderType = AppSetting.GetDefaultSetting().EncoderType();
		
		if (EncoderType == 0)
		{
	        // The size must be fixed before the reader is allocated, because the reader, the video
	        // size and the display all use it.
	        transformateResolution();
	        setVideoHeight(mHeightPixels_Modified);
	        setVideoWidth(mWidthPixels_Modified);
	        
	        // Up to 5 images can be held at once; the listener always takes the newest one.
	        mImageReader = ImageReader.newInstance(mWidthPixels_Modified, mHeightPixels_Modified, PixelFormat.RGBA_8888, 5);
            mSurface = mImageReader.getSurface();
	        
            // Display callbacks and frame conversion run on this thread rather than on the
            // caller's.
            mDataHandleThread = new HandlerThread("dataHandleThread");
            mDataHandleThread.start();
            
            mDataHandler = new Handler(mDataHandleThread.getLooper());	        

	        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture", mWidthPixels_Modified, mHeightPixels_Modified, mDensity_Origin,
	                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, mDataHandler);
	        
	        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() 
	        {
	            @Override
	            public void onImageAvailable(ImageReader reader) 
	            {
	            	Image img = null;
	            	try 
	                {
	                    // acquireLatestImage drops older queued images, so only the newest frame
	                    // is converted.
	                    img = reader.acquireLatestImage();
	                    if (img != null)
	                    {          
	                        Image.Plane[] planes = img.getPlanes();
	                        if(planes[0].getBuffer() != null)
	                        {
	                            // Rows may be padded past the width; the NV21 conversion reads only the width.
	                            Bitmap bitmap = Bitmap.createBitmap(mApp.mDisplayMetrics, planes[0].getRowStride() / planes[0].getPixelStride(), mHeightPixels_Modified, Bitmap.Config.ARGB_8888);
	                            ByteBuffer buffer = planes[0].getBuffer();
	                            // copyPixelsFromBuffer needs the bitmap's rows to match the
	                            // buffer's. For a width of 1280 with a row stride of 5184 bytes
	                            // and a pixel stride of 4, the bitmap is 1296 pixels wide.
	                            bitmap.copyPixelsFromBuffer(buffer);
	                            	       
	                            setData(bitmap);
	                            setByteData();
	                            
	                            bitmap.recycle();
	                        }
	                        if (img != null) 
	                        {
	                            img.close();
	                        }
	                    }    
	                } 
	                catch (Exception e)
	                {
	                    if (img != null) 
	                    {
	                        img.close();
	                    }
	                }
	                finally
	                {
	                    if (img != null) 
	                    {
	                        img.close();
	                    }
	                }
	            }
	        }, mDataHandler);
		}
		else if (EncoderType == 1)
		{
			mMediaCodec = createH264Encoder();
			if (mMediaCodec != null)
			{
			    // The input surface has to be created after configure and before start, as
			    // MediaCodec requires.
			    mSurface = mMediaCodec.createInputSurface();
				mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture", mWidthPixels_Modified, mHeightPixels_Modified, mDensity_Origin,
    	                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);				
					
			    mMediaCodec.start();
    		    // Drains the encoder output; it must be running for frames to reach native code.
    		    HardwareEncoderThread = new Thread(mHardwareEncoderTask);
    	        HardwareEncoderThread.setPriority(Thread.MAX_PRIORITY); /* highest priority */
    	        HardwareEncoderThread.start();
			}
		}
	}	
	
    /**
     * Surface-input H.264 at 4194304 bit/s (4*1024*1024), 30 fps, with a key frame every 5 s. It
     * returns null when creation or configuration fails, releasing a codec that was already
     * created.
     */
    private static MediaCodec createH264Encoder()
    {
    	MediaCodec codec = null;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", ScreenData.mWidthPixels_Modified, ScreenData.mHeightPixels_Modified);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 4194304);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
 
        try {    	
        	codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } 
        catch (Exception e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
        return codec;
    }
	
	/**
	 * Limits the capture size to the encoder's maximum, capped at 1920x1080, while keeping the
	 * aspect ratio. For example, a 2560x1600 screen exceeds both limits, and 1.6 < 1.78, so ratio
	 * = 1080/1600 = 0.675. That gives 1728x1080, which rounds down to 1728x1072. A screen within
	 * the limits is kept unchanged and is not rounded.
	 */
	private static void transformateResolution()
	{
		double ratio = 1;
		String mimeType = "video/avc";
		
		MediaCodecInfo mci = selectCodec(mimeType);
		Range<Integer> supportWidthRange = mci.getCapabilitiesForType(mimeType).getVideoCapabilities().getSupportedWidths();
		Range<Integer> supportHeightRange = mci.getCapabilitiesForType(mimeType).getVideoCapabilities().getSupportedHeights();
				
		int width_upper = supportWidthRange.getUpper();
		int height_upper = supportHeightRange.getUpper();
		
		if (width_upper >= 1920)
			width_upper = 1920;
		if (height_upper >= 1080)
		    height_upper = 1080;			
		
		if ((mWidthPixels_Origin > width_upper) && (mHeightPixels_Origin <= height_upper))
		{
			ratio = (double)width_upper/mWidthPixels_Origin;
		}
		else if ((mWidthPixels_Origin <= width_upper) && (mHeightPixels_Origin > height_upper))
		{
			ratio = (double)height_upper/mHeightPixels_Origin;
		}
		else if ((mWidthPixels_Origin > width_upper) && (mHeightPixels_Origin > height_upper))
		{
			// Exact floating-point comparison of the two aspect ratios.
			if ((double)mWidthPixels_Origin/mHeightPixels_Origin == (double)width_upper/height_upper)
			{
				// Either side gives the same scale.
				ratio = (double)width_upper/mWidthPixels_Origin;
			}
			else if ((double)mWidthPixels_Origin/mHeightPixels_Origin < (double)width_upper/height_upper)
			{
				ratio = (double)height_upper/mHeightPixels_Origin;
			}
			else if ((double)mWidthPixels_Origin/mHeightPixels_Origin > (float)width_upper/height_upper)
			{
				ratio = (double)width_upper/mWidthPixels_Origin;
			}
		}
		else
		{
			//Original
			mWidthPixels_Modified = mWidthPixels_Origin;
			mHeightPixels_Modified = mHeightPixels_Origin;
			return;
		}
		
		
		// Truncates, then rounds down to a multiple of 16.
		int width_modified = roundDownToMultipleOf16((int)(mWidthPixels_Origin*ratio));
		int height_modified = roundDownToMultipleOf16((int)(mHeightPixels_Origin*ratio));	
		
		mWidthPixels_Modified = width_modified;
		mHeightPixels_Modified = height_modified;
	}
	
	private static int roundDownToMultipleOf16(int n) 
	{
	    // Input of zero or less yields -1, not 0.
	    if (n <= 0) 
	    {
	        return -1;
	    }
	    int i = 0;
	    // i ends as the smallest count with i*16 > n,
	    // so the result is n rounded down to a multiple of 16
	    while(++i*16 <= n);
	    // Example: for n = 1080 the loop stops at i = 68 (1088 > 1080), giving 67*16 = 1072.
	    return (i-1)*16;
	}	
	
    /**
     * Returns the first encoder in the system codec list that lists the MIME type (compared
     * without regard to case), or null when there is none.
     */
    private static MediaCodecInfo selectCodec(String mimeType) 
    {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) 
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // 如果是編碼器則繼續往下走
            if (!codecInfo.isEncoder()) 
            {
                continue;
            }
            // 如果是支援的類型則返回MediaCodecInfo
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) 
            {
                if (types[j].equalsIgnoreCase(mimeType)) 
                {
                    return codecInfo;
                }
            }
        }
        return null;
    }	
    
    /**
     * Reads the low four bits of the fifth byte and reports false for types 1 and 7, and true for
     * every other value. The frame must hold at least 5 bytes.
     */
    static boolean isKeyFrame(byte [] frameData) 
    {
        int TYPE_SLICE = 1;
        int TYPE_SPS = 7;
        int currentType = (frameData[4] & 0x0f);
        if (TYPE_SLICE == currentType || TYPE_SPS == currentType)
        {
            return false;
        }
        return true;
    }	
    
    /**
     * Copies each encoded buffer into byteData and sends it. It waits for DataReady and then
     * releases the buffer, so the codec cannot reuse a buffer still in use. The thread ends on end
     * of stream, on an unknown negative status, on a null buffer, on an IllegalStateException from
     * dequeueing, or on an interrupt while waiting.
     */
    private static Runnable mHardwareEncoderTask=new Runnable()
    {
        @Override
        public void run() 
        {

        	int status;
            boolean done = false;
	        ByteBuffer []encoderOutputBuffers = mMediaCodec.getOutputBuffers();            
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
             
            while (!done) 
            {                
                try
                {
                    // A timeout of -1 blocks until output is available.
                    status = mMediaCodec.dequeueOutputBuffer(info, -1);
                }catch(IllegalStateException e){e.printStackTrace(); return;}
                if (status == MediaCodec.INFO_TRY_AGAIN_LATER) 
                {
                    // no output available yet
                    continue;
                } 
                else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
                {
                    // The cached buffer array is stale after this status, and indexing into it
                    // would read the wrong buffers.
                    encoderOutputBuffers = mMediaCodec.getOutputBuffers();
                    continue;
                }
                else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
                {
                    mMediaCodec.getOutputFormat();
                    continue;
                }
                else if (status < 0)
                {
                	break;
                }
                ByteBuffer encodedData = encoderOutputBuffers[status];
                if (encodedData != null) 
                {
                    if(info.size != 0)
                    {
                        // limit and position confine the copy to offset..offset+size; bytes
                        // outside that range are not part of this frame.
                        byte[] b = new byte[info.size];
                        
                        encodedData.limit(info.offset + info.size);
                        encodedData.position(info.offset);
                        encodedData.get(b, 0, info.size);
                        
                        isKeyFrame(b);
                        
                        setByteDataFromByteArrayForH264(b);
                        
                        // sendData clears nextData before the native call, so the loop below waits
                        // for the next DataReady.
                        sendData();
                        // wait until the receiver has consumed the frame
                        while (!getNext())
                        {
                            try
                            {
                                Thread.sleep(2);
                            }catch(InterruptedException eInter){return;}
                        }
                    }

                    // The end-of-stream flag is read after the frame was sent, so a final frame
                    // that carries data is still delivered.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) 
                    {
                        done = true;
                    } 
                    else 
                    {
                        done = false;
                    }
                    try
                    {
                        mMediaCodec.releaseOutputBuffer(status, false);
                    }catch(IllegalStateException e){e.printStackTrace();}
                } 
                else
                {
                    Log.d("ServiceMain", "============It's NULL. BREAK!=============");
                	break;
                }
            }
        }
    };	
	
	public static native void OnData(int width);
    public static native boolean sendDataTo(long context, byte [] data);	
	
	
}
