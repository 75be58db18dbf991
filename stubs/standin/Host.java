/*
 * Stand-in of the device and its user for the start and the tests (see README): under Robolectric it
 * starts the app from its launcher activity, follows each activity and service that the app starts
 * (with their results), answers the screen-capture consent, presses the notification's buttons,
 * passes time on both clocks, and shows what the screen holds. It does nothing that the device or
 * the user would not do; System.exit ends the "process" here instead of the JVM.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.altavo.core.CommandManagerAndroid;
import com.altavo.screencast.ScreenData;
import com.altavo.screencast.ScreenShotCapturer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public final class Host implements AutoCloseable {

	/** What System.exit throws while a Host runs: the process ends, the JVM goes on. */
	public static final class ProcessEnded extends SecurityException {
		public final int status;

		ProcessEnded(int status) {
			super("process ended: exit " + status);
			this.status = status;
		}
	}

	private static final class ExitTrap extends SecurityManager {
		@Override public void checkPermission(Permission perm) {}
		@Override public void checkPermission(Permission perm, Object context) {}
		@Override public void checkExit(int status) { throw new ProcessEnded(status); }
	}

	private static final class Running {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		boolean resumed = true;

		Running(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<Running> activities = new ArrayList<>();
	private ServiceController<? extends Service> service;
	private int startId;
	/** Each intent that started the service, in order. */
	public final List<Intent> serviceIntents = new ArrayList<>();
	private Intent consent;
	private Activity consentCaller;
	private int toastsShown;
	private final SecurityManager before = System.getSecurityManager();
	/** The status that System.exit was called with, once the process has ended. */
	public Integer exitStatus;

	/** A device with the engine's stand-in fresh, and an AVC encoder when standin.avc is true. */
	public Host() {
		Engine.get().reset();
		freshProcess();
		if (Boolean.getBoolean("standin.avc")) {
			Device.addAvcEncoder();
		}
		System.setSecurityManager(new ExitTrap());
	}

	/**
	 * A new process starts with the app's static state as its class initializers leave it; in one
	 * JVM the registries and the capture state of an earlier run are cleared by hand.
	 */
	private static void freshProcess() {
		for (String table : new String[] {"listeners", "listenersForMultiValue", "jobListeners", "commandIDs"}) {
			ReflectionHelpers.<Map<?, ?>>getStaticField(CommandManagerAndroid.class, table).clear();
		}
		for (String field : new String[] {"mImageReader", "mSurface", "mVirtualDisplay", "m_screenshotData", "mMediaProjection"}) {
			ReflectionHelpers.setStaticField(ScreenShotCapturer.class, field, null);
		}
		ReflectionHelpers.setStaticField(ScreenShotCapturer.class, "stopFlag", false);
		ReflectionHelpers.setStaticField(ScreenShotCapturer.class, "waitProjectFlag", false);
		for (String field : new String[] {"mVirtualDisplay", "mSurface", "mMediaCodec", "byteData"}) {
			ReflectionHelpers.setStaticField(ScreenData.class, field, null);
		}
	}

	@Override
	public void close() {
		Device.off();
		System.setSecurityManager(before);
	}

	// ---- the device ----

	/** Starts the launcher activity and waits until the receiver list is up. */
	public void launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		run(() -> start(launcher, null));
		waitFor(() -> top() != null && top().getClass().getSimpleName().equals("ScreenCaptureActivity"), 5);
		pass(1);
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, Activity caller) throws ClassNotFoundException {
		pauseTop();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		activities.add(new Running(Robolectric.buildActivity(c, intent).setup(), caller, intent));
	}

	/** Runs the main looper's due tasks and follows what the app started or finished. */
	private void follow() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				start(intent, top());
			} else {
				// Any started activity outside the app is taken for the screen-capture consent and
				// is not run; a device would start whatever that intent names.
				consent = intent;
				consentCaller = top();
				pauseTop();
			}
		}
		Intent si;
		while ((si = shadowOf(app).getNextStartedService()) != null) {
			// Stopping is not followed here: once created, the service stays, and every later
			// start reaches the same instance. On a device, stopService or stopSelf destroys it,
			// and the next start creates a new one.
			if (service == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(si.getComponent().getClassName());
				service = Robolectric.buildService(c, si).create();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app, c);
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			}
			serviceIntents.add(si);
			service.get().onStartCommand(si, 0, ++startId);
		}
		for (Running r : new ArrayList<>(activities)) {
			Activity a = r.controller.get();
			if (a.isFinishing()) {
				activities.remove(r);
				if (r.resumed) {
					r.controller.pause();
				}
				r.controller.stop().destroy();
				if (r.caller != null && find(r.caller) != null) {
					shadowOf(r.caller).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				resumeTop();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Running find(Activity a) {
		for (Running r : activities) {
			if (r.controller.get() == a) {
				return r;
			}
		}
		return null;
	}

	private void pauseTop() {
		if (!activities.isEmpty() && activities.get(activities.size() - 1).resumed) {
			activities.get(activities.size() - 1).controller.pause();
			activities.get(activities.size() - 1).resumed = false;
		}
	}

	private void resumeTop() {
		if (!activities.isEmpty() && consent == null && !activities.get(activities.size() - 1).resumed) {
			activities.get(activities.size() - 1).controller.resume();
			activities.get(activities.size() - 1).resumed = true;
		}
	}

	private interface Step {
		void run() throws Exception;
	}

	/** Runs one step of the device; System.exit inside it ends the process. */
	private void run(Step step) {
		if (exitStatus != null) {
			return;
		}
		try {
			step.run();
			follow();
		} catch (ProcessEnded e) {
			end(e.status);
		} catch (RuntimeException e) {
			if (e.getCause() instanceof ProcessEnded) {
				end(((ProcessEnded) e.getCause()).status);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void end(int status) {
		exitStatus = status;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
	}

	/** Lets the given seconds pass, on the wall clock and on the main looper's clock. */
	public void pass(double seconds) {
		for (long t = 0; t < seconds * 1000 && exitStatus == null; t += 50) {
			run(() -> {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			});
		}
	}

	/** Lets time pass until the condition holds (at most the given seconds); tells whether it held. */
	public boolean waitFor(BooleanSupplier condition, double seconds) {
		for (long t = 0; t < seconds * 1000 && exitStatus == null; t += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			pass(0.05);
		}
		return condition.getAsBoolean();
	}

	// ---- the user ----

	/** Taps the view whose text or id name is given, as a touch reaches its nearest clickable view. */
	public void tap(String target) {
		View v = view(target);
		while (v != null && !v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		View clicked = v;
		run(() -> clicked.performClick());
	}

	public void type(String id, String text) {
		EditText field = (EditText) view(id);
		run(() -> field.setText(text));
	}

	public void back() {
		List<View> windows = windows();
		View topWindow = windows.get(windows.size() - 1);
		run(() -> {
			for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.getWindow().getDecorView() == topWindow) {
					d.onBackPressed();
					return;
				}
			}
			android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			if (popup != null && popup.isShowing() && popup.getContentView().getRootView() == topWindow) {
				popup.dismiss();
				return;
			}
			top().onBackPressed();
		});
	}

	/** Answers the screen-capture consent. */
	public void consent(boolean allow) {
		Intent asked = consent;
		Activity caller = consentCaller;
		consent = null;
		run(() -> {
			// On a device the consent's OK result carries the data that MediaProjectionManager
			// needs to give a projection; here allowing returns an empty Intent.
			shadowOf(caller).receiveResult(asked, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? new Intent() : null);
			resumeTop();
		});
	}

	public Service service() {
		return service == null ? null : service.get();
	}

	public boolean consentAsked() {
		return consent != null;
	}

	public Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification posted with id 100 is seen; a device's status bar shows every
		// notification the app posts.
		return shadowOf(nm).getNotification(100);
	}

	/** The notification's views, as the status bar shows them. */
	public View notificationView() {
		Notification n = notification();
		return n == null || n.contentView == null ? null : n.contentView.apply(app, new FrameLayout(app));
	}

	/** Presses a button of the notification (start, exit), or dismisses it. */
	public void notification(String what) {
		run(() -> {
			if (what.equals("dismiss")) {
				notification().deleteIntent.send();
				return;
			}
			Notification n = notification();
			View button = n.contentView.apply(app, new FrameLayout(app), (view, pendingIntent, response) -> {
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					throw new IllegalStateException(e);
				}
				return true;
			}).findViewById(id(what.equals("exit") ? "button_exit" : "button_start_record"));
			if (button.getVisibility() == View.VISIBLE && button.isEnabled()) {
				button.performClick();
			}
		});
	}

	// ---- what the screen shows ----

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** The windows on the screen, bottom first: activities, dialogs, popups. */
	public static List<View> windows() {
		Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
		List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
		views.removeIf(v -> v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow());
		return views;
	}

	/** The visible view whose text or id name is target, searched from the top window down. */
	public View view(String target) {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = find(windows.get(i), target);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("nothing on the screen is \"" + target + "\"");
	}

	private View find(View v, String target) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() > 0 && target.equals(name(v.getId()))
				|| v instanceof TextView && target.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), target);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** What the screen shows now: each window's texts and controls, the notification, new toasts. */
	public String show() {
		StringBuilder s = new StringBuilder();
		if (exitStatus != null) {
			return "  process ended (exit " + exitStatus + ")\n";
		}
		for (View w : windows()) {
			s.append("  ").append(title(w)).append(':');
			describe(w, s);
			s.append('\n');
		}
		if (consent != null) {
			s.append("  screen-capture consent asked: allow or deny\n");
		}
		View n = notificationView();
		if (n != null) {
			s.append("  notification:");
			describe(n, s);
			s.append('\n');
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			s.append("  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text")).append('\n');
		}
		return s.toString();
	}

	private String title(View window) {
		for (Running r : activities) {
			if (r.controller.get().getWindow().getDecorView() == window) {
				return r.controller.get().getClass().getSimpleName();
			}
		}
		for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.getWindow().getDecorView() == window) {
				return "dialog";
			}
		}
		return "popup";
	}

	private void describe(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String state = v.isEnabled() ? "" : " disabled";
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			s.append(" list ").append(name(v.getId())).append(" (").append(list.getCount()).append(" rows):");
			for (int i = 0; i < list.getChildCount(); i++) {
				s.append("\n    row ").append(i).append(':');
				describe(list.getChildAt(i), s);
			}
			return;
		} else if (v instanceof CompoundButton) {
			s.append(((CompoundButton) v).isChecked() ? " (x) " : " ( ) ").append(((TextView) v).getText()).append(state);
		} else if (v instanceof EditText) {
			s.append(" field ").append(name(v.getId())).append("=\"").append(((TextView) v).getText()).append('"');
		} else if (v instanceof android.widget.Button) {
			s.append(" [").append(((TextView) v).getText()).append(state).append(']');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(" \"").append(((TextView) v).getText()).append('"');
		} else if (v instanceof ImageView && v.getId() > 0) {
			int res = ReflectionHelpers.getField(v, "mResource");
			s.append(" [").append(name(v.getId())).append(res != 0 ? ": " + app.getResources().getResourceEntryName(res) : "").append(state).append(']');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), s);
			}
		}
	}
}
