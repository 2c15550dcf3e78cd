/*
 * Drives the patient queue screen, ADS_QueueActivity, under Robolectric after a login, and checks
 * its sectioned list, taps, search and the pinned header with its index bar. Each test opens a
 * fresh activity through list(), which hands the activity back in a one-slot array and returns the
 * list view. rows() turns every adapter item, letter headers included, into its PatientName, so
 * that a whole list can be compared as one string. touch() sends events to the index bar.
 * assertNotLogged scans the captured log for a patient's name after a tap or a search.
 */
package com.cyroria.ui.Listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cyroria.ADS_DetailActivity;
import com.cyroria.ADS_QueueActivity;
import com.cyroria.AppTestSupport;
import com.cyroria.R;
import com.cyroria.common.AppConstants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class QueueListTest extends AppTestSupport {

	/** Opens the list as the home tiles and the menu do, and waits for its rows. */
	static PinnedHeaderListView list(ADS_QueueActivity[] queue, String to) throws Exception {
		// The one-slot array is an out-parameter, so the caller gets the activity as well as the
		// returned list.
		queue[0] = open(ADS_QueueActivity.class, to);
		final PinnedHeaderListView list = (PinnedHeaderListView) queue[0].findViewById(R.id.list_view);
		// Returns only once the list both has an adapter and is shown, so callers can read rows at
		// once; an empty view in its place keeps this waiting.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.isShown();
			}
		});
		return list;
	}

	/**
	 * The cast of each item to a HashMap is unchecked; an item of any other type throws
	 * ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	static List<String> rows(PinnedHeaderListView list) {
		List<String> names = new ArrayList<String>();
		// Header rows are read too: their PatientName is the section letter, so the result mixes
		// letters and names in display order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("PatientName"));
		}
		return names;
	}

	/** Fails if a patient's name was written to the system log. */
	static void assertNotLogged(String name) {
		// Scans every log item captured so far in the test, and uses the message as the failure
		// text, so a failure shows the leaking line.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(name));
		}
	}

	static void touch(PinnedHeaderListView list, int action, float y) {
		// x is 5 pixels right of the index bar's left edge so the touch lands on the bar. y is in
		// the list's coordinates, and the down time, event time and meta state are all 0.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, list.mIndexBarView.getLeft() + 5, y, 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sevenListsShowTheirPatientsSortedUnderLetterHeaders() throws Exception {
		login();
		// The key that holds each list's record id, by list number; list 4 uses the lower-case
		// studyid.
		String[] idKeys = { "StudyID", "StudyID", "ScheduleHSTID", "ScheduleUserId", "studyid", "ScheduleHSTID",
				"ScheduleUserId" };
		String[] headings = { "Print AOB/Upload Oximeter", "Pending IDTF Verification", "HST Queue", "R&E Queue",
				"Oximetry Results", "HST Results", "R&E Results" };
		ADS_QueueActivity[] queue = new ADS_QueueActivity[1];
		// Each pass opens a new activity for list number 0 to 6 and overwrites queue[0].
		for (int to = 0; to < 7; to++) {
			PinnedHeaderListView list = list(queue, String.valueOf(to));
			assertEquals(headings[to], ((TextView) queue[0].findViewById(R.id.tv_header)).getText().toString());
			PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) list.getAdapter();
			// Both start empty so that the first header compares greater than "" and the first
			// name compares at or above it.
			String section = "";
			String previous = "";
			for (int i = 0; i < adapter.getCount(); i++) {
				String name = rows(list).get(i);
				// Header positions must be disabled and patient rows enabled, so only patients can
				// be tapped.
				boolean header = adapter.mListSectionPos.contains(i);
				assertEquals(!header, adapter.isEnabled(i));
				if (header) {
					assertEquals(1, name.length());
					// Strictly greater, so a letter cannot appear twice and the headers run A to
					// Z.
					assertTrue(name.compareTo(section) > 0);
					section = name;
				} else {
					// The first letter is upper-cased before the compare, so a lower-case name
					// still belongs under its capital header.
					assertEquals(section, name.substring(0, 1).toUpperCase());
					// previous is not reset at a header, so the order is checked across the whole
					// list and not only inside each section.
					assertTrue(name.compareToIgnoreCase(previous) >= 0);
					assertFalse(((HashMap<String, String>) adapter.getItem(i)).get(idKeys[to]).isEmpty());
					previous = name;
				}
			}
		}
		// Reopens list 0 and pins its exact rows: three headers and four patients, seven rows in
		// all.
		assertEquals("[A, Aaron Cole, Alice Brown, M, Maria Diaz, W, Walter Green]", rows(list(queue, "0")).toString());
	}

	@Test
	public void tapOpensThatPatientsDetailAndAboutSaysWhatTheListHolds() throws Exception {
		login();
		ADS_QueueActivity[] queue = new ADS_QueueActivity[1];
		PinnedHeaderListView list = list(queue, "0");
		// Position 1 is the first patient under header A, Aaron Cole in the order pinned above;
		// the detail intent must carry list number 0 and that patient's id, 102.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(queue[0]).getNextStartedActivity();
		assertEquals(ADS_DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("0", detail.getStringExtra(AppConstants.TO));
		assertEquals("102", detail.getStringExtra("id"));
		assertNotLogged("Aaron Cole");
		queue[0].findViewById(R.id.aboutViewButton).performClick();
		// The About button's dialog must be titled with the list's heading and hold the list's
		// description string.
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Print AOB/Upload Oximeter", about.getTitle());
		assertEquals(queue[0].getString(R.string.print_oxi_upload), about.getMessage().toString());
	}

	@Test
	public void searchNarrowsTheListHidesTheIndexBarAndNoMatchShowsTheEmptyView() throws Exception {
		login();
		ADS_QueueActivity[] queue = new ADS_QueueActivity[1];
		final PinnedHeaderListView list = list(queue, "0");
		// Kept so that, once the search has run, the adapter that was shown can be checked for its
		// unchanged seven rows.
		PinnedHeaderAdapter shown = (PinnedHeaderAdapter) list.getAdapter();
		EditText search = (EditText) queue[0].findViewById(R.id.search_view);
		// DIA matches only Maria Diaz, without regard to case, which leaves two rows: header M and
		// her name.
		search.setText("DIA");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals("[M, Maria Diaz]", rows(list).toString());
		// The adapter shown while the search ran kept its rows, and no record was logged.
		assertEquals(7, shown.getCount());
		assertNotLogged("Walter Green");
		// The index bar stays hidden while a search narrows the list.
		assertFalse(list.mIndexBarVisibility);
		// No name contains zzz, so the empty view replaces the list.
		search.setText("zzz");
		final TextView empty = (TextView) queue[0].findViewById(R.id.empty_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.isShown();
			}
		});
		assertFalse(list.isShown());
		// Clearing the search brings back all seven rows and the index bar.
		search.setText("");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.isShown() && list.getAdapter().getCount() == 7;
			}
		});
		assertTrue(list.mIndexBarVisibility);
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void headerStaysPinnedIsPushedUpAndTheIndexBarJumps() throws Exception {
		login();
		final PinnedHeaderListView list = list(new ADS_QueueActivity[1], "0");
		// The pinned header starts on the first section, A, flush with the top.
		TextView header = (TextView) list.mHeaderView;
		assertEquals("A", header.getText().toString());
		assertEquals(0, header.getTop());

		// Row 2, Alice Brown, is placed 40 pixels above the top. The pinned header still reads A,
		// but its top goes negative as it is pushed up. The looper idles 100 ms so the scroll and
		// layout can run.
		list.setSelectionFromTop(2, -40);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("A", header.getText().toString());
		assertTrue(header.getTop() < 0);

		// With list 0's three sections, 5/6 of the bar's height is the middle of its bottom third,
		// where W is expected.
		float w = list.mIndexBarView.getHeight() * 5f / 6;
		touch(list, MotionEvent.ACTION_DOWN, w);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Touching the bar shows a W preview and jumps the list to section W, whose header is then
		// pinned at top 0.
		assertEquals("W", ((TextView) list.mPreviewView).getText().toString());
		assertEquals(android.view.View.VISIBLE, list.mPreviewView.getVisibility());
		assertEquals("W", header.getText().toString());
		assertEquals(0, header.getTop());
		// Lifting the touch hides the preview again.
		touch(list, MotionEvent.ACTION_UP, w);
		assertEquals(android.view.View.GONE, list.mPreviewView.getVisibility());
	}
}
