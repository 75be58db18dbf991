/*
 * Covers the notification manager, command manager, playback controller, conference host with its
 * joiner command service, job runner and display-view manager. The engine's sent and issued
 * records show what each bridge passed down. A Future from flush shows whether the engine's
 * callback thread has moved on. Each listener records a line naming the thread it ran on.
 * Listeners that receive a PMSyncEvent store it in held, so assertHeldUntilSignalled can release
 * it. runMainUntil pumps the main looper while other threads run.
 */
package com.altavo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

/**
 * Each bridge sends its data table down and brings the engine's callbacks to its listener on
 * the main thread, holding the engine's thread until the listener signals where the code waits.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreBridgesTest {
	private final Engine engine = Engine.get();
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because it is written in listener callbacks and read and cleared by the test
	 * between looper rounds.
	 */
	private volatile PMSyncEvent held;

	@Before
	public void freshEngine() {
		// Reset before each test, so each starts from the engine's initial state.
		engine.reset();
	}

	/** One value of each type; Float must arrive as a double and the Long is left out. */
	private static Hashtable<String, Object> allTypes() {
		Hashtable<String, Object> t = new Hashtable<>();
		t.put("i", 1);
		t.put("s", "text");
		t.put("b", true);
		t.put("d", 2.5);
		t.put("f", 1.5f);
		t.put("l", 7L);
		return t;
	}

	private static void assertMapped(Hashtable<String, Object> got) {
		assertEquals(1, got.get("i"));
		assertEquals("text", got.get("s"));
		assertEquals(true, got.get("b"));
		assertEquals(2.5, got.get("d"));
		// assertEquals(Object, Object) passes only if the value is a Double; a Float 1.5f would
		// not equal 1.5.
		assertEquals(1.5, got.get("f"));
		assertFalse(got.containsKey("l"));
	}

	private static String onMain() {
		// Listeners tag each call with this, so the asserts show that a callback was posted to the
		// main looper rather than run on the engine's thread.
		return Looper.getMainLooper().getThread() == Thread.currentThread() ? "main" : "other";
	}

	private static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds of running queued main-looper tasks and sleeping 10 ms, about three
		// seconds, before the condition is asserted.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The engine's thread stays held until the listener's event is signalled, then goes on. */
	private void assertHeldUntilSignalled() throws Exception {
		runMainUntil(() -> held != null);
		// The Future stays pending while the engine's thread is held; 100 ms later it must still
		// not be done, since nothing has signalled yet.
		Future<?> next = engine.flush();
		Thread.sleep(100);
		assertFalse(next.isDone());
		held.doNotify();
		// Cleared so the next wait on held != null sees only a newly stored event.
		held = null;
		next.get(2, TimeUnit.SECONDS);
	}

	/** With no listener the code itself releases the engine's thread. */
	private void assertReleased() throws Exception {
		Future<?> next = engine.flush();
		// Nothing stores held here, so the Future must complete with only the main looper being
		// pumped.
		runMainUntil(next::isDone);
	}

	private PlaybackController connect() {
		Hashtable<String, Object> lobby = new Hashtable<>();
		lobby.put("m_Address", "127.0.0.3");
		// PlayMedia with a record holding only an address must return 0; the first controller it
		// creates is returned.
		assertEquals(0, PMPlayerAndroid.getPMPlayer().PlayMedia(BelongingsRecord.newBelongingsRecord(lobby), "PBC"));
		return PMPlayerAndroid.getPMPlayer().GetPlaybackControllers().get(0);
	}

	@Test
	public void notificationManagerMapsValuesAndRoutesToItsListener() throws Exception {
		// The table goes down under its notification name, where engine.sent keeps it for
		// assertMapped.
		assertTrue(NotificationManagerAndroid.postNotification("PM_Config", allTypes()));
		assertMapped(engine.sent.get("PM_Config"));

		// STATE is read from the data the engine delivers with the Domain notification.
		NotificationManagerAndroid.addListener("Domain", (name, data) -> calls.add(name + " " + data.get("STATE") + " " + onMain()));
		PMPlayerAndroid.getPMPlayer().LoginDomain("LiveDomain_Lan", "user", "pwd", "Domain");
		runMainUntil(() -> calls.size() == 1);
		assertEquals("Domain 1 main", calls.get(0));
		// After removal the same login raises the notification again; the old listener must not
		// hear it, and the engine's thread must still be freed.
		NotificationManagerAndroid.removeListener("Domain");
		PMPlayerAndroid.getPMPlayer().LoginDomain("LiveDomain_Lan", "user", "pwd", "Domain");
		assertReleased();
		assertEquals(1, calls.size());
	}

	@Test
	public void commandManagerKeepsOneNativeRegistrationAndEveryListener() throws Exception {
		CommandManagerAndroid commands = CommandManagerAndroid.getCommandManager();
		// a refused command leaves no listener behind
		assertFalse(commands.IssueCommand("Refused", allTypes(), (c, in, out, e) -> e.doNotify()));
		// Even a refused command has its table sent down.
		assertMapped(engine.sent.get("Refused"));
		assertFalse(CommandManagerAndroid.listenersForMultiValue.containsKey("Refused"));

		connect();
		CommandListener first = (c, in, out, e) -> calls.add("first " + onMain());
		CommandListener second = (c, in, out, e) -> { calls.add("second " + onMain()); held = e; };
		assertTrue(commands.IssueCommand("Ask", new Hashtable<String, Object>(), first));
		assertTrue(commands.IssueCommand("Ask", new Hashtable<String, Object>(), second));
		// Two IssueCommand calls for Ask reach the engine once, while both listeners are kept
		// under the name.
		assertEquals(1, Collections.frequency(engine.issued, "Ask"));
		assertEquals(2, CommandManagerAndroid.listenersForMultiValue.get("Ask").size());

		// first never signals and second stores its event in held, so the engine's thread stays
		// held until that event is signalled.
		commands.addCommandHandler("Ring", first);
		commands.addCommandHandler("Ring", second);
		engine.remoteCommand("Ring");
		assertHeldUntilSignalled();
		assertTrue(calls.contains("first main") && calls.contains("second main"));
		// a removed command registers again, and only its new listener hears it
		commands.removeCommand("Ring");
		// This listener signals its own event, so nothing is left held.
		commands.addCommandHandler("Ring", (c, in, out, e) -> { calls.add("again " + onMain()); e.doNotify(); });
		calls.clear();
		engine.remoteCommand("Ring");
		runMainUntil(() -> calls.contains("again main"));
		// Exactly one entry: first and second went with the removed command.
		assertEquals(1, calls.size());

		// a handler with no Java listener: the trigger releases the engine's thread itself
		commands.addCommandHandler("Silent", new Object(), 0);
		engine.remoteCommand("Silent");
		assertReleased();

		// An unknown job comes back to its listener on the main thread, with ErrorCode set to
		// NSS_ErrorCode_FeatureNotSupport in the listener's input table.
		commands.IssueJob("NS_CMD_Unknown", allTypes(), (job, in, out) -> calls.add(job + " " + in.get("ErrorCode") + " " + onMain()));
		assertMapped(engine.sent.get("NS_CMD_Unknown"));
		runMainUntil(() -> calls.contains("NS_CMD_Unknown " + DefineValue.NSS_ErrorCode_FeatureNotSupport + " main"));
	}

	@Test
	public void playbackControllerKeepsAListenerOnlyForANonzeroId() throws Exception {
		PlaybackController pbc = connect();
		// The delegate receives feature status changes, the playback status and the can-start
		// question, logging each.
		pbc.SetGUIDelegate(new PbcGuiListener() {
			public void OnFeatureStatusChanged(String f, long h, int s, Hashtable<String, Object> d) { calls.add("feature " + h); }
			public void OnPBCStatusChanged(long h, int s, Hashtable<String, Object> d) { calls.add("stopped " + s + " " + onMain()); }
			public boolean CanFeatureStart(String f) { calls.add("can " + f + " " + onMain()); return false; }
		});
		// The listener's input table carries the same s value the test sent down.
		PlaybackController.command("Zoom", allTypes(), (c, in, out) -> calls.add(c + " " + in.get("s") + " " + onMain()));
		assertMapped(engine.sent.get("Zoom"));
		runMainUntil(() -> calls.contains("Zoom text main"));
		// Called from another thread, canFeatureStartTrigger blocks until the delegate answers on
		// the main looper, and it returns that false to its caller.
		Future<Boolean> canStart = Executors.newSingleThreadExecutor().submit(() -> PlaybackController.canFeatureStartTrigger("PM_Feature_Desktop"));
		runMainUntil(canStart::isDone);
		assertFalse(canStart.get());
		assertTrue(calls.contains("can PM_Feature_Desktop main"));
		// a 64-bit feature handle reaches the listener whole
		PlaybackController.featureStatusChangedTrigger(HashTableHelper.newTable(), "PM_Feature_Desktop", (1L << 32) + 5, 1002);
		runMainUntil(() -> calls.contains("feature " + ((1L << 32) + 5)));
		// each controller keeps its own handle
		int handle = pbc.GetHandle();
		new PlaybackController(handle + 1);
		assertEquals(handle, pbc.GetHandle());

		// StopMedia reaches OnPBCStatusChanged with status 1004 on the main thread.
		PMPlayerAndroid.getPMPlayer().StopMedia();
		runMainUntil(() -> calls.contains("stopped 1004 main"));
		PlaybackController.command("Pan", new Hashtable<String, Object>(), (c, in, out) -> calls.add(c));
		// After StopMedia, command keeps no listener for Pan in cmdListeners.
		assertFalse(PlaybackController.cmdListeners.containsKey("Pan"));
	}

	@Test
	public void conferenceHostAndJoinerServiceAnswerOnTheMainThread() throws Exception {
		ConferenceHostAndroid host = ConferenceHostAndroid.GetConferenceHost();
		// no observer: a joiner's status change releases the engine's thread
		ConferenceHostAndroid.mObserverListeners = null;
		engine.joinerStatus(1, Collections.<String, Object>singletonMap("Address", "127.0.0.9"));
		assertReleased();

		// The observer records the status, the detail's Address and its thread, and leaves its
		// event in held.
		host.AddObserver((status, detail, e) -> { calls.add("joiner " + status + " " + detail.get("Address") + " " + onMain()); held = e; });
		engine.joinerStatus(1, Collections.<String, Object>singletonMap("Address", "127.0.0.9"));
		assertHeldUntilSignalled();
		assertEquals("joiner 1 127.0.0.9 main", calls.get(0));

		assertTrue(host.Command("Layout", allTypes(), (c, in, out, e) -> { calls.add(c + " " + in.get("i") + " " + onMain()); held = e; }));
		assertMapped(engine.sent.get("Layout"));
		assertHeldUntilSignalled();
		// With a null listener the host itself frees the engine's thread.
		host.Command("Quiet", new Hashtable<String, Object>(), null);
		assertReleased();

		// The joiner's command service is fetched by the address the joiner reported.
		CommandServiceAndroid joiner = host.GetJoinerCommandService("127.0.0.9");
		assertTrue(joiner.IssueCommand("Mute", allTypes(), (c, in, out, e) -> { calls.add(c + " " + onMain()); held = e; }));
		assertMapped(engine.sent.get("Mute"));
		assertHeldUntilSignalled();
		// the data table is optional
		assertTrue(joiner.IssueCommand("Unheard", null, null));
		assertReleased();
		assertTrue(calls.contains("Layout 1 main"));
		assertTrue(calls.contains("Mute main"));
	}

	@Test
	public void jobRunnerHandsOnNewJobsAndTheJobReachesItsImplementation() throws Exception {
		JobRunnerAndroid runner = new JobRunnerAndroid();
		runner.NewJobRunner();
		runner.addNewJob("Export");
		// no listener: the new job releases the engine's thread
		runner.SignalOnNewJob(null);
		assertReleased();

		// A one-element array lets the lambda hand the new job out to the test.
		JobAndroid[] job = new JobAndroid[1];
		// With a listener, SignalOnNewJob yields a JobAndroid for Export, the job added above.
		runner.SignalOnNewJob((name, newJob, cancel, e) -> { calls.add(name + " " + onMain()); job[0] = newJob; held = e; });
		assertHeldUntilSignalled();
		assertEquals("Export", job[0].GetJobName());

		job[0].SetJobImpl(new JobImplListener() {
			public void DoJob(Hashtable<String, Object> p) { calls.add("do " + p.get("JobName") + " " + onMain()); }
			public void OnControl(Hashtable<String, Object> in, Hashtable<String, Object> out) {}
			public void OnTimeOut(int cms) { calls.add("timeout " + cms + " " + onMain()); }
		});
		// The 50 set here is what OnTimeOut later receives.
		job[0].SetTimeOut(50);
		// RaiseEvent sends the table down under the job's name; DoJob, with JobName set, and
		// OnTimeOut then both run on the main thread.
		assertTrue(job[0].RaiseEvent(allTypes()));
		assertMapped(engine.sent.get("Export"));
		runMainUntil(() -> calls.contains("do Export main") && calls.contains("timeout 50 main"));
	}

	@Test
	public void displayViewManagerAcquiresEachViewItIsGiven() throws Exception {
		DisplayViewManagerAndroid dvm = DisplayViewManagerAndroid.getDisplayViewManager();
		Hashtable<String, Object> views = allTypes();
		// The View1 entry is an IntPtr whose handle 2 becomes the view id given to
		// AcquireDisplayView.
		IntPtr view = new IntPtr();
		view.handle = 2;
		views.put("View1", view);
		// no controller yet: acquiring releases the engine's thread
		assertTrue(dvm.SetDisplayViews(views));
		assertMapped(engine.sent.get("SetDisplayViews"));
		assertReleased();
		// triggerReleaseDisplayView must return on its own thread while no controller is set.
		Future<?> release = Executors.newSingleThreadExecutor().submit(() -> DisplayViewManagerAndroid.triggerReleaseDisplayView(2));
		runMainUntil(release::isDone);

		dvm.SetDisplayViewController(new GuiDisplayerViewController() {
			public boolean ChangeDisplayMode(int mode) { calls.add("mode " + mode); return true; }
			public boolean ChangeAppearance(int id, Hashtable<String, Object> s) { return true; }
			public boolean AcquireDisplayView(int id, PMSyncEvent e) { calls.add("acquire " + id + " " + onMain()); held = e; return true; }
			public void ReleaseDisplayView(int id, PMSyncEvent e) { e.doNotify(); }
		});
		// SetDisplayMode(3) reaches the controller's ChangeDisplayMode.
		dvm.SetDisplayMode(3);
		dvm.SetDisplayViews(views);
		assertHeldUntilSignalled();
		assertTrue(calls.contains("mode 3"));
		assertTrue(calls.contains("acquire 2 main"));
		// The controller is kept under key 0 in the static controllers map.
		assertNotNull(DisplayViewManagerAndroid.controllers.get("0"));
	}
}
