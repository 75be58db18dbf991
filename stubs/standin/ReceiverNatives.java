/*
 * Stand-in of the native engine's entry points that a receiver app reaches through the core package
 * (see README): Robolectric shadows of the natives of ConferenceHostAndroid, CommandServiceAndroid,
 * JobRunnerAndroid, JobAndroid and DisplayViewManagerAndroid. Handles and ids are fresh and nonzero;
 * each call that asks the engine for something is answered through the matching trigger, with the
 * data it was given, on the engine's thread.
 */
package standin;

import com.altavo.core.CommandServiceAndroid;
import com.altavo.core.ConferenceHostAndroid;
import com.altavo.core.DisplayViewManagerAndroid;
import com.altavo.core.HashTableHelper;
import com.altavo.core.IntPtr;
import com.altavo.core.JobAndroid;
import com.altavo.core.JobRunnerAndroid;

import java.util.Hashtable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ReceiverNatives {
	static Engine engine() {
		return Engine.get();
	}

	/** The engine answers a command through the given trigger, with the data that came down. */
	interface Answer {
		void trigger(String name, Object in, Object out);
	}

	static boolean answer(String name, long data, Answer answer) {
		Hashtable<String, Object> in = engine().sent(name, data);
		engine().callback(() -> answer.trigger(name, Engine.table(in), HashTableHelper.newTable()));
		return true;
	}

	@Implements(value = ConferenceHostAndroid.class, isInAndroidSdk = false)
	public static class Conference {
		@Implementation protected long initConferenceHost() { return engine().newHandle(); }
		@Implementation protected long addObserver(long host) { return engine().newHandle(); }
		@Implementation protected int removeObserver(long host, long observer) { return 0; }
		@Implementation protected boolean command(long host, String command, long data) { return answer(command, data, ConferenceHostAndroid::triggerCommand); }
		@Implementation protected long getJoinerCommandService(long host, String address) { return engine().newHandle(); }
		@Implementation protected static long newCommandDataObject() { return engine().newData(); }
		@Implementation protected static boolean addCommandDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
	}

	@Implements(value = CommandServiceAndroid.class, isInAndroidSdk = false)
	public static class Service {
		@Implementation protected boolean issueCommand(long service, String command, long data) { return answer(command, data, CommandServiceAndroid::triggerCommand); }
		@Implementation protected static long newCommandDataObject() { return engine().newData(); }
		@Implementation protected static boolean addCommandDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
	}

	@Implements(value = JobRunnerAndroid.class, isInAndroidSdk = false)
	public static class JobRunner {
		@Implementation protected static long newJobRunner() { return engine().newHandle(); }
		@Implementation protected static boolean initCmdMgr(long runner, long commandManager) { return true; }
		@Implementation protected static boolean addNewJob(long runner, String name) { return engine().jobNames.add(name); }
		@Implementation protected static void signalOnNewJob(long runner) {
			for (String name : engine().jobNames) {
				long job = engine().newHandle();
				engine().jobs.put(job, name);
				engine().callback(() -> JobRunnerAndroid.triggerNewJob(name, (int) job, false));
			}
		}
	}

	@Implements(value = JobAndroid.class, isInAndroidSdk = false)
	public static class Job {
		@Implementation protected String getJobName(long job) { return engine().jobs.get(job); }
		@Implementation protected void setJobImpl(long job) {
			String name = engine().jobs.get(job);
			engine().callback(() -> JobAndroid.triggerDoJob(Engine.table("JobName", name)));
		}
		@Implementation protected boolean raiseEvent(long job, long data) {
			engine().sent(engine().jobs.get(job), data);
			return true;
		}
		@Implementation protected void setTimeOut(long job, int cms) {
			Thread timer = new Thread(() -> {
				try {
					Thread.sleep(cms);
					JobAndroid.triggerTimeOut(cms);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "engine-timer");
			timer.setDaemon(true);
			timer.start();
		}
		@Implementation protected static long newJobDataObject() { return engine().newData(); }
		@Implementation protected static boolean addJobDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addJobDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addJobDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addJobDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
	}

	@Implements(value = DisplayViewManagerAndroid.class, isInAndroidSdk = false)
	public static class Display {
		@Implementation protected static long initDisplayViewManager(long player) { return engine().newHandle(); }
		@Implementation protected static int setDisplayViewController(long manager) { return (int) engine().newHandle(); }
		@Implementation protected static int setDisplayMode(long manager, int mode) {
			engine().callback(() -> DisplayViewManagerAndroid.triggerChangeDisplayMode(mode));
			return mode;
		}
		/** Each view that the data names by its pointer is acquired. */
		@Implementation protected static boolean setDisplayViews(long manager, long data) {
			for (Object value : engine().sent("SetDisplayViews", data).values()) {
				if (value instanceof IntPtr) {
					int view = ((IntPtr) value).handle;
					engine().callback(() -> DisplayViewManagerAndroid.triggerAcquireDisplayView(view));
				}
			}
			return true;
		}
		@Implementation protected static boolean addDvmDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addDvmDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addDvmDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addDvmDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addDvmDataObjectPtrItem(long o, String key, int ptr) {
			IntPtr p = new IntPtr();
			p.handle = ptr;
			return engine().add(o, key, p);
		}
		@Implementation protected static long newDvmDataObject() { return engine().newData(); }
	}
}
