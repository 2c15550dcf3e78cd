/*
 * Drives the app from launch to the first screen after its splash, under Robolectric, and reports
 * what that screen shows. main() runs start() through JUnitCore because the Robolectric
 * environment exists only under its runner. start() points the static AppConstants.API_URL at the
 * server that ApiServer.launch() returns. It then opens the splash, grants its permission prompt
 * and steps the main looper until the splash starts another activity. That activity is built, its
 * texts are printed by printTexts and its decor view is saved as a PNG, with the server shut down
 * in every case.
 */
package com.cyroria.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyroria.activities.ADS_SplashScreen;
import com.cyroria.common.AppConstants;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ApiServer;

/**
 * Starts the app as its user does, with Robolectric as the Android host: the stand-in API server,
 * then the launcher's splash screen, the location prompt answered Allow, and the main looper run
 * past the splash delay. Prints the screen reached and saves a screenshot of it. Not a test:
 * Robolectric only runs inside a JUnit runner, so main() hands start() to one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		// Request.method runs only the start method, so the JUnit result holds just that run's
		// failures.
		Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// A failing start() gives exit status 1, which lets a calling script tell the outcome
		// apart.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// HttpRequest.postData prepends AppConstants.API_URL on each request, so this must be set
		// before the splash makes any call.
		AppConstants.API_URL = ApiServer.launch();
		try {
			Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// setup() takes the splash through create, start and resume, so its permission request
			// has already been recorded as a started activity.
			Activity splash = Robolectric.buildActivity(ADS_SplashScreen.class, tap).setup().get();
			// getNextStartedActivity also removes the prompt, so the loop below sees only what the
			// splash starts after it.
			Intent prompt = shadowOf(splash).getNextStartedActivity();
			String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			// Permissions are granted before the result arrives, so a permission check made while
			// handling the result sees them as held.
			shadowOf(splash.getApplication()).grantPermissions(asked);
			shadowOf(splash).receiveResult(prompt, Activity.RESULT_OK,
					new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
							.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
			Intent next = null;
			// Each of at most 500 rounds advances the looper clock by 100 ms, which is 50 s of app
			// time at most. The 20 ms real sleep gives background threads time to post their work,
			// and the loop ends as soon as an intent appears.
			for (int i = 0; i < 500 && next == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(splash).getNextStartedActivity();
			}
			// The class is taken from the intent's component, so whichever screen the splash chose
			// is opened with that intent as its launch intent.
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			View root = screen.getWindow().getDecorView();
			System.out.println("Screen reached: " + screen.getClass().getSimpleName());
			printTexts(root);
			// The decor view already has its size from the layout done in setup(), so the bitmap
			// matches the whole window.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The path is relative to the working directory, and try-with-resources closes the
			// file even if compress throws.
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start-screen.png");
		} finally {
			// The finally block stops the server whether or not the run succeeded.
			ApiServer.shutdown();
		}
	}

	/**
	 * Visits the tree depth first. A shown, non-empty TextView is printed and not searched
	 * further, while only ViewGroups are descended.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
