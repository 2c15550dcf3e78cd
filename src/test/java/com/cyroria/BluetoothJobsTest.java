/*
 * Tests the screens that read an oximeter over Bluetooth and post its readings to the server. Each
 * test seeds an Oximeter with Segments, builds screens through show, lets a screen discover the
 * device through found, then clicks buttons and waits for toasts or the next screen. Every
 * controller built by show goes into screens, and leave tears down any that are still alive after
 * each test, then switches the Oximeter off. found must run after the screen is up and before any
 * button that needs a device; until then those buttons toast NO_DEVICE.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyroria.Utility.HttpRequest;
import com.cyroria.common.AppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Oximeter;
import standin.Oximeter.Segment;

/** The jobs that talk to the oximeter (the stand-in) and to the stand-in server. */
public class BluetoothJobsTest extends AppTestSupport {

	/**
	 * Toast text from the certification and manage screens when a device button is pressed before
	 * any device has been found.
	 */
	static final String NO_DEVICE = "No Device Found. Please connect the device.";
	/**
	 * Every controller that show builds, kept so leave can tear down whatever a test left running.
	 */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * The default Oximeter has no segments. Tests that need readings replace it before found,
	 * because found announces whatever this field holds at that moment.
	 */
	Oximeter oximeter = new Oximeter();

	@After
	public void leave() throws Exception {
		for (ActivityController<? extends Activity> c : screens) {
			// A test may already have destroyed a controller itself, as the certification test
			// does with its first screen, so only live ones are taken down.
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		// Runs after the screens are gone, so no screen is still using the device when it goes
		// off.
		oximeter.off();
	}

	<T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
		// setup runs create, start, resume and the first layout, so the screen is ready for clicks
		// when it is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c;
	}

	/** The radio reports the stand-in to the screen, which has started discovery. */
	void found(Activity screen) throws Exception {
		// The announcement reaches the screen through the main looper, so idle must drain it
		// before the test clicks anything that needs the device.
		oximeter.announce(screen);
		idle();
	}

