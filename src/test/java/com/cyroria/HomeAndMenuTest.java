/*
 * Tests the home screen at levels "0", "1" and "2", its side menu, and logout. clickLeadsTo clicks
 * a view and checks the class and TO extra of the screen it starts. The level tests check each
 * level's labels, the destination of every tile, and which extra tiles each level shows. The menu
 * test covers back-button handling and each menu item's target. The logout paths check that the
 * stored session is cleared.
 */
package com.cyroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyroria.activities.ADS_HomeLayerStack;
import com.cyroria.activities.ADS_LoginActivity;
import com.cyroria.activities.Ads_DashBoardActivity;
import com.cyroria.common.AppConstants;
import com.cyroria.common.SessionManager;

import org.junit.Test;

public class HomeAndMenuTest extends AppTestSupport {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and checks the screen and the TO extra that it starts. */
	static Intent clickLeadsTo(Activity a, int id, Class<?> target, String to) {
		a.findViewById(id).performClick();
		// getNextStartedActivity removes the Intent it returns, so each of several clicks on one
		// screen is checked against its own Intent.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(target.getName(), started.getComponent().getClassName());
		assertEquals(to, started.getStringExtra(AppConstants.TO));
		return started;
	}

	@Test
	public void eachLevelShowsItsTilesAndEachTileLeadsToItsScreen() {
		login();
		// Per level: the header, then the labels of the three tiles.
		String[][] labels = { { "Home", "Queue", "Result", "Dashboard" },
				{ "Queue", "Print AOB/Upload Oximeter", "Pending IDTF Verification", "HST Queue" },
				{ "Result", "Oximetry Results", "HST Results", "R&E Results" } };
		Class<?>[][] targets = { { ADS_HomeLayerStack.class, ADS_HomeLayerStack.class, Ads_DashBoardActivity.class },
				{ ADS_QueueActivity.class, ADS_QueueActivity.class, ADS_QueueActivity.class },
				{ ADS_QueueActivity.class, ADS_QueueActivity.class, ADS_QueueActivity.class } };
		// For example, level 0's first tile passes "1" to open home at level 1, while the level 1
		// tiles pass list indexes 0, 1 and 2 to the queue screen.
		String[][] passed = { { "1", "2", AppConstants.Dashboard }, { "0", "1", "2" }, { "4", "5", "6" } };
		int[] tiles = { R.id.ll_tv_queue, R.id.ll_tv_result, R.id.ll_tv_dashboard };
		for (int level = 0; level < 3; level++) {
			ADS_HomeLayerStack home = open(ADS_HomeLayerStack.class, String.valueOf(level));
			assertEquals(labels[level][0], text(home, R.id.tv_header));
			assertEquals(labels[level][1], text(home, R.id.quality));
			assertEquals(labels[level][2], text(home, R.id.quality2));
			assertEquals(labels[level][3], text(home, R.id.quality_dash));
			for (int t = 0; t < 3; t++) {
				clickLeadsTo(home, tiles[t], targets[level][t], passed[level][t]);
			}
			// The R&E queue tile appears only at level 1, and manage devices and logout appear
			// only at level 0.
			assertEquals(level == 1, home.findViewById(R.id.ll_tv_re_queue).isShown());
			assertEquals(level == 0, home.findViewById(R.id.ll_tv_manage).isShown());
			assertEquals(level == 0, home.findViewById(R.id.ll_tv_logout).isShown());
			if (level == 1) {
				clickLeadsTo(home, R.id.ll_tv_re_queue, ADS_QueueActivity.class, "3");
			} else if (level == 0) {
				clickLeadsTo(home, R.id.ll_tv_manage, ManageDeviceActivity.class, AppConstants.ManageDevices);
			}
		}
	}

	@Test
	public void logoutTileClearsTheSessionAndShowsLogin() {
		login();
		ADS_HomeLayerStack home = open(ADS_HomeLayerStack.class, "0");
		home.findViewById(R.id.ll_tv_logout).performClick();
		assertEquals(ADS_LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A new SessionManager reads the stored session, so this shows that logout cleared it on
		// disk and not only in the screen.
		assertFalse(new SessionManager(home).isLoggedIn());
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuTogglesClosesOnBackFirstAndEachItemOpensItsScreen() {
		login();
		ADS_HomeLayerStack home = open(ADS_HomeLayerStack.class, "1");
		View menu = home.findViewById(R.id.scrollView);
		assertFalse(menu.isShown());
		home.findViewById(R.id.menuViewButton).performClick();
		assertTrue(menu.isShown());
		// Back with the menu open only closes the menu. The screen keeps running.
		home.onBackPressed();
		assertFalse(menu.isShown());
		assertFalse(home.isFinishing());

		int[] items = { R.id.menu_item_print_oxi_upload, R.id.menu_item_pend_idtf_verfy, R.id.menu_item_hst_que,
				R.id.menu_item_re_que, R.id.menu_item_oxi_res, R.id.menu_item_hst_res, R.id.menu_item_re_res };
		for (int i = 0; i < items.length; i++) {
			// Each pass reopens the menu, because picking an item closes it.
			home.findViewById(R.id.menuViewButton).performClick();
			// The item's position in items is the list index passed as TO, from "0" to "6".
			clickLeadsTo(home, items[i], ADS_QueueActivity.class, String.valueOf(i));
			assertFalse(menu.isShown());
		}
		clickLeadsTo(home, R.id.menu_item_dashboard, Ads_DashBoardActivity.class, AppConstants.Dashboard);
		clickLeadsTo(home, R.id.menu_item_managedevices, ManageDeviceActivity.class, AppConstants.ManageDevices);
		Intent toHome = clickLeadsTo(home, R.id.menu_item_home, ADS_HomeLayerStack.class, "0");
		// Home from the menu clears the task, but it does not log the user out.
		assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(new SessionManager(home).isLoggedIn());
		// With the menu closed, back finishes the screen.
		home.onBackPressed();
		assertTrue(home.isFinishing());

		ADS_HomeLayerStack other = open(ADS_HomeLayerStack.class, "0");
		// The logout item starts login with no TO extra.
		clickLeadsTo(other, R.id.menu_item_logout, ADS_LoginActivity.class, null);
		assertFalse(new SessionManager(other).isLoggedIn());
	}
}
