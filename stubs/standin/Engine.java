/*
 * Stand-in of the native casting engine behind com.altavo.core (see README). It is not the engine:
 * it keeps the handles, data objects, configuration, registrations, the connection to one stand-in
 * Receiver and the transfer, computes each answer from its input, and calls back into Java on its
 * own threads, never on the main thread. The shadows in this folder route the natives here.
 */
package standin;

import com.altavo.core.BelongingsRecord;
import com.altavo.core.CommandManagerAndroid;
import com.altavo.core.DefineValue;
import com.altavo.core.HashTableHelper;
import com.altavo.core.NotificationManagerAndroid;
import com.altavo.core.OperationManager;
import com.altavo.core.PlaybackController;
import com.altavo.screencast.ScreenData;
import com.altavo.screencast.ScreenShotCapturer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
	static final String SCAN_STATUS = "PM_Notification_Belongings_Scan_Status";
	static final int kState_Running = 1002;
	static final int kState_Stopped = 1004;
	static final int PREVIEW_WIDTH = 320;
	static final int PREVIEW_HEIGHT = 180;

	private static final Engine ENGINE = new Engine();

	public static Engine get() {
		return ENGINE;
	}

	private final AtomicLong handles = new AtomicLong(0x100);
	private final Map<Long, Hashtable<String, Object>> dataObjects = new ConcurrentHashMap<>();
	private ExecutorService thread;
	/** Values posted through postNotification, by notification name. */
	public final Map<String, Object> configuration = new ConcurrentHashMap<>();
	final Map<String, Integer> notifications = new ConcurrentHashMap<>();
	final Set<String> commandHandlers = ConcurrentHashMap.newKeySet();
	/** The name of each command, job or event that reached the engine, in order. */
	public final List<String> issued = new CopyOnWriteArrayList<>();
	/** The data table that came down with the last of each name. */
	public final Map<String, Hashtable<String, Object>> sent = new ConcurrentHashMap<>();
	/** The receiver side's jobs: names added to the job runner, and each job's handle. */
	final List<String> jobNames = new CopyOnWriteArrayList<>();
	final Map<Long, String> jobs = new ConcurrentHashMap<>();
	/** The widths that ScreenData.OnData asked frames for. */
	final List<Integer> dataRequests = new CopyOnWriteArrayList<>();
	/** The operations that execOperation ran, by name. */
	public final List<String> operations = new CopyOnWriteArrayList<>();
	public final List<Receiver> receivers = new CopyOnWriteArrayList<>();
	volatile Receiver connected;
	volatile long controller;
	volatile boolean scanning;
	private volatile Transfer transfer;
	int screenWidth;
	int screenHeight;
	private volatile String domainNotification;

	private Engine() {
		reset();
	}

	/** The engine of a new process: no connection, no registrations, the receivers read again. */
	public synchronized void reset() {
		if (transfer != null) {
			transfer.active = false;
			transfer = null;
		}
		thread = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "engine");
			t.setDaemon(true);
			return t;
		});
		connected = null;
		scanning = false;
		configuration.clear();
		notifications.clear();
		commandHandlers.clear();
		issued.clear();
		sent.clear();
		jobNames.clear();
		jobs.clear();
		operations.clear();
		receivers.clear();
		Properties p = new Properties();
		String file = System.getProperty("standin.receivers");
		try (InputStream in = file != null ? new FileInputStream(file) : Engine.class.getResourceAsStream("/receivers.properties")) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (String key : p.getProperty("receivers", "").split(",")) {
			if (!key.trim().isEmpty()) {
				Receiver r = new Receiver(p, key.trim());
				r.clear();
				receivers.add(r);
			}
		}
	}

	// ---- handles, data objects and tables ----

	long newHandle() {
		return handles.incrementAndGet();
	}

	long newData() {
		long h = newHandle();
		dataObjects.put(h, new Hashtable<String, Object>());
		return h;
	}

	boolean add(long dataObject, String key, Object value) {
		Hashtable<String, Object> t = dataObjects.get(dataObject);
		if (t == null) {
			return false;
		}
		t.put(key, value);
		return true;
	}

	Hashtable<String, Object> take(long dataObject) {
		Hashtable<String, Object> t = dataObjects.remove(dataObject);
		return t != null ? t : new Hashtable<String, Object>();
	}

	/** Takes the data object that came down with a command, job or event, and records both. */
	Hashtable<String, Object> sent(String name, long dataObject) {
		Hashtable<String, Object> t = take(dataObject);
		issued.add(name);
		sent.put(name, t);
		return t;
	}

	/** A table built as the engine builds those it hands to Java. */
	static Object table(Map<String, Object> values) {
		Object t = HashTableHelper.newTable();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Integer) {
				HashTableHelper.addIntEntry(t, e.getKey(), (Integer) v);
			} else if (v instanceof Long) {
				HashTableHelper.addLongEntry(t, e.getKey(), (Long) v);
			} else if (v instanceof Double) {
				HashTableHelper.addDoubleEntry(t, e.getKey(), (Double) v);
			} else if (v instanceof Boolean) {
				HashTableHelper.addBoolEntry(t, e.getKey(), (Boolean) v);
			} else if (v instanceof byte[]) {
				HashTableHelper.addBytesEntry(t, e.getKey(), (byte[]) v);
			} else {
				HashTableHelper.addStringEntry(t, e.getKey(), String.valueOf(v));
			}
		}
		return t;
	}

	static Object table(String key, Object value) {
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		t.put(key, value);
		return table(t);
	}

	/** Runs a call back into Java on the engine's thread. */
	void callback(Runnable r) {
		thread.execute(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		});
	}

	<T> Future<T> callback(Callable<T> c) {
		return thread.submit(c);
	}

	Receiver find(String address) {
		for (Receiver r : receivers) {
			if (r.address.equals(address)) {
				return r;
			}
		}
		return null;
	}

	// ---- player ----

	int addNotification(String name) {
		int id = (int) newHandle();
		notifications.put(name, id);
		return id;
	}

	void notify(String name, Object table) {
		if (name != null && notifications.containsKey(name)) {
			NotificationManagerAndroid.trigger(name, table);
		}
	}

	void loginDomain(String notifyName) {
		domainNotification = notifyName;
		callback(() -> notify(notifyName, table("STATE", DefineValue.kPMSLiveDomain_In)));
	}

	void logoutDomain() {
		String notifyName = domainNotification;
		callback(() -> {
			notify(notifyName, table("STATE", DefineValue.kPMSLiveDomain_LogoutProgress));
			notify(notifyName, table("STATE", DefineValue.kPMSLiveDomain_Out));
		});
	}

	void startScan() {
		scanning = true;
		callback(() -> {
			for (Receiver r : receivers) {
				if (!scanning) {
					return;
				}
				Hashtable<String, Object> rec = new Hashtable<String, Object>();
				rec.put("m_Name", r.name);
				rec.put("m_Address", r.address);
				rec.put("m_SupportedFeatures", r.features);
				rec.put("m_CommWay", r.commWay);
				rec.put("m_DiscoveringState", 1);
				rec.put("m_Attr", r.attr);
				rec.put("m_Port", 6618);
				notify(SCAN_STATUS, table(rec));
			}
		});
	}

	void stopScan() {
		scanning = false;
	}

	int playMedia(BelongingsRecord record) {
		Receiver r = find(record.address());
		if (r == null) {
			return DefineValue.kPMSError_PeerUnreachable;
		}
		if (!r.password.isEmpty() && !r.password.equals(record.password())) {
			return DefineValue.kPMSError_AuthenticationFailed;
		}
		connected = r;
		controller = newHandle();
		return DefineValue.kPMSError_NoError;
	}

	long[] playbackControllers() {
		return connected != null ? new long[] {controller} : new long[0];
	}

	void stopMedia() {
		if (connected != null) {
			disconnect();
		}
	}

	// ---- commands, jobs and the transfer ----

	boolean issueAuthorizedCommand(BelongingsRecord record, String name, long data) {
		Hashtable<String, Object> in = sent(name, data);
		Receiver r = find(record.address());
		if (r == null) {
			return false;
		}
		callback(() -> CommandManagerAndroid.trigger(name,
				"CheckAdminExist".equals(name) ? table("AdminExist", r.admin) : table(in), HashTableHelper.newTable()));
		return true;
	}

	void issueJob(String name, long data) {
		sent(name, data);
		callback(() -> {
			int code = DefineValue.NSS_ErrorCode_FeatureNotSupport;
			if (connected == null) {
				code = DefineValue.NSS_ErrorCode_JoinerNotExist;
			} else if (DefineValue.NSS_CMD_Transfer.equals(name)) {
				code = transfer != null ? DefineValue.NSS_ErrorCode_FeatureExist
						: connected.presenter ? DefineValue.NSS_ErrorCode_PresenterExist : DefineValue.NSS_ErrorCode_Success;
			} else if (DefineValue.NSS_CMD_StopFeature.equals(name)) {
				code = DefineValue.NSS_ErrorCode_Success;
			}
			CommandManagerAndroid.jobTrigger(name, table(DefineValue.NSS_CMD_Transfer_RetCode, code), HashTableHelper.newTable());
			if (code == DefineValue.NSS_ErrorCode_Success) {
				if (DefineValue.NSS_CMD_Transfer.equals(name)) {
					startTransfer();
				} else {
					endTransfer();
				}
			}
		});
	}

	private void startTransfer() {
		boolean hardware = "Android_VS_Encoder_Video_Dummy".equals(configuration.get("PM_VSP_VSVideoEncoder_Name"));
		transfer = new Transfer(connected, hardware, newHandle());
		featureStatus(kState_Running);
		transfer.start();
	}

	private void endTransfer() {
		Transfer t = transfer;
		transfer = null;
		if (t != null) {
			t.active = false;
			featureStatus(kState_Stopped);
		}
	}

	private void featureStatus(int state) {
		long feature = controller;
		callback(() -> PlaybackController.featureStatusChangedTrigger(HashTableHelper.newTable(), DefineValue.PM_FEATURE_DESKTOP, feature, state));
	}

	/** A frame of the hardware encoder, given to the receiver of the transfer it was asked for. */
	boolean frameFromEncoder(long context, byte[] frame) {
		Transfer t = transfer;
		if (t != null && t.context == context && frame != null) {
			t.receiver.keepFrame(frame, "h264");
		}
		callback(ScreenData::DataReady);
		return true;
	}

	/** The preview, then the frames, on a thread of the engine's own. */
	private final class Transfer extends Thread {
		final Receiver receiver;
		final boolean hardware;
		final long context;
		volatile boolean active = true;

		Transfer(Receiver receiver, boolean hardware, long context) {
			super("engine-transfer");
			setDaemon(true);
			this.receiver = receiver;
			this.hardware = hardware;
			this.context = context;
		}

		@Override
		public void run() {
			ScreenShotCapturer.startScreenShot();
			receiver.keepPreview(ScreenShotCapturer.getScreenShotData(PREVIEW_WIDTH, PREVIEW_HEIGHT));
			ScreenShotCapturer.stopScreenShot();
			if (hardware && active) {
				ScreenData.setDataTo(context);
			}
			while (active && !hardware) {
				byte[] frame = ScreenData.getFrameData();
				if (frame != null && active) {
					receiver.keepFrame(frame, "nv21");
				}
			}
		}
	}

	// ---- what the receivers and the engine start on their own (the host asks for these) ----

	/** A receiver's remote command (StartPlaying, StopFromRC, ChangeToConfCtrl, ChangeToNormal, StopByAdmin). */
	public void remoteCommand(String name) {
		callback(() -> {
			if ("StopFromRC".equals(name)) {
				endTransfer();
			}
			if (commandHandlers.contains(name)) {
				CommandManagerAndroid.trigger(name, HashTableHelper.newTable(), HashTableHelper.newTable());
			}
		});
	}

	/** The connected receiver ends the connection: its controller reports kState_Stopped. */
	public void disconnect() {
		endTransfer();
		connected = null;
		long pbc = controller;
		callback(() -> PlaybackController.pbcStatusChangedTrigger(pbc, kState_Stopped, HashTableHelper.newTable()));
	}

	/** The engine asks for an operation; the future tells whether it had run when trigger returned. */
	public Future<Boolean> requestOperation(String name, boolean wait) {
		return callback(() -> {
			OperationManager.trigger(name, wait);
			return operations.contains(name);
		});
	}

	/** A joiner's status change on the receiver side (its arrival, say), for the conference host's observer. */
	public void joinerStatus(int status, Map<String, Object> detail) {
		callback(() -> com.altavo.core.ConferenceHostAndroid.triggerStatusChange(status, table(detail)));
	}

	/** Done once the engine's thread has finished what it was given before. */
	public Future<?> flush() {
		return thread.submit(() -> null);
	}

	public Receiver connectedReceiver() {
		return connected;
	}

	public boolean transferring() {
		return transfer != null;
	}
}
