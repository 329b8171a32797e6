/*
 * Stand-in for the phone that hosts the app, on Robolectric: the device (a back and a front camera
 * delivering a moving NV21 test picture, a microphone that is quiet or loud, a video recorder,
 * Wi-Fi connected as 127.0.0.1) and the system's part (permission grants, starting and stopping the
 * services the app starts, broadcasts, alarms, activities the app starts, the notification shade,
 * the main looper running in real time). The user's finger and eyes are its commands (see
 * command()); it prints each toast and each dialog's text when they appear.
 */
package de.zalriza.stubs.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app inside Robolectric as a phone and its user would. tick() is the heartbeat: it
 * raises surface callbacks, feeds a camera frame, and advances the main looper by the wall-clock
 * time since the last tick. It then answers what the app asked of the system and prints new
 * toasts, dialogs, pages and notifications through say(). Each user command ends with a tick, and
 * taps, holds, menu choices and back also wait a moment so that queued work runs.
 */
public class Phone {
	/** what the phone printed, for the tests */
	public static final List<String> printed = new ArrayList<>();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Dialog> dialogsSeen = new ArrayList<>();
	private final List<Object> requestsAnswered = new ArrayList<>();
	private final java.util.Set<String> granted = new java.util.TreeSet<>();
	private final List<SurfaceView> surfacesCreated = new ArrayList<>();
	private int toastsSeen;
	private String pageSeen;
	private List<String> notificationsSeen = new ArrayList<>();
	private long lastTick = System.nanoTime();
	private long lastFrameTime;
	private byte[] lastFrame;
	private int lastFrameWidth, lastFrameHeight;
	private long loudUntil;
	private long movingUntil;
	private int frameCount;

	public static void say(String line) {
		synchronized (printed) {
			printed.add(line);
		}
		System.out.println(line);
	}

