/*
 * Tests the e-Sign AOB flow from a record's detail: the statement dialog, drawing and saving on
 * the signature pad, the result returned to the detail, and the refusal path. acceptStatement taps
 * the link, accepts the statement and returns the Intent the detail started for a result. The
 * signature screen is then built from that Intent. Its result is handed back to the detail by
 * hand, after which the detail reopens with the AOB checked.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyroria.activities.ADS_HomeLayerStack;
import com.cyroria.common.AppConstants;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class SignatureTest extends AppTestSupport {

	/** Taps e-Sign AOB, accepts the statement and returns the signature screen that opens. */
	static IntentForResult acceptStatement(ADS_DetailActivity d) {
		clickLink(d, "e-Sign AOB");
		// statementdialog is read from the detail's field, so the test drives the dialog's own
		// views.
		assertTrue(d.statementdialog.isShowing());
		d.statementdialog.findViewById(R.id.accept_btn).performClick();
		assertFalse(d.statementdialog.isShowing());
		// It is started for a result, so the detail can react to the signature screen's outcome.
		return shadowOf(d).getNextStartedActivityForResult();
	}

	static void touch(View v, int action, float x, float y) {
		// Both the down time and the event time are 0, and the meta state is 0. Only the action
		// and position matter to the pad.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedSignatureReloadsTheDetailWithAobChecked() throws Exception {
		login();
		ADS_DetailActivity d = DetailTest.detail("0", "101");
		IntentForResult sign = acceptStatement(d);
		// The URL extra carries the record id the signature belongs to.
		assertEquals("101", sign.intent.getStringExtra(AppConstants.URL));
		final Activity s = Robolectric.buildActivity(ADS_Digital_SignatureActivity.class, sign.intent).setup().get();
		assertEquals("Alice Brown", ((TextView) s.findViewById(R.id.patient_name)).getText().toString());
		// The pad view is the frame's first child.
		View pad = ((FrameLayout) s.findViewById(R.id.signature_pad)).getChildAt(0);
		// Down, move and up make a single stroke, so the save has something to store.
		touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
		touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
		touch(pad, MotionEvent.ACTION_UP, 80, 20);
		s.findViewById(R.id.save_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// Each screen here is built separately, so the result is delivered to the detail by hand.
		shadowOf(d).receiveResult(sign.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// On RESULT_OK the detail finishes and starts a fresh copy of itself.
		assertTrue(d.isFinishing());
		final ADS_DetailActivity reloaded = next(d, ADS_DetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The reloaded detail fills its rows later, so the test waits for the AOB label to
				// appear.
				return findText(reloaded.detailTable, "AOB") != null;
			}
		});
		assertEquals(R.drawable.check, DetailTest.iconOf(DetailTest.valueOf(reloaded, "AOB")));
	}

	@Test
	public void saveWithNothingDrawnAsksForASignature() throws Exception {
		login();
		Activity s = Robolectric.buildActivity(ADS_Digital_SignatureActivity.class,
				acceptStatement(DetailTest.detail("0", "101")).intent).setup().get();
		s.findViewById(R.id.save_btn).performClick();
		// Saving an untouched pad toasts the signature-required message, and the screen stays
		// open.
		assertEquals(s.getString(R.string.sign_required), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
	}

	@Test
	public void refusalCancelReturnsToTheStatementAndOkGoesHome() throws Exception {
		login();
		ADS_DetailActivity d = DetailTest.detail("0", "101");
		clickLink(d, "e-Sign AOB");
		RadioGroup choice = (RadioGroup) d.statementdialog.findViewById(R.id.accept_rg);
		// Choosing refuse and pressing the accept button opens the refusal dialog instead of the
		// pad.
		choice.check(R.id.refuse_rb);
		d.statementdialog.findViewById(R.id.accept_btn).performClick();
		assertTrue(d.refusaldialog.isShowing());
		// The refusal dialog's accept button acts as cancel. It returns to the statement with the
		// choice reset to accept.
		d.refusaldialog.findViewById(R.id.accept_btn).performClick();
		assertFalse(d.refusaldialog.isShowing());
		assertTrue(d.statementdialog.isShowing());
		assertEquals(R.id.accept_rb, choice.getCheckedRadioButtonId());
		choice.check(R.id.refuse_rb);
		d.statementdialog.findViewById(R.id.accept_btn).performClick();
		// The refusal's OK closes both dialogs and starts home at level "0".
		d.refusaldialog.findViewById(R.id.ok_btn).performClick();
		assertFalse(d.statementdialog.isShowing());
		Intent home = shadowOf(d).getNextStartedActivity();
		assertEquals(ADS_HomeLayerStack.class.getName(), home.getComponent().getClassName());
		assertEquals("0", home.getStringExtra(AppConstants.TO));
	}
}
