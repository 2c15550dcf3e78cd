/*
 * Tests app start and login. start builds the splash screen and answers its first permission
 * request, which must be coarse location. The splash tests cover a repeated location prompt, a
 * refusal for good, a stored session, the update offer and having no network. The login tests
 * cover empty fields, a wrong password and a successful login with remember-me. alertShown waits
 * for a real alert and not a progress dialog.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyroria.activities.ADS_HomeLayerStack;
import com.cyroria.activities.ADS_LoginActivity;
import com.cyroria.activities.ADS_SplashScreen;
import com.cyroria.common.AppConstants;
import com.cyroria.common.SessionManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends AppTestSupport {

	/** Starts the app as a launcher tap does and answers its location prompt. */
	static ADS_SplashScreen start(boolean allow) {
		ADS_SplashScreen splash = Robolectric.buildActivity(ADS_SplashScreen.class).setup().get();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, answerPermissions(splash, allow)[0]);
		return splash;
	}

	static Callable<Boolean> alertShown() {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is a subclass of AlertDialog, so it is excluded. Otherwise a
				// loading spinner would satisfy the wait.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		};
	}

	@Test
	public void firstStartOpensLoginOnceLocationIsAllowed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A plain denial: the system would show the prompt again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
		ADS_SplashScreen splash = start(false);
		answerPermissions(splash, true);
		next(splash, ADS_LoginActivity.class);
	}

	@Test
	public void locationRefusedForGoodStillOpensLogin() throws Exception {
		// Without the rationale flag the denial counts as final, and login still opens.
		ADS_SplashScreen splash = start(false);
		next(splash, ADS_LoginActivity.class);
	}

	@Test
	public void storedSessionOpensHomeAtLevelZero() throws Exception {
		login();
		// The session stored by login() sends the app straight to home at level "0".
		ADS_HomeLayerStack home = next(start(true), ADS_HomeLayerStack.class);
		assertEquals("0", home.getIntent().getStringExtra(AppConstants.TO));
	}

	@Test
	public void olderInstalledVersionIsOfferedTheUpdateANewerOneGoesOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Changing the mutable package info changes the installed version the app reads.
		android.content.pm.PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Version name 0.9 with code 0 is treated as older and is offered the update dialog.
		installed.versionName = "0.9";
		installed.versionCode = 0;
		start(true);
		waitFor(alertShown());
		assertEquals("A New Update is Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		installed.versionName = "1.1";
		// Version name 1.1 with code 2 skips the offer, and a new splash goes on to login.
		installed.versionCode = 2;
		next(Robolectric.buildActivity(ADS_SplashScreen.class).setup().get(), ADS_LoginActivity.class);
	}

	@Test
	public void offlineStartShowsTheInternetDialog() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network means the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity splash = start(true);
		waitFor(alertShown());
		assertEquals(splash.getString(R.string.no_internet),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Offline, the splash stays put and starts nothing.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsGetTheirErrorAndSendNothing() {
		ADS_LoginActivity login = Robolectric.buildActivity(ADS_LoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.et_adsUsername);
		EditText password = (EditText) login.findViewById(R.id.et_adsPassword);
		// A username of only spaces is rejected like an empty one.
		user.setText("  ");
		login.findViewById(R.id.btn_adsLogin).performClick();
		assertEquals("Please enter valid Username", user.getError().toString());
		user.setText("staff");
		login.findViewById(R.id.btn_adsLogin).performClick();
		assertEquals("Please enter Password", password.getError().toString());
		// No dialog at all means no progress dialog was opened, so no login request was sent.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		final ADS_LoginActivity login = Robolectric.buildActivity(ADS_LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_adsUsername)).setText("staff");
		((EditText) login.findViewById(R.id.et_adsPassword)).setText("wrong");
		login.findViewById(R.id.btn_adsLogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		// The server's message is shown both as a toast and as the username field's error.
		assertEquals(ShadowToast.getTextOfLatestToast(),
				((EditText) login.findViewById(R.id.et_adsUsername)).getError().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void rightPasswordStoresTheSessionAndRemembersTheName() throws Exception {
		ADS_LoginActivity login = Robolectric.buildActivity(ADS_LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_adsUsername)).setText("staff");
		((EditText) login.findViewById(R.id.et_adsPassword)).setText("sleep123");
		((CheckBox) login.findViewById(R.id.rememberme)).setChecked(true);
		login.findViewById(R.id.btn_adsLogin).performClick();
		ADS_HomeLayerStack home = next(login, ADS_HomeLayerStack.class);
		assertEquals("0", home.getIntent().getStringExtra(AppConstants.TO));
		SessionManager session = new SessionManager(home);
		assertTrue(session.isLoggedIn());
		assertEquals("staff", session.getUserDetails().get(SessionManager.USERNAME));
		ADS_LoginActivity again = Robolectric.buildActivity(ADS_LoginActivity.class).setup().get();
		assertEquals("staff", ((EditText) again.findViewById(R.id.et_adsUsername)).getText().toString());
	}
}