	static void idle() {
		// Runs the tasks already due on the main looper. Delayed tasks that are not yet due stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Callable<Boolean> toasted(final String text) {
		// Only the latest toast counts, so an older toast with the same text does not satisfy the
		// wait. With no toast at all the comparison is simply false.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** Taps the detail's Upload link and shows the screen that it starts. */
	ActivityController<DME_Certification_Activity> upload(ADS_DetailActivity detail) {
		clickLink(detail, "Upload");
		// The Intent the detail fired is built into a live screen and recorded in screens for
		// teardown.
		return show(DME_Certification_Activity.class, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void readingsDownloadedFromTheDetailsUploadLinkBecomeTheServersSessions() throws Exception {
		login();
		// Two segments: the first has three oxygen/pulse pairs and the second has six, so the
		// upload screen should list two sessions.
		oximeter = new Oximeter(new Segment(2024, 5, 6, 22, 30, 0, 97, 61, 96, 62, 95, 63),
				new Segment(2024, 5, 7, 23, 0, 0, 94, 70, 93, 71, 92, 72, 91, 73, 90, 74, 89, 75));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ADS_DetailActivity.class);
		ADS_DetailActivity detail = Robolectric.buildActivity(ADS_DetailActivity.class,
				i.putExtra(AppConstants.TO, "0").putExtra("id", "101")).setup().get();
		final TableLayout table = detail.findViewById(R.id.detailTable);
		// The detail rows arrive after the server replies, and the Upload link sits in the last
		// row.
		waitFor(() -> table.getChildCount() > 0);
		TextView link = table.getChildAt(table.getChildCount() - 1).findViewById(R.id.headtxt2);
		assertEquals("Upload", link.getText().toString());

		// The study has no AOB: the screen asks first. Go Back closes it, Skip stays.
		ActivityController<DME_Certification_Activity> first = upload(detail);
		// The positive button is Go Back. It finishes the screen, so the test destroys it itself
		// before tapping Upload again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(first.get().isFinishing());
		first.pause().stop().destroy();
		// A second tap starts a fresh certification screen, which asks about the AOB again.
		DME_Certification_Activity dme = upload(detail).get();
		AlertDialog aob = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is Skip. The prompt closes and the screen stays open for the
		// download.
		aob.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(aob.isShowing());
		assertFalse(dme.isFinishing());

		found(dme);
		dme.findViewById(R.id.accept_next_btn).performClick();
		// The progress dialog is checked right after the click, while the data is still being
		// retrieved.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(progress).getMessage().toString().startsWith("Retrieving data"));
		Upload_OximeterActivity up = next(dme, Upload_OximeterActivity.class);
		TableLayout sessions = up.findViewById(R.id.detailTable);
		// One table row per segment, in the order they were seeded, so row 1 is the six-pair
		// segment.
		assertEquals(2, sessions.getChildCount());
		View second = sessions.getChildAt(1);
		assertEquals("Session 2", text(second, R.id.study_session_value));
		// The start is 23:00:00 shown in 12-hour form. The expected end is six seconds later,
		// which matches that segment's six oxygen/pulse pairs.
		assertEquals("05/07/2024 11:00:00 PM", text(second, R.id.start_value));
		assertEquals("05/07/2024 11:00:06 PM", text(second, R.id.end_value));
	}

	@Test
	public void certificationSaysWhenNoDeviceIsFoundNothingIsRecordedOrTheConnectionIsRefused() throws Exception {
		login();
		// The extras are the ones the detail's Upload link would pass, with isAOB true, so the
		// test clicks accept without answering any prompt.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DME_Certification_Activity.class)
				.putExtra(AppConstants.TO, "DME/HME Certification").putExtra("to_str", "0").putExtra("id_str", "103")
				.putExtra("isAOB", true).putExtra(AppConstants.URL, "103").putExtra(AppConstants.DEVICE, "CMS50F");
		DME_Certification_Activity dme = show(DME_Certification_Activity.class, i).get();
		View accept = dme.findViewById(R.id.accept_next_btn);
		accept.performClick();
		// No device has been announced yet.
		assertEquals(NO_DEVICE, ShadowToast.getTextOfLatestToast());
		found(dme);
		// The field still holds the default Oximeter with no segments, so a found device yields
		// nothing to upload.
		accept.performClick();
		waitFor(toasted("No data available"));
		// Turning the device off after discovery leaves the screen holding a device it can no
		// longer reach.
		oximeter.off();
		accept.performClick();
		waitFor(toasted("Connection Lost. Please try again or restart the device."));
	}

	@Test
	public void chosenSessionsAreAttachedAndTheStudyOpensUnderIdtfVerification() throws Exception {
		login();
		// The server's reply to the readings, as the certification screen receives and passes it.
		JSONObject segment = new JSONObject("{'DataCount1':3,'Oxygen':[97,96,95],'PulseRate':[61,62,63],"
				+ "'year':2024,'month':5,'day':6,'hour':22,'min':30,'sec':0}");
		// The same three-reading segment appears twice, so the upload screen lists two sessions
		// and the test can pick the second.
		String readings = new JSONObject().put("DataCount", 2).put("DeviceData", new JSONArray().put(segment).put(segment))
				.put("Version", "test").toString();
		// DeviceData carries the readings as a JSON string, not as a nested object.
		JSONObject obj = new JSONObject().put("DeviceData", readings).put("Token", "STOREDATAFROMCMS50F")
				.put("StudyID", "103").put("UserID", "10").put("isLatest", "1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Upload_OximeterActivity.class)
				.putExtra("to_str", "0").putExtra("id_str", "103").putExtra(AppConstants.STUDYID, "103")
				.putExtra(AppConstants.RESP, new HttpRequest().postData("", new JSONObject().put("Obj", obj).toString()));
		Upload_OximeterActivity up = Robolectric.buildActivity(Upload_OximeterActivity.class, i).setup().get();

		up.findViewById(R.id.transfer_idft_btn).performClick();
		// Nothing is checked yet, so the transfer is refused with a toast.
		assertEquals("Please select atleast one session", ShadowToast.getTextOfLatestToast());
		TableLayout sessions = up.findViewById(R.id.detailTable);
		// Checks only the second session, which is why the toast below reports one session.
		sessions.getChildAt(1).findViewById(R.id.transfer_idft_chkbox).performClick();
		up.findViewById(R.id.transfer_idft_btn).performClick();
		ADS_DetailActivity detail = next(up, ADS_DetailActivity.class);
		assertEquals("1 session(s) uploaded. The study is awaiting IDTF verification.", ShadowToast.getTextOfLatestToast());
		assertEquals("Pending IDTF Verification", text(detail.getWindow().getDecorView(), R.id.tv_header));
		assertEquals("103", detail.getIntent().getStringExtra("id"));
	}

	@Test
	public void manageDevicesSetsTheClockAndClearsTheMemoryOfTheDeviceFound() throws Exception {
		login();
		oximeter = new Oximeter(new Segment(2024, 5, 6, 22, 30, 0, 97, 61, 96, 62, 95, 63));
		final ManageDeviceActivity screen = show(ManageDeviceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageDeviceActivity.class)).get();
		final View root = screen.getWindow().getDecorView();
		final Spinner devices = screen.findViewById(R.id.device_name_value);
		waitFor(() -> devices.getAdapter() != null);
		// The spinner has three entries once its adapter arrives, and the first entry is the
		// expected device name.
		assertEquals(3, devices.getCount());
		assertEquals("CMS50F", devices.getItemAtPosition(0));
		final String shown = text(root, R.id.date_time_value);
		// The time is in two-digit day and month, four-digit year, 12-hour clock with AM or PM. It
		// is saved so the test can later see it change.
		assertTrue(shown, shown.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M"));

		screen.findViewById(R.id.set_date_btn).performClick();
		assertEquals(NO_DEVICE, ShadowToast.getTextOfLatestToast());
		found(screen);
		screen.findViewById(R.id.set_date_btn).performClick();
		// Waits until the toast has appeared and the Oximeter's clock is also within a minute of
		// the host clock.
		waitFor(() -> "Synchronization time is changed".equals(ShadowToast.getTextOfLatestToast())
				&& Math.abs(oximeter.clock().getTimeInMillis() - System.currentTimeMillis()) < 60000);
		// Clear memory in the same visit: a delete, not another time setting.
		screen.findViewById(R.id.clear_memory_btn).performClick();
		waitFor(toasted("All datas are deleted"));
		// The one seeded segment is gone.
		assertEquals(0, oximeter.segmentCount());
		// The date label updates later than the toast, so the wait is for it to differ from the
		// value captured before the clicks.
		waitFor(() -> !shown.equals(text(root, R.id.date_time_value)));
	}
}
