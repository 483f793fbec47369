/*
 * Stand-in for the phone: it runs the app's real activities under Robolectric, the app's host here.
 * It gives the phone a device id, starts the stand-in servers, launches the activity that the manifest
 * marks MAIN/LAUNCHER and prints what the screen shows. Then it reads commands from standard input,
 * one a line, and prints the screen after each once pending network replies are in:
 *   tap <text>               clicks the view that shows this text (a button, a tab)
 *   pick <spinner id> <item> chooses an item of a spinner, e.g. "pick player1 India"
 *   row <n>                  taps row n (from 0) of the list on screen
 *   back                     closes the screen
 *   quit
 * It is no test: it asserts nothing.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(Phone.Runner.class)
public class Phone {

	/**
	 * Robolectric, with the app's Apache HttpClient taken from the httpclient jar whole: android-all holds
	 * Android's own copies of a few of its classes (org.apache.http.conn.ssl among them), which don't fit
	 * httpclient 4.5 and break its https requests. The class named as well keeps this sandbox apart from
	 * the default one, which Robolectric would otherwise reuse: its sandbox key leaves package rules out.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
		}
	}

	static final String DEVICE_ID = "356938035643809";

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private String lastToast;
	private AlertDialog lastDialog;

	public static void main(String[] args) throws Exception {
		JUnitCore.runClasses(Phone.class).getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		// Started in the sandbox, as the tests start it: its TLS then uses the security provider that
		// Robolectric installs.
		backend.LeagueServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		open(launch.setClassName(app, launcher.activityInfo.name));
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				command(line.trim());
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			settle();
		}
	}

	private void command(String line) throws Exception {
		String[] words = line.split("\\s+", 3);
		Activity screen = screens.peek().get();
		if (words[0].equals("tap") && words.length > 1) {
			String text = line.substring(4).trim();
			TabHost tabs = tabs();
			if (tabs != null && tabSpecs(tabs).stream().anyMatch(spec -> spec.getTag().equals(text))) {
				tabs.setCurrentTabByTag(text);
				return;
			}
			View view = find(screen.getWindow().getDecorView(), text);
			while (view != null && !view.isClickable()) {
				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
			if (view == null) {
				System.out.println("! nothing to tap shows \"" + line.substring(4).trim() + "\"");
				return;
			}
			view.performClick();
		} else if (words[0].equals("pick") && words.length == 3) {
			int id = screen.getResources().getIdentifier(words[1], "id", screen.getPackageName());
			Spinner spinner = (Spinner) screen.findViewById(id);
			for (int i = 0; i < spinner.getCount(); i++) {
				if (String.valueOf(spinner.getItemAtPosition(i)).equals(words[2])) {
					spinner.setSelection(i);
				}
			}
		} else if (words[0].equals("row") && words.length == 2) {
			ListView list = find(screen.getWindow().getDecorView(), ListView.class);
			int row = Integer.parseInt(words[1]);
			list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		} else if (words[0].equals("back")) {
			screens.pop().pause().stop().destroy();
			if (screens.isEmpty()) {
				System.exit(0);
			}
			screens.peek().restart().start().resume();
		} else {
			System.out.println("! commands: tap <text>, pick <spinner id> <item>, row <n>, back, quit");
			return;
		}
	}

	private void open(Intent intent) throws Exception {
		if (!screens.isEmpty()) {
			screens.peek().pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		screens.push(Robolectric.buildActivity(type, intent).setup());
	}

	/** Waits until the pending requests have answered and their results reached the screen. */
	public static void awaitNetwork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets pending network replies in, opens the screens that the app started, then prints the screen. */
	private void settle() throws Exception {
		awaitNetwork();
		for (Intent next; (next = shadowOf(screens.peek().get()).getNextStartedActivity()) != null; awaitNetwork()) {
			open(next);
		}
		Activity screen = screens.peek().get();
		System.out.println("==== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
		print(screen.getWindow().getDecorView(), "");
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && ShadowToast.getLatestToast() != null && !toast.equals(lastToast)) {
			System.out.println("toast: " + toast);
		}
		lastToast = toast;
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
			ShadowAlertDialog shown = shadowOf(dialog);
			System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
			lastDialog = dialog;
			dialog.dismiss();
		}
		System.out.println("====");
	}

	private void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			System.out.println(indent + "[spinner " + name(view) + ": " + spinner.getSelectedItem() + "] of " + items(spinner.getAdapter()));
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			System.out.println(indent + "[list " + name(view) + "]");
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.println(indent + "  " + i + ": " + adapter.getItem(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + (view.isClickable() ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
		} else {
			if (view instanceof TabHost && tabs() != null) {
				StringBuilder labels = new StringBuilder("tabs:");
				for (TabHost.TabSpec spec : tabSpecs(tabs())) {
					labels.append(spec.getTag().equals(tabs().getCurrentTabTag()) ? " <" + spec.getTag() + ">" : " [" + spec.getTag() + "]");
				}
				System.out.println(indent + labels);
			}
			for (View child : children(view)) {
				print(child, indent);
			}
		}
	}

	/**
	 * Robolectric keeps a TabActivity's tabs in a TabHost of its own, not in the laid-out one:
	 * the screen shows that one's tabs and current content in the laid-out one's place.
	 */
	private TabHost tabs() {
		Activity screen = screens.peek().get();
		return screen instanceof TabActivity ? ((TabActivity) screen).getTabHost() : null;
	}

	/** The views shown inside this one. */
	private List<View> children(View view) {
		List<View> children = new ArrayList<>();
		if (view instanceof TabHost && tabs() != null && !tabSpecs(tabs()).isEmpty()) {
			children.add(tabs().getCurrentView());
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				children.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return children;
	}

	private static List<TabHost.TabSpec> tabSpecs(TabHost tabs) {
		return ReflectionHelpers.getField(Shadow.extract(tabs), "tabSpecs");
	}

	private static String items(Adapter adapter) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			items.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
		}
		return items.toString();
	}

	private static String name(View view) {
		return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
	}

	private View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (View child : children(view)) {
			View found = find(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private <T extends View> T find(View view, Class<T> type) {
		if (!view.isShown()) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (View child : children(view)) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
