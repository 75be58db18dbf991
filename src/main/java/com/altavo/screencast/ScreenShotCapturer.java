/*
 * Takes one still image of the screen through a MediaProjection and returns it as a JPEG.
 * startScreenShot waits for waitProjectFlag and then calls createVirtualDisplay. That mirrors the
 * screen at m_Width x m_Height into an ImageReader and starts a thread which stores the first
 * frame as a bitmap and sets stopFlag; startScreenShot returns once stopFlag is set or a wait
 * times out. getScreenShotData compresses the stored bitmap. stopScreenShot interrupts the thread
 * and clears stopFlag before the next shot.
 */
package com.altavo.screencast;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenShotCapturer
{
	
	private static ScreenShotCapturer g_ScreenShotData = null;

	private static volatile Bitmap m_screenshotData = null;
	/**
	 * Defaults to 640x480 unless changed before the first createVirtualDisplay.
	 */
	private static int m_Width = 640, m_Height = 480;
	
	public static MediaProjection mMediaProjection;
	public static ImageReader mImageReader;
	public static VirtualDisplay mVirtualDisplay = null;
	public static Surface mSurface = null;
	
    public static int mDensity;
    public static DisplayMetrics mDisplayMetrics;	
    public static Thread ScreenShotThread;
    
    /**
     * Set by the capture thread once a frame is stored, and cleared again by stopScreenShot.
     */
    public static volatile boolean stopFlag = false;
    public static volatile boolean waitProjectFlag = false;
    
    public static int screenActualWidth;
    public static int screenActualHeight;	
    private static int tranfotmationHeight;
    private static int tranfotmationWidth;
    
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public ScreenShotCapturer()
    {
		if (g_ScreenShotData == null)
			g_ScreenShotData = this;		
    }
	
    public static ScreenShotCapturer getDefaultScreenData()
	{
		return g_ScreenShotData;
	}
	
	public static void releaseDefaultScreenData()
	{
		if (g_ScreenShotData != null)
			g_ScreenShotData = null;
	}    
	
	/**
	 * The reader, surface and display are created only once and then reused, so later size changes
	 * do not reach them. Every call starts a new capture thread.
	 */
	public static void createVirtualDisplay()
	{

		Log.i("createVirtualDisplay", "thread id =" + Thread.currentThread().getId());
		
        if (mImageReader == null)
        	mImageReader = ImageReader.newInstance(m_Width, m_Height, PixelFormat.RGBA_8888, 5);
        
        if (mSurface == null)
            mSurface = mImageReader.getSurface();
        
        if (mVirtualDisplay == null)
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture2", m_Width, m_Height, mDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
        
        ScreenShotThread = new Thread(mScreenShotTask);
        ScreenShotThread.start();			
	}	
    
    public static Runnable mScreenShotTask=new Runnable()
    {
        @Override
        public void run() 
        {
        	Log.i("ScreenShotCapturer", "thread id =" + Thread.currentThread().getId());
        	// Busy-polls with no sleep until one frame has been stored, then stops. stopFlag or
        	// the interrupt from stopScreenShot ends it.
        	while (true)
        	{
        		if (stopFlag == true || Thread.currentThread().isInterrupted())
        		{
        			return;
        		}
        		else
        		{
                	Image img = null;
                	try 
                    {
                        img = mImageReader.acquireLatestImage();
                        if (img != null)
                        {          
                            Image.Plane[] planes = img.getPlanes();
                            // A missing buffer ends the thread without storing a frame, so
                            // startScreenShot then times out.
                            if(planes[0].getBuffer() == null)
                            {
                                return;
                            }
                            // Sized by the image and its row stride, since rows may be padded; the
                            // padding is then cut off.
                            Bitmap bitmap = Bitmap.createBitmap(mDisplayMetrics, planes[0].getRowStride() / planes[0].getPixelStride(), img.getHeight(), Bitmap.Config.ARGB_8888);
                            ByteBuffer buffer = planes[0].getBuffer();
                            bitmap.copyPixelsFromBuffer(buffer);
                            // Crops off the row padding to the image's real size.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, img.getWidth(), img.getHeight());
                           
                            // Only the first frame is stored; setting the flag makes the next loop
                            // pass return.
                            if (stopFlag == false)
                            {
                                setData(bitmap);
                                stopFlag = true;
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
        	}
        }
    };
    
	/**
	 * Replaces the reference only; the previous bitmap is not recycled.
	 */
	public static void setData(Bitmap input)
	{
		if (m_screenshotData != null)
		{
			m_screenshotData = null;
		}
		m_screenshotData = input;
	}
    
    public static void setHeight(int height)
    {
        m_Height = height;
    }
    
    public static int getHeight()
    {
        return m_Height;
    }
    
    public static void setWidth(int width)
    {
        m_Width = width;
    }
    
    public static int getWidth()
    {
        return m_Width;
    }
    
    public static void setTranfotmationWidth(int width)
    {
    	tranfotmationWidth = width;
    }
    
    public static int getTranfotmationWidth()
    {
    	return tranfotmationWidth;
    }
    
    public static void setTranfotmationHeight(int hight)
    {
    	tranfotmationHeight = hight;
    }
    
    public static int getTranfotmationHeight()
    {
    	return tranfotmationHeight;
    }
    
    /**
     * Waits 2500 times 2 ms (at least 5 s) for a bitmap, or returns null. It scales the bitmap to
     * the given height, ignoring width, and encodes it as JPEG at quality 60. The stored bitmap is
     * kept, so repeated calls encode the same shot.
     */
    public static byte[] getScreenShotData(int width, int height)
	{
    	byte[] temp = null;
    	
		int wait_count = 0;
		
		while (m_screenshotData == null)
		{
			try {
				Thread.sleep(2);
				wait_count++;
				if ((wait_count >= 2500) && (m_screenshotData == null))
					return null;
			} 
			catch (InterruptedException e) 
			{
				return null;
			}
		} 
		
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
        
        if (m_screenshotData != null)
        {	  
            Bitmap Temp = getScaledBitmap(m_screenshotData, width, height);
            Temp.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);  
            temp = outputStream.toByteArray();  
            
            try 
            {
				outputStream.flush();
			} 
            catch (IOException e) 
            {
				e.printStackTrace();
			}
        }

        return temp;
	}    
    
    /**
     * Same wait as above, but encodes the stored bitmap at its full size.
     */
    public static byte[] getScreenShotData()
	{
    	byte[] temp = null;
    	
		int wait_count = 0;
		
		while (m_screenshotData == null)
		{
			try {
				Thread.sleep(2);
				wait_count++;
				if ((wait_count >= 2500) && (m_screenshotData == null))
					return null;
			} 
			catch (InterruptedException e) 
			{
				return null;
			}
		} 
		
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
        
        if (m_screenshotData != null)
        {	  
            m_screenshotData.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);             
            temp = outputStream.toByteArray();  
            
            try 
            {
				outputStream.flush();
			} 
            catch (IOException e) 
            {
				e.printStackTrace();
			}
        }
        
        return temp;
	}
    
    /**
     * Waits up to 10000 times 1 ms for waitProjectFlag and then up to 2500 times 1 ms for the
     * frame. Both timeouts return silently, so a frame is not guaranteed on return.
     */
    public static void startScreenShot()
    {
		int wait_projection_count = 0;
		
		while (waitProjectFlag == false)
		{
			try {
				Thread.sleep(1);
				wait_projection_count++;
				if ((wait_projection_count >= 10000) && (waitProjectFlag == false))
					return;
			} 
			catch (InterruptedException e) 
			{
				return;
			}
		}    	
    	
        
        createVirtualDisplay();
        
		int wait_count = 0;
		
		while (stopFlag == false)
		{
			try {
				Thread.sleep(1);
				wait_count++;
				if ((wait_count >= 2500) && (stopFlag == false))
					return;
			} 
			catch (InterruptedException e) 
			{
				return;
			}
		}		
    }
    
    /**
     * Clearing stopFlag makes the next startScreenShot wait for a fresh frame; the stored bitmap
     * remains.
     */
    public static void stopScreenShot()
    {
		if (ScreenShotThread != null)
		{
			ScreenShotThread.interrupt();
			ScreenShotThread = null;
		}		
		
		stopFlag = false;
    }
    
    /**
     * Derives the capture width from the target height while keeping the screen's aspect ratio.
     * For a 1080x2340 screen and a height of 640, the ratio is 0.2735, giving a width of 295.
     */
    public static void calculateScreenWidthOrHeight()
    {
    	int width = screenActualWidth;
    	int height = screenActualHeight;
    	float ratio = (float)tranfotmationHeight/height;
    	
    	m_Width = (int)(width*ratio);
    	m_Height = tranfotmationHeight;
    	
    }
	
	/**
	 * reqWidth is not used; the width follows the height ratio. For example, 1280x720 at height
	 * 360 becomes 640x360, with filtering.
	 */
	public static Bitmap getScaledBitmap(Bitmap b, int reqWidth, int reqHeight)
	{  
		  int bWidth = b.getWidth();
		  int bHeight = b.getHeight();
		  int nWidth, nHeight;
		  nHeight = reqHeight;
		  float parentRatio = (float)nHeight/bHeight;
		  nWidth = (int)(bWidth*parentRatio);
		 
		  return Bitmap.createScaledBitmap(b, nWidth, nHeight, true);
	}     
}
