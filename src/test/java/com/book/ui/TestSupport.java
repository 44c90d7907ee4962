package com.book.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.book.data.Book;
import com.book.data.DataProvider;
import com.book.util.Data;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import bookserver.BookServer;

/**
 * The phone the app runs on in tests and in the start: SD card mounted, network up, the book
 * server stand-in (on a free port) reached through the JVM's proxy settings.
 */
public class TestSupport {
	private static BookServer server;

	/** Mounts the card, brings the network up and starts the stand-in once per JVM. */
	public static void phone() throws Exception {
		resetApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(true);
		if (server == null)
			server = BookServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** The book server stops answering (until the next phone()). */
	public static void serverDown() {
		System.setProperty("http.proxyPort", "1");
	}

	/** BookShift as the launcher starts it, on that tab. */
	public static BookShift shift(int tab) {
		return start(BookShift.class, new Intent().putExtra("tab", tab));
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().get();
	}

	public static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Each test gets a new application and database: drop the one the last test opened. */
	public static void resetApp() throws Exception {
		Field f = DataProvider.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		// a tab's screen starts through ActivityThread, which asks its system context
		Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		f = thread.getClass().getDeclaredField("mSystemContext");
		f.setAccessible(true);
		f.set(thread, RuntimeEnvironment.getApplication().getBaseContext());
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Puts the stand-in's book on the shelf as reading it does: its details as BookInfo stores
	 * them, then a read. A lastChapterId above 0 stands for an older copy of the details.
	 */
	public static void shelve(int bookId, int lastChapterId) {
		DataProvider dp = DataProvider.getInstance(context());
		Book.BookInfo info = new Data().getBookInfoDetail(context(), bookId);
		if (lastChapterId > 0)
			info.BookLastChapterID = lastChapterId;
		dp.addRecent(info);
		dp.updateRecent(dp.getRecent(bookId));
	}

	/** Runs the main looper (and lets background work go on) until done says so, or 10 s pass. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs the main looper for ms of its clock, letting background work go on. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The view with that id under root, looking into the tabs' screens too. */
	public static View find(View root, String idName) {
		return find(root, id(root, idName), false);
	}

	private static int id(View root, String idName) {
		if (idName.startsWith("android:"))
			return root.getResources().getIdentifier(idName.substring(8), "id", "android");
		int id = root.getResources().getIdentifier(idName, "id", "com.book.ui");
		return id != 0 ? id : root.getResources().getIdentifier(idName, "id", "android");
	}

	/** The first view with that id under v; seen: only one that lies on screen (once laid out). */
	private static View find(View v, int id, boolean seen) {
		if (seen && (v.getVisibility() != View.VISIBLE || v.isLaidOut() && !v.getGlobalVisibleRect(new Rect())))
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, seen);
				if (found != null)
					return found;
			}
		return null;
	}

	public static View find(Activity activity, String idName) {
		return find(activity.getWindow().getDecorView(), idName);
	}

	/** The texts a user sees under root, in screen order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup && !(v instanceof AdapterView && ((ViewGroup) v).getChildCount() == 0))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The view with that id that the user sees, in the topmost window (activity, dialog or popup) that has one. */
	public static View findAny(String id) {
		List<View> roots = windows();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = find(roots.get(i), id(roots.get(i), id), true);
			if (v != null)
				return v;
		}
		throw new IllegalArgumentException("no view " + id + " on screen");
	}

	/** The windows on screen, bottom first: activities, then dialogs and popups. */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object wm = global.getMethod("getInstance").invoke(null);
			Field f = global.getDeclaredField("mViews");
			f.setAccessible(true);
			List<View> out = new ArrayList<View>();
			for (View v : (List<View>) f.get(wm))
				if (v.isShown())
					out.add(v);
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Everything the windows on screen show. */
	public static String screen() {
		StringBuilder sb = new StringBuilder();
		for (View root : windows())
			sb.append(texts(root));
		return sb.toString();
	}

	/** The intent the app started last, or null. */
	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
