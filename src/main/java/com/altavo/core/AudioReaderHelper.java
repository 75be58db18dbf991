package com.altavo.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Static holder for one shared AudioRecord: 24000 Hz stereo 16-bit PCM, with reads sized to the
 * minimum buffer size.
 */
public class AudioReaderHelper {

    
	
	private static final int RECORDER_SAMPLERATE = 24000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static int minbuffersize;
    
    private static AudioRecord mAudioRecorder = null;
    
    /**
     * public: audio recorder初始化.
     * 
     * @return true: audio recorder 初始化成功, false: audio recorder 初始化失敗.
     */
    public static boolean initialize()
	{
    	try {
    		// The minimum buffer size is kept because readData allocates and requests exactly this
    		// many bytes on each call.
    		minbuffersize = AudioRecord.getMinBufferSize
			(
					RECORDER_SAMPLERATE, 
					RECORDER_CHANNELS,
					RECORDER_AUDIO_ENCODING
			);
			// A failure here leaves mAudioRecorder null, so the start, stop and isRecording calls
			// become no-ops.
			mAudioRecorder = new AudioRecord(
				MediaRecorder.AudioSource.DEFAULT,
				RECORDER_SAMPLERATE,
				RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING,
				minbuffersize
				);
			Log.v("AudioReaderHelper", "initialize() is called.");
			return true;
    	}
		catch(Exception e) {
			return false;
		}		
	}
	
    /**
     * public: audio recorder開始錄音.
     */
    public static void startRecording()
    {
		if(mAudioRecorder != null) {
			Log.v("AudioReaderHelper", "startRecording() is called.");
    		mAudioRecorder.startRecording();
		}
	}
	
    /**
     * public: 停止錄音
     */
    public static void stopRecording()
    {
		if(mAudioRecorder != null) {
			Log.v("AudioReaderHelper", "stopRecording() is called.");
    		mAudioRecorder.stop();
    	}
	}

	public static int getMiniBufferSize()
	{
		Log.v("AudioReaderHelper", "in..");
		// Returns 0 before initialize; after it, the size is queried again rather than taken from
		// minbuffersize.
		return (mAudioRecorder == null) ? 0 : AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	}
	
    /**
     * public: 釋放資源.
     */
    public static void releaseRecorder()
    {
		// Throws if called before initialize or twice in a row, because the field is not
		// null-checked here.
		mAudioRecorder.release();
		mAudioRecorder = null;
	}
	
    /**
     * public: 取得正在錄音狀態.
     * 
     * @return true: 正在錄音, false: 目前為停止錄音.
     */
    public static boolean isRecording()
    {
		return (mAudioRecorder != null && mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
	}
	
    /**
     * public: 取得錄音data.
     * 
     * @return byte[] 錄音資料 or null: 失敗
     */
    public static byte[] readData()
    {
        // A new buffer on each call, so a returned array is never reused by a later read.
        byte[] audioData = new byte[minbuffersize];
        int retCode = mAudioRecorder.read(audioData, 0, minbuffersize);

        // Halving runs before the length check, so the samples are scaled even when the read is
        // rejected.
        antiEcho(audioData, 0, minbuffersize);
        
        // A short read also returns null, so callers only ever see full buffers of minbuffersize
        // bytes.
        if (retCode == AudioRecord.ERROR_INVALID_OPERATION ||
                retCode == AudioRecord.ERROR_BAD_VALUE || retCode < minbuffersize)
            return null;
        else 
            return audioData;
    }
    
    /**
     * public: 降低音量(消除回音呼叫此函式).
     */
    public static void antiEcho(byte[] buffer, int offset, int length)	{
        int temp;
    	// Each 16-bit sample is little-endian: low byte, then high byte.
    	for (int i = 0; i + 1 < length; i += 2) {
   			temp = (buffer[i + offset] & 0xff) | (buffer[i + offset + 1] << 8);
    		temp >>= 1;
    		buffer[i + offset] = (byte)temp;
    		buffer[i + offset + 1] = (byte)(temp >> 8);
    	}
    	 
    }	
            
}
