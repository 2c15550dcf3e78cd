package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyroria.common.AppConstants;
import com.cyroria.common.SessionManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Runs each test against a fresh stand-in API server, with helpers to wait for the app's
 * background work and to follow the screens that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Before
	public void startServer() throws Exception {
		AppConstants.API_URL = ApiServer.launch();
	}

	@After
	public void stopServer() {
		ApiServer.shutdown();
	}

	/** Stores the stand-in's user as the login screen does on success. */
	public static void login() {
		new SessionManager(RuntimeEnvironment.getApplication())
				.createLoginSession("7", "2", "3", null, "staff", "5", "9", "Staff", "4");
	}

	/**
	 * Answers the activity's pending permission prompt as the user would, and returns the
	 * permissions that it asked for.
	 */
	public static String[] answerPermissions(Activity activity, boolean allow) {
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
		String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return names;
	}

	/** Runs the main looper, its clock moving on, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the screen that activity starts next, and returns it created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Activity activity, Class<T> expected) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertNotNull(started[0].getComponent());
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** The shown TextView under root whose text, trimmed, is text; null when there is none. */
	public static TextView findText(View root, String text) {
		return findText(root, text, false);
	}

	static TextView findText(View root, String text, boolean link) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().trim().equals(text)
				&& (!link || ((TextView) root).getText() instanceof Spanned)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text, link);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the link whose text is linkText on the screen. */
	public static void clickLink(Activity activity, String linkText) {
		TextView link = findText(activity.getWindow().getDecorView(), linkText, true);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
	}

	/** Starts a screen with the TO extra, as ApiCalls.doIntent does. */
	public static <T extends Activity> T open(Class<T> cls, String to) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra(AppConstants.TO, to);
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
