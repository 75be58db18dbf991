/*
 * Stand-in of the native engine's entry points that the sender app reaches (see README): Robolectric
 * shadows of the natives of PMPlayerAndroid, NotificationManagerAndroid, CommandManagerAndroid,
 * PlaybackController, OperationManager, Operation and ScreenData, each handing on to the Engine.
 */
package standin;

import com.altavo.core.BelongingsRecord;
import com.altavo.core.CommandManagerAndroid;
import com.altavo.core.NotificationManagerAndroid;
import com.altavo.core.Operation;
import com.altavo.core.OperationManager;
import com.altavo.core.PMPlayerAndroid;
import com.altavo.core.PlaybackController;
import com.altavo.screencast.ScreenData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class SenderNatives {
	static Engine engine() {
		return Engine.get();
	}

	@Implements(value = PMPlayerAndroid.class, isInAndroidSdk = false)
	public static class Player {
		@Implementation protected static long nativeInit() { return engine().newHandle(); }
		@Implementation protected boolean initPlayer(long h) { return true; }
		@Implementation protected void setHostName(String hostName, String hostSerial) {}
		@Implementation protected void setScreenResolution(int width, int height) {
			engine().screenWidth = width;
			engine().screenHeight = height;
		}
		@Implementation protected void loginDomain(long h, String domain, String user, String password, String notifyName) { engine().loginDomain(notifyName); }
		@Implementation protected void logoutDomain(long h, String domain) { engine().logoutDomain(); }
		@Implementation protected void startScanBelongings(long h) { engine().startScan(); }
		@Implementation protected void stopScanBelongings(long h) { engine().stopScan(); }
		@Implementation protected int playMedia(long h, BelongingsRecord record) { return engine().playMedia(record); }
		@Implementation protected int playMedia2(long h, BelongingsRecord record, String pbcName) { return engine().playMedia(record); }
		@Implementation protected void stopMedia(long h) { engine().stopMedia(); }
		@Implementation protected int addNotification(long h, String name) { return engine().addNotification(name); }
		@Implementation protected void removeNotification(long h, String name, int id) { engine().notifications.remove(name); }
		@Implementation protected static long[] getPlaybackControllers(long h) { return engine().playbackControllers(); }
	}

	@Implements(value = NotificationManagerAndroid.class, isInAndroidSdk = false)
	public static class Notifications {
		@Implementation protected static long newNotificationDataObject() { return engine().newData(); }
		@Implementation protected static boolean addNotificationDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addNotificationDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addNotificationDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addNotificationDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
		@Implementation protected static void triggerPostNotification(String name, long data) {
			Object value = engine().sent(name, data).get("VALUE");
			if (value != null) {
				engine().configuration.put(name, value);
			}
		}
	}

	@Implements(value = CommandManagerAndroid.class, isInAndroidSdk = false)
	public static class Commands {
		@Implementation protected static long initCommandManager(long player) { return engine().newHandle(); }
		@Implementation protected long addCommandHandler(long m, String command) {
			engine().commandHandlers.add(command);
			return engine().newHandle();
		}
		@Implementation protected long addCommandHandler2(long m, String command, Object listener, int callBackMethod) {
			engine().commandHandlers.add(command);
			return engine().newHandle();
		}
		@Implementation protected void removeCommandHandler(long m, String command, long id) { engine().commandHandlers.remove(command); }
		@Implementation protected void issueJob(long m, String job, long data) { engine().issueJob(job, data); }
		@Implementation protected boolean issueCommand(long m, String command, long data) {
			engine().sent(command, data);
			return engine().connected != null;
		}
		@Implementation protected boolean issueAuthorizedCommand(long m, BelongingsRecord record, String command, long data) {
			return engine().issueAuthorizedCommand(record, command, data);
		}
		@Implementation protected static long newCommandDataObject() { return engine().newData(); }
		@Implementation protected static boolean addCommandDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addCommandDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
	}

	@Implements(value = PlaybackController.class, isInAndroidSdk = false)
	public static class Controller {
		@Implementation protected static long newPbcDataObject() { return engine().newData(); }
		@Implementation protected static boolean addPbcDataObjectIntItem(long o, String key, int value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addPbcDataObjectBoolItem(long o, String key, boolean value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addPbcDataObjectDoubleItem(long o, String key, double value) { return engine().add(o, key, value); }
		@Implementation protected static boolean addPbcDataObjectStrItem(long o, String key, String value) { return engine().add(o, key, value); }
		@Implementation protected static int command(long handler, String name, long data) {
			java.util.Hashtable<String, Object> in = engine().sent(name, data);
			if (engine().connected == null || handler != engine().controller) {
				return 0;
			}
			engine().callback(() -> PlaybackController.trigger(name, Engine.table(in), com.altavo.core.HashTableHelper.newTable()));
			return (int) engine().newHandle();
		}
		@Implementation protected static int setGUIDelegate(long handler) { return (int) engine().newHandle(); }
		@Implementation protected static int getHandle(long handler) { return (int) handler; }
	}

	@Implements(value = OperationManager.class, isInAndroidSdk = false)
	public static class Operations {
		@Implementation protected long newOperationManager() { return engine().newHandle(); }
		@Implementation protected boolean initOperationManager(long h) { return true; }
		@Implementation protected static boolean registerExecutor(long h, String name) { return true; }
	}

	@Implements(value = Operation.class, isInAndroidSdk = false)
	public static class RunOperation {
		@RealObject Operation operation;

		@Implementation protected boolean execOperation() {
			engine().operations.add(operation.GetOperationName());
			return true;
		}
	}

	@Implements(value = ScreenData.class, isInAndroidSdk = false)
	public static class Frames {
		@Implementation protected static void OnData(int width) { engine().dataRequests.add(width); }
		@Implementation protected static boolean sendDataTo(long context, byte[] data) { return engine().frameFromEncoder(context, data); }
	}
}
