/*
 * Plays 16-bit PCM buffers taken from a shared queue on its own thread. init must run first: it
 * builds a stream-mode track with eight times the minimum buffer and starts playback, so the
 * writes in run play as they arrive. start sets the running flag before the thread begins. destroy
 * clears the flag and joins, and the loop sees the change within one 1000 ms poll timeout. Any
 * exception ends the loop.
 */
package com.altavo.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRunner extends Thread {
    private static final String TAG = "AudioRunner";

    private AudioTrack	m_AudioTrack = null;
    private int			m_FrameSize = 0;
    private int			m_ChannelCount = 0;
    private int			m_SampleRate = 0;
    /**
     * Volatile so the worker thread sees the change made by destroy on another thread.
     */
    private volatile boolean	m_bRunning = false;
    ArrayBlockingQueue<ByteBuffer> m_AudioStream = null;
    
    public boolean init(int SampleRate, int FrameSize, int ChannelCount, ArrayBlockingQueue<ByteBuffer> AudioStream){
    	m_FrameSize = FrameSize;
    	m_ChannelCount = ChannelCount;
    	m_SampleRate = SampleRate;
    	m_AudioStream = AudioStream;

    	int channelConfig;
    	if (ChannelCount == 2)
    		channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    	else
    		channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    	
    	boolean bRet = true;
    	try {
			int bufferSize = AudioTrack.getMinBufferSize(m_SampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

			m_AudioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					SampleRate,
					channelConfig,
					AudioFormat.ENCODING_PCM_16BIT,
					bufferSize * 8, // Create a bigger buffer
					AudioTrack.MODE_STREAM);
			
			m_AudioTrack.setPlaybackRate(m_SampleRate);			
	    	m_AudioTrack.play();
		}
    	catch (Exception ex) {
    		bRet = false;
			Log.e(TAG, "AudioRunner::init " + ex.toString());
		}

    	return bRet;
    }
   
    /**
     * The flag is set before super.start, so the first loop check in run already sees true.
     */
    public synchronized void start() {
    	m_bRunning = true;
    	super.start();
    }
    
    public void destroy() {
    	m_bRunning = false;
    	try {
			super.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "AudioRunner::destroy " + e.toString());
		}
    	// The track made by init is released, whether run() ended here or on an exception.
    	if (m_AudioTrack != null)
    		m_AudioTrack.release();
    }
    
    public void run() {
    	try {
        	byte[] pcmBuffer = null;
        	int bufferSize = m_FrameSize * m_ChannelCount * 2;
	    	while (m_bRunning)
	    	{
	    		// The timed poll lets the loop recheck m_bRunning at least once a second while the
	    		// queue stays empty.
	    		ByteBuffer nalByte = m_AudioStream.poll(1000, TimeUnit.MILLISECONDS);
	    		if (nalByte != null) {
		    		// array() returns the whole backing array, which is written in full regardless
		    		// of the buffer's position or limit.
		    		pcmBuffer = nalByte.array();
		    		if (null != pcmBuffer && pcmBuffer.length > 0)
		    			m_AudioTrack.write(pcmBuffer, 0, pcmBuffer.length);
	    			((Buffer) nalByte).clear();
	    		}
	    	}
		}
    	catch (Exception ex){
			Log.e(TAG, "AudioRunner::run " + ex.toString());
    	}
    }    
}
