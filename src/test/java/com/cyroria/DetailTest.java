/*
 * Tests the record detail screen: its heading and values for each list index, how empty fields and
 * yes/no marks appear, the about dialog, document links behind the storage prompt, the patient
 * view, and the dashboard figures. detail opens the screen as a list tap does and waits for its
 * rows. valueOf finds the value paired with a label, and iconOf reads that value's left icon.
 * FaxTest and SignatureTest in this document reuse these helpers. Every test calls login first,
 * because the screens load their data from the server.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyroria.activities.Ads_DashBoardActivity;
import com.cyroria.common.AppConstants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTestSupport {

	/** Opens a detail screen as a list's tap does and waits for its rows. */
	static ADS_DetailActivity detail(String to, String id) throws Exception {
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ADS_DetailActivity.class);
		i.putExtra(AppConstants.TO, to);
		i.putExtra("id", id);
		final ADS_DetailActivity d = Robolectric.buildActivity(ADS_DetailActivity.class, i).setup().get();
		// Rows are added only after the server replies, so the wait is on the table gaining its
		// first child.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TableLayout) d.findViewById(R.id.detailTable)).getChildCount() > 0;
			}
		});
		return d;
	}

	/** The value shown under the label text. */
	static TextView valueOf(Activity a, String label) {
		TextView head = findText(a.findViewById(R.id.detailTable), label);
		// Each row holds two label/value columns. A label in the first column, headtxt1, pairs
		// with valuetxt1 and any other label with valuetxt2.
		int value = head.getId() == R.id.headtxt1 ? R.id.valuetxt1 : R.id.valuetxt2;
		// Two parents up is the row itself, so the value is looked up beside its label rather than
		// anywhere in the table.
		return (TextView) ((android.view.View) head.getParent().getParent()).findViewById(value);
	}

	static int iconOf(TextView value) {
		// Index 0 is the left drawable. Its source resource id tells the check icon from the
		// cross.
		return shadowOf(value.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Answers the storage prompt with Allow and returns the document screen that opens. */
	static ExternalWebActivity allowStorage(ADS_DetailActivity d) throws Exception {
		// The first permission requested must be storage read access, and it is answered with
		// Allow.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answerPermissions(d, true)[0]);
		return next(d, ExternalWebActivity.class);
	}

	@Test
	public void sevenDetailScreensShowTheirRecords() throws Exception {
		login();
		// Each case gives the list index, record id, a label and its expected value. The heading
		// is checked against headingarr at that list index.
		String[][] cases = { { "0", "102", "First Name", "Aaron" }, { "1", "112", "First Name", "Carla" },
				{ "2", "201", "Patient Name", "Hannah Price" }, { "3", "301", "First Name", "Laura" },
				{ "4", "121", "Last Name", "King" }, { "5", "212", "AHI", "0" }, { "6", "311", "Last Name", "Baker" } };
		for (String[] c : cases) {
			ADS_DetailActivity d = detail(c[0], c[1]);
			assertEquals(d.headingarr[Integer.parseInt(c[0])], ((TextView) d.findViewById(R.id.tv_header)).getText());
			assertEquals(c[3], valueOf(d, c[2]).getText().toString());
		}
	}

	@Test
	public void emptyAndNullFieldsShowPendingAndMarksShowCheckOrCross() throws Exception {
		login();
		ADS_DetailActivity d = detail("0", "102");
		// Both an empty field and a null field show the word Pending.
		assertEquals("Pending", valueOf(d, "Patient Status").getText().toString());
		assertEquals("Pending", valueOf(d, "DOB").getText().toString());
		// Marks show an icon rather than text: record 102 has a cross for RX and a check for AOB,
		// and record 101 has a cross for AOB.
		assertEquals(R.drawable.wrong, iconOf(valueOf(d, "RX")));
		assertEquals(R.drawable.check, iconOf(valueOf(d, "AOB")));
		assertEquals("Pending", valueOf(detail("0", "103"), "Schedule Date").getText().toString());
		assertEquals(R.drawable.wrong, iconOf(valueOf(detail("0", "101"), "AOB")));
	}

	@Test
	public void aboutShowsWhatTheListHolds() throws Exception {
		login();
		ADS_DetailActivity d = detail("6", "311");
		d.findViewById(R.id.aboutViewButton).performClick();
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("R&E Results", about.getTitle());
		assertEquals(d.getString(R.string.re_res), about.getMessage().toString());
	}

	@Test
	public void pendingVerificationWithoutAobShowsTheSignatureAlert() throws Exception {
		login();
		detail("1", "112");
		// Record 112 shows no signature alert, but record 111, pending verification without an
		// AOB, does. Html.fromHtml strips the markup from the resource before the texts are
		// compared.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ADS_DetailActivity d = detail("1", "111");
		assertEquals(android.text.Html.fromHtml(d.getString(R.string.esign_pending_alert)).toString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aobLinkOpensTheDocumentAfterTheStoragePrompt() throws Exception {
		login();
		ADS_DetailActivity d = detail("0", "101");
		clickLink(d, "AOB");
		ExternalWebActivity web = allowStorage(d);
		assertEquals("AOB", ((TextView) web.findViewById(R.id.tv_header)).getText().toString());
		String url = web.getIntent().getStringExtra(AppConstants.URL);
		assertTrue(url.endsWith(".pdf"));
		// The address the WebView loads must end with the document URL in Uri-encoded form.
		assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.fullscreen_content)).getLastLoadedUrl()
				.endsWith(android.net.Uri.encode(url)));
	}

	@Test
	public void refusedStoragePromptOpensNothing() throws Exception {
		login();
		ADS_DetailActivity d = detail("4", "121");
		clickLink(d, "Summary Report");
		// Denying the prompt gives a toast, and no screen is started.
		answerPermissions(d, false);
		assertEquals("Allow Permission to view Report", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void hstReportAsksForItsDownloadLinkFirst() throws Exception {
		login();
		// 212's document name holds an apostrophe.
		for (String id : new String[] { "211", "212" }) {
			final ADS_DetailActivity d = detail("5", id);
			clickLink(d, "Report");
			// The report link waits for a server reply before anything starts, so the test waits
			// for a started activity to appear.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(d).peekNextStartedActivity() != null;
				}
			});
			// Storage, allowed at the first prompt, is not asked for again.
			ExternalWebActivity web = id.equals("211") ? allowStorage(d) : next(d, ExternalWebActivity.class);
			assertEquals("Report", web.getIntent().getStringExtra(AppConstants.TO));
			// The document URL ends with the HST report name for the record, for both ids.
			assertTrue(web.getIntent().getStringExtra(AppConstants.URL).endsWith("hst-" + id + ".pdf"));
		}
	}

	@Test
	public void viewLinkShowsTheHstPatientDetails() throws Exception {
		login();
		ADS_DetailActivity d = detail("2", "201");
		clickLink(d, "View");
		final PatientDetailsActivity p = next(d, PatientDetailsActivity.class);
		assertEquals("Patient Details", ((TextView) p.findViewById(R.id.tv_header)).getText().toString());
		// The URL extra holds a JSON array of title/value items shown two per table row. For
		// example, five items give (5 + 1) / 2 = 3 rows.
		final org.json.JSONArray rows = new org.json.JSONArray(p.getIntent().getStringExtra(AppConstants.URL));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.detailTable.getChildCount() == (rows.length() + 1) / 2;
			}
		});
		String title = rows.getJSONObject(0).getString("title");
		// The first item's title is used as the label, and its value must be shown beside it.
		assertEquals(rows.getJSONObject(0).getString("value"), valueOf(p, title).getText().toString());
	}

	@Test
	public void dashboardFillsEveryFigureFromTheServer() throws Exception {
		login();
		final Activity dash = open(Ads_DashBoardActivity.class, AppConstants.Dashboard);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The figures appear only after the server replies, so a non-empty pending count
				// means the reply has been applied.
				return ((TextView) dash.findViewById(R.id.et_pending_value)).getText().length() > 0;
			}
		});
		// ids and expected are parallel arrays, compared position by position.
		int[] ids = { R.id.et_pending_value, R.id.et_idtf_verification_value, R.id.et_oximetry_studies_value,
				R.id.et_avg_time_value, R.id.et_david_brannon, R.id.et_david_brannon_value, R.id.et_ramohanrao,
				R.id.et_ramohanrao_value, R.id.et_hst_queue_value, R.id.et_hst_results1_value, R.id.et_re_queue_value,
				R.id.et_re_results_value };
		String[] expected = { "4", "3", "5", "2.5 days", "Dr. Ann Carter", "6", "Dr. Dana Wu", "2", "3", "3", "3", "3" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], ((TextView) dash.findViewById(ids[i])).getText().toString());
		}
		// These figures are only checked for being non-empty, not for their values.
		int[] filled = { R.id.et_re_qualified_value, R.id.et_re_non_qualified_value, R.id.et_re_border_qualified_value,
				R.id.et_re_cancel_value, R.id.et_medicare_g1_value, R.id.et_medicare_g_1_value,
				R.id.et__medicare_g2_value, R.id.et_non_qualifiers_value };
		for (int id : filled) {
			assertTrue(((TextView) dash.findViewById(id)).getText().length() > 0);
		}
	}
}
