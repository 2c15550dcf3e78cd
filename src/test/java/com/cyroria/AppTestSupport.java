package com.cyroria;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyroria.common.AppConstants;
import com.cyroria.common.SessionManager;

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
				.createLoginSession("1", "2", "10", null, "staff", "3", "4", "Manager", "5");
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
		org.junit.Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Starts a screen with the TO extra, as ApiCalls.doIntent does. */
	public static <T extends Activity> T open(Class<T> cls, String to) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra(AppConstants.TO, to);
		return Robolectric.buildActivity(cls, i).setup().get();
	}
}
