package com.book.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches the launcher activity the way a phone's launcher does, with the SD
 * card mounted, the network up and the book server stand-in reached through the proxy settings,
 * then plays the user's steps and prints what each screen shows (and writes a PNG of it).
 *   -Dtab=0|1       the tab BookShift opens (0 shelf, 1 store)
 *   -Dcard=DIR      copied onto the SD card first
 *   -Dshelf=ID[:LAST],..  the stand-in's books put on the shelf first (LAST: an older last chapter)
 *   -Dsteps="a;b"   click:ID  item:ID:N (android:ID for the platform's ids)  long:ID:N  menu:N  key:BACK|MENU|VOLUME_DOWN..
 *                   text:ID:TEXT  touch:X:Y  drag:X:Y1:Y2  wait:MS  js:METHOD:ARG (the search page calls the
 *                   "controller" bridge, e.g. js:openBook:1001)
 *   -Dpng=FILE      where the pictures go (FILE, then FILE-1.png, ... after each step)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-port-hdpi")
public class Start {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	@Test
	public void start() throws Exception {
		TestSupport.phone();
		String card = System.getProperty("card", "");
		if (card.length() > 0)
			copy(new File(card).toPath(), Environment.getExternalStorageDirectory().toPath());
		for (String book : System.getProperty("shelf", "").split(",")) {
			if (book.length() > 0) {
				String[] idLast = (book + ":0").split(":");
				TestSupport.shelve(Integer.parseInt(idLast[0]), Integer.parseInt(idLast[1]));
			}
		}
		Intent launch = TestSupport.context().getPackageManager().getLaunchIntentForPackage("com.book.ui");
		launch.putExtra("tab", Integer.getInteger("tab", 0));
		open(launch);
		String png = System.getProperty("png", "target/screen.png");
		show("start", png);
		String[] steps = System.getProperty("steps", "").split(";");
		for (int i = 0; i < steps.length; i++) {
			if (steps[i].trim().length() == 0)
				continue;
			step(steps[i].trim());
			show(steps[i].trim(), png.replace(".png", "-" + (i + 1) + ".png"));
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Starts the screen, or, for a singleTask screen already open, brings it back with the intent. */
	private void open(Intent intent) throws Exception {
		Class<Activity> screen = classOf(intent);
		boolean open = false;
		for (ActivityController<? extends Activity> c : stack)
			open |= c.get().getClass() == screen;
		if (open && TestSupport.context().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
				== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
			// only the top screen is resumed; the phone pauses it, then hands the intent on and resumes
			boolean resumed = true;
			for (; top().getClass() != screen; resumed = false) {
				ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
				(resumed ? above.pause() : above).stop().destroy();
			}
			if (resumed)
				stack.get(stack.size() - 1).pause();
			stack.get(stack.size() - 1).newIntent(intent).resume();
			return;
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		stack.add(Robolectric.buildActivity(classOf(intent), intent).setup());
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> classOf(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the app work, then follows the services and screens it started or closed. */
	private void settle() throws Exception {
		TestSupport.idle(1500);
		while (true) {
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Intent next = service != null ? service : TestSupport.started();
			if (next == null)
				break;
			System.out.println("  -> starts " + next + " " + next.getExtras());
			if (service != null) {
				// a service runs once and takes each start after that, as on the phone
				String name = service.getComponent().getClassName();
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(Start.<Service>classOf(service), service).create());
				services.get(name).withIntent(service).startCommand(0, ++startId);
			} else if (next.getComponent() != null && next.getComponent().getPackageName().equals("com.book.ui"))
				open(next);
			else
				continue;
			TestSupport.idle(1500);
		}
		while (stack.size() > 1 && top().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			stack.get(stack.size() - 1).resume();
		}
	}

	private void step(String step) throws Exception {
		String[] a = step.split(":", 3);
		String id = step.substring(step.indexOf(':') + 1);
		View root = TestSupport.windows().get(TestSupport.windows().size() - 1);
		switch (a[0]) {
		case "click":
			View v = TestSupport.findAny(id);
			if (v.isEnabled())
				v.performClick();
			else
				System.out.println("   " + id + " is off");
			break;
		case "item":
		case "long":
			int last = id.lastIndexOf(':');
			AdapterView<?> list = (AdapterView<?>) TestSupport.findAny(id.substring(0, last));
			int pos = Integer.parseInt(id.substring(last + 1));
			View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			if (a[0].equals("item"))
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			else
				list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
			break;
		case "menu":
			ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			menu.performItemClick(null, Integer.parseInt(a[1]), 0);
			break;
		case "key":
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "text":
			((TextView) TestSupport.findAny(a[1])).setText(a[2]);
			break;
		case "touch":
		case "drag":
			// a finger down at X,Y1, moving (a move every 5 px) to X,Y2, up there
			long now = SystemClock.uptimeMillis();
			String[] ys = a[2].split(":");
			float x = Float.parseFloat(a[1]), y1 = Float.parseFloat(ys[0]), y2 = Float.parseFloat(ys[ys.length - 1]);
			int moves = (int) Math.abs(y2 - y1) / 5;
			root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y1, 0));
			for (int m = 1; m <= moves; m++)
				root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * m, MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * m / moves, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * moves + 50, MotionEvent.ACTION_UP, x, y2, 0));
			break;
		case "js":
			// the search page on the screen on top, whatever size its WebView is laid out at here
			Object bridge = shadowOf((WebView) TestSupport.find(top(), "searchresult_page")).getJavascriptInterface("controller");
			for (Method m : bridge.getClass().getMethods())
				if (m.getName().equals(a[1]))
					m.invoke(bridge, m.getParameterTypes()[0] == int.class ? (Object) Integer.valueOf(a[2]) : a[2]);
			break;
		case "wait":
			TestSupport.idle(Long.parseLong(a[1]));
			break;
		default:
			throw new IllegalArgumentException(step);
		}
		settle();
	}

	private void show(String title, String png) throws Exception {
		if (title.equals("start"))
			settle();
		System.out.println("== " + title + ": " + top().getClass().getSimpleName());
		List<View> shown = TestSupport.windows();
		shown = shown.subList(Math.max(0, shown.indexOf(top().getWindow().getDecorView())), shown.size());
		for (View root : shown)
			System.out.println("   " + TestSupport.texts(root));
		NotificationManager nm = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("   notification: " + TestSupport.texts(n.contentView.apply(TestSupport.context(), null)));
		float bright = top().getWindow().getAttributes().screenBrightness;
		if (bright >= 0)
			System.out.println("   brightness: " + Math.round(bright * 100) + "%");
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View root : shown) {
			canvas.save();
			canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
			root.draw(canvas);
			canvas.restore();
		}
		new File(png).getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + png);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(dest);
				else
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
