/*
 * Plays 16-bit stereo PCM at 48000 Hz through one static AudioTrack in stream mode that all
 * callers share. initAudioTrack builds the track once, and play starts it and sets the playing
 * flag. Both playData overloads write only while that flag is set and a track exists. stop halts,
 * mutes and releases the track and clears the field, so a later initAudioTrack builds a new one.
 */
package com.altavo.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioRenderHelper {

	private static boolean mIsPlaying = false;
	private static AudioTrack audioTrack = null;

	public static boolean initAudioTrack(){
		
		// When a track already exists it is kept and true is returned without a new buffer-size
		// query.
		if (audioTrack==null){
			int iMinBufSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			if((iMinBufSize == AudioTrack.ERROR) || (iMinBufSize == AudioTrack.ERROR_BAD_VALUE)){
				return false;
			}

			Log.d("AudioRenderHelper", String.format("iMinBufSize=%d", iMinBufSize));
			
			try {
		    	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		    									48000,
		    									AudioFormat.CHANNEL_OUT_STEREO,
		                                        AudioFormat.ENCODING_PCM_16BIT,
		                                        iMinBufSize,
		                                        AudioTrack.MODE_STREAM);			
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	public static String dumpData(short audioData[]){
		
		StringBuffer sbStr = new StringBuffer("playData(): Dump bytes: \n");
		// Formats the last 40 samples, so the array needs at least 40; a newline follows each
		// index divisible by 20.
		for(int i=audioData.length-40; i<audioData.length; i++){
			sbStr.append(" ");
			sbStr.append(String.format("%d", audioData[i]));
			
			if ( i%20==0 ){
				sbStr.append("\n");
			}
		}

		return sbStr.toString();
	}
	
	public static void linearPCM2differentiatePCMInStereoMode(short audioData[]){			

		// Walks frames from the last down to the second, so each subtraction still sees the
		// previous frame's original value; frame 0 is left as is. Left samples 10, 15, 12 become
		// 10, 5, -3.
		for (int i=audioData.length/2 - 2; i>=0 ;i--){

			audioData[2 + i*2 ] = (short)(audioData[2 + i*2] - audioData[2 + i*2 - 2]);
			audioData[2 + i*2 +1 ] = (short)(audioData[2 + i*2 + 1] - audioData[2 + i*2 - 2+1]);
		}
    }			
	
	public static void setPlayingMode(boolean doplay)	{
		mIsPlaying = doplay;
	}
		
	public static void playData(short []audioData){
		if (mIsPlaying && audioTrack != null) {
			audioTrack.write(audioData, 0, audioData.length);
		}
	}

	public static void playData(byte []audioData, int length){
		if (mIsPlaying && audioTrack != null) {
			audioTrack.write(audioData, 0, length);
		}
	}

	static byte level = 50;
	
	/**
	 * Fills the array with a counting byte ramp that resumes from the static level, so successive
	 * calls continue one sequence.
	 */
	public static byte[] generateAudioData(int iLen){
		
		byte[] data = new byte[iLen];
		for(int i=0; i<iLen; i++){
			data[i] = level++;
			if ( level >= 255 ){
				level = 0;
			}
		}		
		return data;
	}
	
	public static void play(){
		if (audioTrack!=null){
			Log.d("AudioRenderHelper", "[Android RX] play() is called.");
			mIsPlaying = true;
			audioTrack.play();
		}			
	}
	
	public static void stop(){
		if (audioTrack!=null){
			Log.d("AudioRenderHelper", "[Android RX] stop() is called.");
			mIsPlaying = false;
			audioTrack.stop();
			
		    audioTrack.setStereoVolume(0, 0);
		    audioTrack.release();
			
			audioTrack = null;
		}		
	}
	
}