	/** A phone with the given cameras (0, 1 or 2) and Wi-Fi on or off. */
	public Phone(int cameras, boolean wifi) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		setWifi(wifi);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				return microphone(audioData, offsetInShorts, sizeInShorts);
			}
		});
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		// the public folders (DCIM and the others) lie in the external storage, as on a phone
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	public void setWifi(boolean on) {
		WifiManager wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			try {
				shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(info).setSSID("\"phone-wlan\"");
		}
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Switching off still leaves a disconnected Wi-Fi network as the active one, whereas
		// Android's getActiveNetworkInfo gives null when no network is connected.
		NetworkInfo network = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, on, on);
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/* ------------------------------------------------------------------ the system */

	/** Starts an activity as the launcher (or the system) does and shows it. */
	public Activity launch(Intent intent) {
		ComponentName component = intent.getComponent();
		for (ActivityController<? extends Activity> controller : activities) {
			// Any unfinished instance in the stack takes the new intent, not only the top one as
			// FLAG_ACTIVITY_SINGLE_TOP means on Android, and that instance is not brought to the
			// front.
			if (controller.get().getComponentName().equals(component) && !controller.get().isFinishing()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				controller.newIntent(intent);
				return controller.get();
			}
		}
		// The old top is paused and stopped before the new activity is created; on Android it
		// stops only after the new one has resumed.
		if (!activities.isEmpty())
			top().pause().stop();
		Class<? extends Activity> type;
		try {
			type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		activities.add(controller);
		controller.setup();
		say("phone: " + type.getSimpleName() + " started");
		return controller.get();
	}

	public Activity startApp(String mainClass) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(app, mainClass));
		return launch(intent);
	}

	public Activity current() {
		return activities.isEmpty() ? null : top().get();
	}

	private ActivityController<? extends Activity> top() {
		return activities.get(activities.size() - 1);
	}

	public boolean isRunning() {
		return !activities.isEmpty();
	}

	/** One step of the device: frames, microphone, looper in real time, what the app asked of the system. */
	public void tick() {
		long now = System.nanoTime();
		// Whole milliseconds since the last tick, at least 1, so the main looper's clock follows
		// wall time; 35.7 ms gives 35.
		long elapsed = Math.max(1, (now - lastTick) / 1_000_000);
		lastTick = now;
		surfaces();
		deliverFrame();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
		handleSystem();
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	public void waitSeconds(double seconds) {
		long end = System.nanoTime() + (long)(seconds * 1e9);
		while (System.nanoTime() < end) {
			tick();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void handleSystem() {
		ShadowApplication shadowApp = shadowOf(app);
		// permission requests: the user allows them
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
			if (request != null && !requestsAnswered.contains(request)) {
				requestsAnswered.add(request);
				// All zeros, which is PERMISSION_GRANTED, so every permission asked for is allowed
				// without a question to the user.
				int[] results = new int[request.requestedPermissions.length];
				shadowApp.grantPermissions(request.requestedPermissions);
				granted.addAll(java.util.Arrays.asList(request.requestedPermissions));
				say("system: permissions granted: " + String.join(", ", request.requestedPermissions));
				controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
		}
		// services the app starts and stops
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null)
			startService(intent);
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent());
			if (controller != null)
				controller.destroy();
		}
		// alarms that are due
		fireDueAlarm();
		// activities the app starts
		for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
			Intent started;
			while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null)
				startActivity(started);
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null)
			startActivity(intent);
		// activities that finished
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == activities.size() - 1;
				activities.remove(i);
				// The finishing activity goes through onStop and onDestroy before the one below
				// resumes; Android resumes the one below first.
				controller.pause().stop().destroy();
				say("phone: " + controller.get().getClass().getSimpleName() + " closed");
				if (wasTop && !activities.isEmpty())
					top().restart().start().resume();
			}
		}
	}

	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null)
			return;
		ServiceController<? extends Service> controller = services.get(component);
		if (controller == null) {
			try {
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				controller = Robolectric.buildService(type, intent).create();
			} catch (ClassNotFoundException e) {
				say("system: no service " + component.getClassName());
				return;
			}
			// kept, so that an IntentService handles one intent after the other, as on a phone
			services.put(component, controller);
		}
		// The start id is always 1 here, while Android gives each start its own increasing id.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void startActivity(Intent intent) {
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
			launch(intent);
			return;
		}
		String action = intent.getAction();
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action))
			return; // the system's permission question, answered in handleSystem
		if (Intent.ACTION_CHOOSER.equals(action)) {
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			say("system: chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + describe(target));
		} else
			say("system: " + describe(intent));
	}

	private static String describe(Intent intent) {
		if (intent == null)
			return "nothing";
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			text.append(' ').append(intent.getData());
		if (intent.getExtras() != null)
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				text.append("\n  ").append(key).append(": ").append(value instanceof String[] ? String.join(", ", (String[])value) : value);
			}
		return text.toString();
	}

	/** Prints the toasts and dialogs that appeared since the last look. */
	private void report() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			Toast toast = toasts.get(toastsSeen);
			say("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !dialogsSeen.contains(dialog)) {
				dialogsSeen.add(dialog);
				StringBuilder text = new StringBuilder();
				collectText(dialog.getWindow().getDecorView(), text);
				say("dialog:" + text);
			}
		}
		dialogsSeen.removeIf(d -> !d.isShowing());
		WebView page = current() == null ? null : shownPage(current().getWindow().getDecorView());
		String url = page == null ? null : page.getUrl();
		if (url != null && !url.equals(pageSeen))
			say("page: " + url);
		pageSeen = url;
		List<String> shade = notifications();
		for (String line : shade)
			if (!notificationsSeen.contains(line))
				say("notification: " + line);
		for (String line : notificationsSeen)
			if (!shade.contains(line))
				say("notification gone: " + line);
		notificationsSeen = shade;
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && !(view instanceof EditText) && ((TextView)view).getText().length() > 0)
			text.append(" [").append(((TextView)view).getText()).append(']');
		if (view instanceof WebView && ((WebView)view).getUrl() != null)
			text.append(" [page ").append(((WebView)view).getUrl()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collectText(((ViewGroup)view).getChildAt(i), text);
	}

	/* ------------------------------------------------------------------ the devices */

	/** The surface callbacks a real SurfaceView gives when it shows and when it goes. */
	private void surfaces() {
		List<SurfaceView> shown = new ArrayList<>();
		for (View window : windows())
			collectSurfaces(window, shown);
		for (SurfaceView view : shown) {
			if (!surfacesCreated.contains(view)) {
				surfacesCreated.add(view);
				SurfaceHolder holder = view.getHolder();
				for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
					callback.surfaceCreated(holder);
					// Created and changed come together, with the view's own size and RGBA_8888,
					// once per view until it leaves the screen.
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
		for (SurfaceView view : new ArrayList<>(surfacesCreated)) {
			if (!shown.contains(view)) {
				surfacesCreated.remove(view);
				for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
					callback.surfaceDestroyed(view.getHolder());
			}
		}
	}

	private static void collectSurfaces(View view, List<SurfaceView> found) {
		if (!view.isShown() || view.getWidth() == 0)
			return;
		if (view instanceof SurfaceView)
			found.add((SurfaceView)view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				collectSurfaces(((ViewGroup)view).getChildAt(i), found);
	}

	private void deliverFrame() {
		PhoneCamera camera = PhoneCamera.current;
		long now = System.currentTimeMillis();
		// At most one frame each 100 ms, about ten a second, and none while the camera hands out
		// no buffer; a 640 by 480 NV21 frame takes 460800 bytes.
		if (camera == null || !camera.isDelivering() || now - lastFrameTime < 100)
			return;
		int width = camera.frameWidth(), height = camera.frameHeight();
		byte[] frame = camera.frameBuffer(width * height * 3 / 2);
		if (frame == null)
			return;
		lastFrameTime = now;
		TestPicture.nv21(frame, width, height, frameCount++, now < movingUntil, camera.isTorchOn());
		lastFrame = frame.clone();
		lastFrameWidth = width;
		lastFrameHeight = height;
		camera.invokePreviewCallback(frame);
	}

	private int microphone(short[] data, int offset, int size) {
		boolean loud = System.currentTimeMillis() < loudUntil;
		for (int i = 0; i < size; i++)
			data[offset + i] = (short)(loud ? (i % 20 < 10 ? 20000 : -20000) : (i % 7) - 3);
		try {
			// Paces each read as half the time of that many samples at 22050 Hz, whatever rate the
			// app set: 2205 shorts take 50 ms.
			Thread.sleep(size * 1000L / 22050 / 2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}

	public void noise() {
		loudUntil = System.currentTimeMillis() + 3000;
		say("phone: loud noise for 3 seconds");
	}

	public void move() {
		movingUntil = System.currentTimeMillis() + 3000;
		say("phone: something moves in front of the camera for 3 seconds");
	}

	/* ------------------------------------------------------------------ the user */

	/** Carries out one command line; false for quit. */
	public boolean command(String line) {
		String[] words = line.trim().split("\\s+", 3);
		String verb = words[0];
		String arg = words.length > 1 ? line.trim().substring(verb.length()).trim() : "";
		try {
			switch (verb) {
				case "":
					break;
				case "tap":
					tap(arg);
					break;
				case "hold":
					hold(arg);
					break;
				case "menu":
					menu(arg);
					break;
				case "back":
					back();
					break;
				case "link":
					link(arg);
					break;
				case "type":
					type(words[1], words.length > 2 ? words[2] : "");
					break;
				case "pinch":
					pinch(!"in".equals(arg));
					break;
				case "noise":
					noise();
					break;
				case "move":
					move();
					break;
				case "wait":
					waitSeconds(Double.parseDouble(arg));
					break;
				case "shot":
					shot(arg);
					break;
				case "home":
					home();
					break;
				case "open":
					open();
					break;
				case "dismiss":
					dismissNotification();
					break;
				case "start":
					startApp(PhoneSession.APP);
					break;
				case "wifi":
					setWifi(!"off".equals(arg));
					say("phone: wifi " + ("off".equals(arg) ? "off" : "on"));
					break;
				case "quit":
					return false;
				default:
					say("phone: unknown command " + verb);
			}
		} catch (RuntimeException e) {
			say("phone: " + verb + " failed: " + e);
		}
		tick();
		return true;
	}

	/** All windows, bottom first: the activities' and the dialogs'. */
	private List<View> windows() {
		List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		List<View> shown = new ArrayList<>();
		for (View view : views)
			if (view.getVisibility() == View.VISIBLE && view.isAttachedToWindow())
				shown.add(view);
		return shown;
	}

	/** Finds a shown view by its id name or its text, topmost window first. */
	public View find(String name) {
		List<View> windows = windows();
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		for (int w = windows.size() - 1; w >= 0; w--) {
			View found = id != 0 ? findShown(windows.get(w), id) : null;
			if (found == null)
				found = findText(windows.get(w), name);
			if (found != null)
				return found;
		}
		throw new IllegalArgumentException("no view " + name + " on the screen");
	}

	private static View findShown(View view, int id) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view.getId() == id)
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup)view).getChildCount() - 1; i >= 0; i--) {
				View found = findShown(((ViewGroup)view).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView)view).getText().toString().trim().equalsIgnoreCase(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup)view).getChildCount() - 1; i >= 0; i--) {
				View found = findText(((ViewGroup)view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public void tap(String name) {
		View view = find(name);
		View clickable = view;
		while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)
				&& clickable.getParent() instanceof View)
			clickable = (View)clickable.getParent();
		if (clickable != null && clickable.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>)clickable.getParent();
			int position = list.getPositionForView(clickable);
			list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
		} else if (clickable != null && clickable.isClickable() && clickable.hasOnClickListeners() || view instanceof android.widget.CompoundButton)
			(clickable.isClickable() ? clickable : view).performClick();
		else
			touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
		waitSeconds(0.3);
	}

	/** The web page shown in the activity (not in a dialog), or null. */
	private static WebView shownPage(View view) {
		if (view instanceof WebView && view.isShown())
			return (WebView)view;
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
			for (int i = ((ViewGroup)view).getChildCount() - 1; i >= 0; i--) {
				WebView found = shownPage(((ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Taps a link of the shown web page (Robolectric's WebView neither renders nor follows links):
	 * as a real WebView, it hands the resolved address to the page's client, and loads it as a new
	 * history entry when the client does not take it.
	 */
	public void link(String href) {
		WebView page = shownPage(current().getWindow().getDecorView());
		String base = page == null ? "" : page.getUrl();
		String text;
		try (java.io.InputStream in = app.getAssets().open(base.replace("file:///android_asset/", ""))) {
			text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("no page of the app's assets on the screen");
		}
		if (!text.contains("href=\"" + href + "\""))
			throw new IllegalArgumentException("no link " + href + " on the page");
		String url = href.contains(":") ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
		if (shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url))
			return;
		if (page.copyBackForwardList().getSize() == 0)
			shadowOf(page).pushEntryToHistory(base);
		page.loadUrl(url);
		shadowOf(page).pushEntryToHistory(url);
	}

	public void hold(String name) {
		find(name).performLongClick();
		waitSeconds(0.3);
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Two fingers on the camera preview, moving apart (out) or together (in). */
	public void pinch(boolean out) {
		View view = current().findViewById(app.getResources().getIdentifier("preview", "id", app.getPackageName()));
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long start = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		properties[0].id = 0;
		properties[1].id = 1;
		for (int step = 0; step <= 5; step++) {
			// The fingers' distance from the centre grows from 200 to about 743 pixels for out
			// (200 times 1.3 to the fifth) and shrinks the same way for in.
			float spread = (float)(200 * Math.pow(1.3, out ? step : 5 - step));
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = cx - spread;
			coords[0].y = cy;
			coords[1].x = cx + spread;
			coords[1].y = cy;
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 5 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (step == 0)
				view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 40, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 240, MotionEvent.ACTION_UP, cx, cy, 0));
	}

	/** Chooses an item of the shown popup menu, or of the activity's options menu. */
	public void menu(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(id) != null) {
			// The popup closes before its listener runs.
			popup.dismiss();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		} else if (!shadowOf(current()).clickMenuItem(id))
			throw new IllegalArgumentException("no menu item " + name);
		waitSeconds(0.3);
	}

	public void back() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.onBackPressed();
				waitSeconds(0.3);
				return;
			}
		}
		current().onBackPressed();
		waitSeconds(0.3);
	}

	public void type(String name, String text) {
		View view = find(name);
		if (view instanceof TimePicker) {
			String[] parts = text.split(":");
			((TimePicker)view).setHour(Integer.parseInt(parts[0]));
			((TimePicker)view).setMinute(Integer.parseInt(parts[1]));
		} else if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar)view;
			bar.setProgress(Integer.parseInt(text));
			SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
			if (listener != null) {
				listener.onStartTrackingTouch(bar);
				listener.onProgressChanged(bar, bar.getProgress(), true);
				listener.onStopTrackingTouch(bar);
			}
		} else {
			// a finger touches the field before the keyboard puts text in
			touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
			((TextView)view).setText(text);
		}
	}

	/** Ends every activity as the system does when the app finishes (the tests' clean-up). */
	public void shutdown() {
		for (ActivityController<? extends Activity> controller : activities)
			controller.get().finish();
		tick();
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
	}

	/** The home button: the app goes to the background. */
	public void home() {
		top().pause().stop();
		say("phone: home screen");
	}

	/** Back to the app from the home screen. */
	public void open() {
		top().restart().start().resume();
	}

	/** Swipes the app's notification away. */
	public void dismissNotification() {
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		if (notifications.isEmpty())
			throw new IllegalStateException("no notification");
		Notification notification = notifications.get(0);
		// Cancels every notification of the app although only the first is swiped, and sends only
		// that one's delete intent.
		manager.cancelAll();
		if (notification.deleteIntent != null) {
			try {
				notification.deleteIntent.send();
			} catch (android.app.PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The notifications shown, as "title: text". */
	public List<String> notifications() {
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> list = new ArrayList<>();
		for (Notification n : shadowOf(manager).getAllNotifications())
			list.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return list;
	}

	/** A picture of the screen: the top activity with its dialogs over it. */
	public void shot(String file) {
		List<View> windows = windows();
		View base = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		boolean above = false;
		for (View window : windows) {
			if (window == base)
				above = true;
			if (!above)
				continue;
			if (window != base) {
				// Each dialog window gets the same fixed dim and is centred over the activity,
				// whatever gravity and dim amount it asks for.
				canvas.drawColor(Color.argb(120, 0, 0, 0));
				canvas.save();
				canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			} else {
				window.draw(canvas);
				for (SurfaceView surface : surfacesCreated)
					if (surface.getRootView() == base)
						drawPreview(canvas, surface);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		say("phone: screen saved to " + file);
	}

	/** The camera picture shows through a surface view; the views above it are drawn again over it. */
	private void drawPreview(Canvas canvas, SurfaceView surface) {
		if (lastFrame == null || PhoneCamera.current == null || !PhoneCamera.current.isDelivering())
			return;
		Bitmap picture = TestPicture.bitmap(lastFrame, lastFrameWidth, lastFrameHeight);
		int[] at = new int[2];
		surface.getLocationInWindow(at);
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		matrix.postTranslate(picture.getHeight(), 0);
		// The frame is turned a quarter turn and stretched to fill the surface, with separate
		// scales for width and height, so its aspect ratio is not kept.
		matrix.postScale(surface.getWidth() / (float)picture.getHeight(), surface.getHeight() / (float)picture.getWidth());
		matrix.postTranslate(at[0], at[1]);
		canvas.drawBitmap(picture, matrix, null);
		View child = surface;
		while (child.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)child.getParent();
			for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
				View above = parent.getChildAt(i);
				if (above.getVisibility() != View.VISIBLE)
					continue;
				above.getLocationInWindow(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				above.draw(canvas);
				canvas.restore();
			}
			child = parent;
		}
	}

	/* ------------------------------------------------------------------ persistence between starts */

	/**
	 * Copies stored settings, the app's files, the external storage (pictures and videos) and
	 * granted permissions from dir into the phone (before the app starts).
	 */
	public void restore(File dir) {
		copy(new File(dir, "shared_prefs"), new File(app.getDataDir(), "shared_prefs"));
		copy(new File(dir, "files"), app.getFilesDir());
		copy(new File(dir, "external"), Environment.getExternalStorageDirectory());
		try {
			File permissions = new File(dir, "permissions");
			if (permissions.isFile())
				granted.addAll(Files.readAllLines(permissions.toPath()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(app).grantPermissions(granted.toArray(new String[0]));
	}

	/** Puts the app's stored settings, its files, the external storage and the granted permissions in dir, in place of what it held. */
	public void save(File dir) {
		// Waits for SharedPreferences writes queued by apply(), so the copy holds them.
		android.app.QueuedWork.waitToFinish();
		for (String name : new String[] {"shared_prefs", "files", "external"})
			delete(new File(dir, name));
		copy(new File(app.getDataDir(), "shared_prefs"), new File(dir, "shared_prefs"));
		copy(app.getFilesDir(), new File(dir, "files"));
		copy(Environment.getExternalStorageDirectory(), new File(dir, "external"));
		try {
			Files.write(new File(dir, "permissions").toPath(), granted);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void copy(File from, File to) {
		File[] files = from.listFiles();
		if (files == null)
			return;
		to.mkdirs();
		for (File file : files) {
			if (file.isDirectory()) {
				copy(file, new File(to, file.getName()));
				continue;
			}
			try {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File inside : files)
				delete(inside);
		file.delete();
	}

	/** Fires the alarm whose time has come (the clock runs in real time). */
	private void fireDueAlarm() {
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		// Only the earliest alarm is looked at, so at most one fires per tick.
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		if (next == null)
			return;
		// Wall-clock alarms are compared with the current time; elapsed-time alarms with the time
		// since boot.
		long now = next.getType() == android.app.AlarmManager.RTC || next.getType() == android.app.AlarmManager.RTC_WAKEUP
				? System.currentTimeMillis() : SystemClock.elapsedRealtime();
		if (next.getTriggerAtMs() <= now) {
			say("system: alarm fires");
			alarms.fireAlarm(next);
		}
	}
}
