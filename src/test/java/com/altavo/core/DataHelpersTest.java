/*
 * Plain JUnit tests, with no Android runtime, for the data helpers. They cover the four presenter
 * slots of PresenterInfo with their states, the view counts and labels of DisplayMode, and the
 * first-in first-out order of PMMessageQueue. They also cover the change callback of
 * FlowStatusChangeListener and the typed reads of BelongingsRecord from a Hashtable built with
 * HashTableHelper.
 */
package com.altavo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altavo.core.DefineValue.DisplayMode;
import com.altavo.core.DefineValue.PresenterState;
import com.altavo.screencast.FlowStatusChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** Presenter slots, display modes, the message queue, the status flow and the records. */
public class DataHelpersTest {

	@Test
	public void presenterSlotsFillFindChangeAndEmpty() {
		PresenterInfo info = new PresenterInfo();
		// An empty PresenterInfo offers slot 0 first.
		assertEquals(0, info.getAvailablePosition());
		info.setPrensenter(0, "ann", PresenterState.kPlaying);
		// Once ann holds slot 0, the next empty slot is 1.
		info.setPrensenter(info.getAvailablePosition(), "bob", PresenterState.kWaitForPlay);
		assertEquals(1, info.getPrensenterPosition("bob"));
		assertEquals(2, info.getPresenterCount());
		// ann is kPlaying, so a presenter is playing; getNextPresenter finds bob as the one in
		// kWaitForPlay.
		assertTrue(info.isAnyPresenterPlaying());
		assertEquals("bob", info.getNextPresenter(PresenterState.kWaitForPlay));

		// Only the playing presenter moves to kWaitForStop; bob, still waiting to play, keeps that
		// state.
		info.setAllWaitForStop();
		assertEquals(PresenterState.kWaitForStop, info.getPrensenterState("ann"));
		assertEquals(PresenterState.kWaitForPlay, info.getPrensenterState("bob"));
		info.setPrensenterState("bob", PresenterState.kPlaying);
		// An unknown name and, below, the empty string both give kNone.
		assertEquals(PresenterState.kNone, info.getPrensenterState("nobody"));

		info.removePrensenter("ann");
		// Removing ann frees slot 0, which is offered again ahead of the higher empty slots.
		assertEquals(0, info.getAvailablePosition());
		assertEquals(PresenterState.kNone, info.getPrensenterState(""));
		// removePrensenter also takes a slot index; with both slots empty, hasPrensenter is false.
		info.removePrensenter(1);
		assertFalse(info.hasPrensenter());
		for (int i = 0; i < 4; i++) {
			info.setPrensenter(i, "p" + i, PresenterState.kPlaying);
		}
		// All four slots are filled, and -1 means none is free.
		assertEquals(-1, info.getAvailablePosition());
		info.clearPrensenter(2);
		// clearPrensenter empties slot 2 by index, so it becomes the first free slot.
		assertEquals(2, info.getAvailablePosition());
		// No presenter is in kExchange, so the result is the empty string, not null.
		assertEquals("", info.getNextPresenter(PresenterState.kExchange));
	}

	@Test
	public void displayModesCountLabelAndLookUpByValue() {
		assertEquals(Arrays.asList(0, 1, 2, 4, 16), Arrays.asList(DisplayMode.kModeNone.getViewCount(), DisplayMode.kOneView.getViewCount(),
				DisplayMode.kDualView.getViewCount(), DisplayMode.kFourView.getViewCount(), DisplayMode.k16View.getViewCount()));
		// Labels count from 1 by default and from 0 when the flag is true; kModeNone has no
		// labels.
		assertEquals(Arrays.asList("1", "2", "3", "4"), DisplayMode.kFourView.getViewStringArray(false));
		assertEquals(Arrays.asList("0", "1"), DisplayMode.kDualView.getViewStringArray(true));
		assertTrue(DisplayMode.kModeNone.getViewStringArray(false).isEmpty());
		// Ordinal 3 is kFourView, and an ordinal past the last mode gives null.
		assertEquals(DisplayMode.kFourView, DisplayMode.byOrdinal(3));
		assertNull(DisplayMode.byOrdinal(9));
	}

	@Test
	public void messageQueueGivesPostsInOrder() {
		PMMessageQueue queue = new PMMessageQueue();
		queue.Post(1, new Object[] {"a"});
		// A null payload is accepted.
		queue.Post(2, null);
		PMMessage first = queue.Get();
		assertEquals(1, first.message_id);
		assertArrayEquals(new Object[] {"a"}, first.m_MessageData);
		assertEquals(2, queue.Get().message_id);
		// An empty queue returns null.
		assertNull(queue.Get());
	}

	@Test
	public void statusFlowFiresOnlyOnARealChangeWithAListener() {
		List<String> changes = new ArrayList<>();
		FlowStatusChangeListener flow = new FlowStatusChangeListener(0);
		// With no listener the status stays 0: the later change to 0 is no change, and the one to
		// 1 is reported as 0>1.
		flow.StatusChanged(1);
		flow.setChangeListener((from, to) -> changes.add(from + ">" + to));
		flow.StatusChanged(0);
		flow.StatusChanged(1);
		// Repeating 1 is no change, so nothing is reported.
		flow.StatusChanged(1);
		flow.StatusChanged(2);
		assertEquals(Arrays.asList("0>1", "1>2"), changes);
	}

	@Test
	public void recordFieldsConvertTheirTypesAndFallBackToDefaults() {
		// newTable returns an Object that is a Hashtable<String, Object>, cast below so an entry
		// of another type can be put in.
		Object table = HashTableHelper.newTable();
		HashTableHelper.addStringEntry(table, "m_Name", "Room");
		HashTableHelper.addIntEntry(table, "m_Port", 6618);
		HashTableHelper.addLongEntry(table, "DomainHandle", 5L);
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> entries = (Hashtable<String, Object>) table;
		// A Byte value, read below as the int 7 by supportFeatures.
		entries.put("m_SupportedFeatures", (byte) 7);
		BelongingsRecord record = BelongingsRecord.newBelongingsRecord(entries);
		// Changed after the record is built, yet name() below still returns Room, so the record is
		// not affected by later changes to the table.
		entries.put("m_Name", "changed");

		assertEquals("Room", record.name());
		assertEquals(7, record.supportFeatures());
		assertEquals(6618, record.port());
		assertEquals(5L, record.domainHandle());
		// m_Port holds an int, and getLongField gives 0 for it rather than converting.
		assertEquals(0, record.getLongField("m_Port"));
		// Missing fields fall back to defaults: attr and wantedFeature to -1, password to null,
		// isValid to false.
		assertEquals(-1, record.attr());
		assertEquals(-1, record.wantedFeature());
		assertNull(record.password());
		assertFalse(record.isValid());
		// setField adds m_bValid, which isValid then reads.
		record.setField("m_bValid", true);
		assertTrue(record.isValid());
		assertEquals("Room", HashTableHelper.newString("Room".getBytes()));
	}
}
