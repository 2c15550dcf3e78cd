/*
 * Tests the fax screen reached through a record's FAX link: the status it shows, sending to a
 * secondary number, resending up to the attempt limit, and resending when no fax exists. fax opens
 * the detail through DetailTest.detail and follows the link. clickAndWaitForToast treats the first
 * toast as the sign that the server has answered. Tests that send or resend open the screen a
 * second time to read the attempt count the server now reports.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.cyroria.common.AppConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FaxTest extends AppTestSupport {

	/** Opens the fax screen through the detail's FAX link. */
	static ADS_FAXActivity fax(String to, String id) throws Exception {
		ADS_DetailActivity d = DetailTest.detail(to, id);
		clickLink(d, "FAX");
		return next(d, ADS_FAXActivity.class);
	}

	static String text(ADS_FAXActivity f, int id) {
		return ((TextView) f.findViewById(id)).getText().toString();
	}

	/** Clicks the button and waits for the server's message to be toasted. */
	static void clickAndWaitForToast(ADS_FAXActivity f, int button) throws Exception {
		f.findViewById(button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Any toast satisfies the wait, so no other toast may be shown earlier in the same
				// test.
				return ShadowToast.getLatestToast() != null;
			}
		});
	}

	@Test
	public void faxLinkShowsTheStatusOfTheLatestFax() throws Exception {
		login();
		ADS_FAXActivity f = fax("6", "311");
		assertEquals("Schedule User", text(f, R.id.tv_header));
		// Record 311 starts at ten attempts.
		assertEquals("10", text(f, R.id.fax_attempt_edit));
		assertTrue(text(f, R.id.fax_status_edit).length() > 0);
		// For list 6 the results radio group is shown and the oximetry results layout is hidden.
		assertTrue(f.findViewById(R.id.re_rg).isShown());
		assertFalse(f.findViewById(R.id.oxi_res_lay).isShown());
	}

	@Test
	public void sendChecksTheNumberAndTheServerRecordsTheFax() throws Exception {
		login();
		ADS_FAXActivity f = fax("4", "122");
		EditText number = (EditText) f.findViewById(R.id.fax_second_edit);
		f.findViewById(R.id.sendbtn).performClick();
		// An empty number gets the missing-secondary error.
		assertEquals(f.getString(R.string.err_secondary), number.getError().toString());
		// A badly formed number gets the fax-number error instead.
		number.setText("123-45-67890");
		f.findViewById(R.id.sendbtn).performClick();
		assertEquals(f.getString(R.string.err_faxnumber), number.getError().toString());
		// Neither error sends anything, so no toast has appeared yet.
		assertTrue(ShadowToast.shownToastCount() == 0);
		number.setText("(555) 123-4567");
		clickAndWaitForToast(f, R.id.sendbtn);
		// A successful send finishes the screen.
		assertTrue(f.isFinishing());
		ADS_FAXActivity again = fax("4", "122");
		// Reopening shows the one attempt the server recorded for record 122.
		assertEquals("1", text(again, R.id.fax_attempt_edit));
	}

	@Test
	public void resendAddsAnAttemptUpToTen() throws Exception {
		login();
		ADS_FAXActivity f = fax("6", "311");
		assertTrue(f.findViewById(R.id.resendbtn).isEnabled());
		// At ten attempts resend is still enabled. One more resend brings the count to eleven, and
		// then the button is disabled.
		clickAndWaitForToast(f, R.id.resendbtn);
		assertTrue(f.isFinishing());
		ADS_FAXActivity again = fax("6", "311");
		assertEquals("11", text(again, R.id.fax_attempt_edit));
		assertFalse(again.findViewById(R.id.resendbtn).isEnabled());
	}

	@Test
	public void resendWithoutAnyFaxSaysSo() throws Exception {
		login();
		ADS_FAXActivity f = fax("4", "122");
		// Record 122 has no fax, so resend shows an error dialog and the screen stays open.
		f.findViewById(R.id.resendbtn).performClick();
		assertEquals(f.getString(R.string.err_sendfax),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(f.isFinishing());
		// A reply without objAPI, as the detail screen hands it on, counts as no fax.
		android.content.Intent i = new android.content.Intent(f, ADS_FAXActivity.class).putExtra(AppConstants.TO, "0")
				.putExtra(AppConstants.RESP, "{}").putExtra(AppConstants.DETAILRESP, "{}").putExtra(AppConstants.FAX_ID, "101");
		// The screen is built straight from the hand-made Intent, bypassing the detail.
		ADS_FAXActivity unread = Robolectric.buildActivity(ADS_FAXActivity.class, i).setup().get();
		unread.findViewById(R.id.resendbtn).performClick();
		assertEquals(f.getString(R.string.err_sendfax),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
