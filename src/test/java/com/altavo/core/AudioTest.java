/*
 * Exercises the audio helpers against Robolectric's shadow AudioTrack and AudioRecord. Every write
 * that reaches an AudioTrack is logged as sample rate, channel count and bytes, so each test
 * checks what was actually played. Covered are the static AudioRenderHelper track with its
 * play/stop gating and PCM utilities, and the AudioRunner thread that plays buffers taken from a
 * queue. AudioReaderHelper is also covered: its reads return a full buffer with each sample
 * halved, or null.
 */
package com.altavo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The shared render track, the PCM runner and the recorder. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/**
	 * A thread-safe list, since AudioRunner writes from its own thread while the test reads.
	 */
	private final List<String> played = new CopyOnWriteArrayList<>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(track, data, format) -> played.add(format.getSampleRate() + " " + format.getChannelCount() + " " + Arrays.toString(data));

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	/**
	 * The listener is registered through a static method, so it is removed after each test to stop
	 * it logging into a finished test's list.
	 */
	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void renderHelperWritesOnlyWhilePlayingAndStopReleasesTheTrack() {
		assertTrue(AudioRenderHelper.initAudioTrack());
		// Written before play, so it is not logged; the expected list holds only the four bytes
		// written while playing.
		AudioRenderHelper.playData(new byte[] {1, 2}, 2);
		AudioRenderHelper.play();
		AudioRenderHelper.playData(new byte[] {3, 4, 5, 6}, 4);
		// stop releases the track, so the play and write that follow log nothing, since no new
		// track is initialised.
		AudioRenderHelper.stop();
		AudioRenderHelper.play();
		AudioRenderHelper.playData(new byte[] {7, 8}, 2);
		// The helper's track plays at 48 kHz in stereo.
		assertEquals(Arrays.asList("48000 2 [3, 4, 5, 6]"), played);
	}

	@Test
	public void pcmHelpersDifferentiateDumpAndGenerate() {
		short[] pcm = {10, 20, 13, 25, 16, 31};
		// Samples are interleaved left, right; from the second frame on, each becomes its
		// difference from the same channel one frame earlier, taken against the original values:
		// 13-10=3, 25-20=5, 16-13=3, 31-25=6.
		AudioRenderHelper.linearPCM2differentiatePCMInStereoMode(pcm);
		assertArrayEquals(new short[] {10, 20, 3, 5, 3, 6}, pcm);

		short[] samples = new short[41];
		for (short i = 0; i < samples.length; i++) {
			samples[i] = i;
		}
		// The expected text is the heading, then the values 1 to 40, each after a space, with a
		// line break after 20 and after 40.
		StringBuilder dump = new StringBuilder("playData(): Dump bytes: \n");
		for (int i = 1; i <= 40; i++) {
			dump.append(' ').append(i).append(i % 20 == 0 ? "\n" : "");
		}
		assertEquals(dump.toString(), AudioRenderHelper.dumpData(samples));

		// each byte one more than the one before, wrapping from 127 to -128
		byte[] generated = AudioRenderHelper.generateAudioData(300);
		for (int i = 1; i < generated.length; i++) {
			assertEquals((byte) (generated[i - 1] + 1), generated[i]);
		}
	}

	@Test
	public void runnerPlaysEachQueuedBufferUntilDestroyed() throws Exception {
		ArrayBlockingQueue<ByteBuffer> queue = new ArrayBlockingQueue<>(4);
		AudioRunner runner = new AudioRunner();
		// The logged entries below confirm that the runner's track plays 44100 Hz mono; the runner
		// drains the given queue.
		assertTrue(runner.init(44100, 1024, 1, queue));
		runner.start();
		queue.put(ByteBuffer.wrap(new byte[] {5, 6}));
		queue.put(ByteBuffer.wrap(new byte[] {7, 8}));
		// Waits up to two seconds in 10 ms steps for both buffers to play.
		for (int i = 0; i < 200 && played.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("44100 1 [5, 6]", "44100 1 [7, 8]"), played);
		// destroy ends the thread and releases the track held in the private m_AudioTrack field,
		// leaving it STATE_UNINITIALIZED.
		runner.destroy();
		assertFalse(runner.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ReflectionHelpers.<AudioTrack>getField(runner, "m_AudioTrack").getState());
		// A buffer queued after destroy must stay unplayed.
		queue.put(ByteBuffer.wrap(new byte[] {9}));
		Thread.sleep(50);
		assertEquals(2, played.size());
	}

	@Test
	public void readerGivesOnlyFullBuffersHalved() {
		// A one-element array lets the anonymous source read a value the test changes later; at
		// Integer.MAX_VALUE the source fills every request.
		int[] available = {Integer.MAX_VALUE};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every byte is -100, so each 16-bit little-endian sample reads 0x9C9C.
				Arrays.fill(data, offset, offset + size, (byte) -100);
				return Math.min(size, available[0]);
			}
		});
		assertTrue(AudioReaderHelper.initialize());
		AudioReaderHelper.startRecording();
		assertTrue(AudioReaderHelper.isRecording());
		byte[] full = AudioReaderHelper.readData();
		// A full read is exactly the minimum buffer for 24 kHz stereo 16-bit input.
		assertEquals(AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT), full.length);
		// each little-endian sample 0x9C9C halves whole, to 0xCE4E
		assertEquals(0x4E, full[0]);
		// 0x9C9C is -25444; halving keeps the sign, giving -12722 = 0xCE4E, so the low byte 0x4E
		// comes first and the high byte 0xCE (-50) comes last.
		assertEquals(-50, full[full.length - 1]);
		// One byte short of a full buffer: the read gives null rather than a partial array.
		available[0] = full.length - 1;
		assertNull(AudioReaderHelper.readData());
		AudioReaderHelper.stopRecording();
		assertFalse(AudioReaderHelper.isRecording());
		AudioReaderHelper.releaseRecorder();
	}
}
