/*
 * Robolectric tests of the settings screen opened from the main map. They cover the category list
 * with its radio checks, the points each choice puts on the map, reopening the welcome pop-up, and
 * creating the account the camera item requires. Results travel back to MainActivity through
 * AppHost's deliver.
 */
package com.lorrito.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppHost {
	/**
	 * Reads which drawable resource the row's check image was built from, so a test can tell
	 * radiobutton_on from radiobutton_off.
	 */
	private int checkOf(ListView list, int row) {
		ImageView check = (ImageView) list.getChildAt(row).findViewById(R.id.check);
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void categoriesListPicksShowsAndClearsTheirPointsAndReopensWelcome() throws Exception {
		MainActivity main = launch();
		click(main, R.id.action_settings);
		SettingActivity setting = open(main, SettingActivity.class);
		ListView list = setting.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Bike shops", ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());
		assertNotNull("icon", ((ImageView) list.getChildAt(1).findViewById(R.id.logo)).getDrawable());
		assertEquals(android.R.drawable.radiobutton_off_background, checkOf(list, 1));

		// Picking row 2 and returning shows that category's points (point:21) and not those of
		// another (point:11).
		shadowOf(list).performItemClick(2);
		deliver(main, setting);
		assertTrue(points(main).toString(), points(main).contains("point:21"));
		assertFalse(points(main).contains("point:11"));

		click(main, R.id.action_settings);
		setting = open(main, SettingActivity.class);
		assertEquals(android.R.drawable.radiobutton_on_background, checkOf(setting.getListView(), 2));
		// Clicking label2 of row 0 and returning removes the chosen category's points from the
		// map.
		setting.getListView().getChildAt(0).findViewById(R.id.label2).performClick();
		deliver(main, setting);
		assertFalse(points(main).contains("point:21"));

		PopupWindow welcome = field(main, "m_popup");
		welcome.dismiss();
		click(main, R.id.action_settings);
		setting = open(main, SettingActivity.class);
		click(setting, R.id.action_info);
		deliver(main, setting);
		PopupWindow again = field(main, "m_popup");
		// A new PopupWindow instance that is showing proves the info item rebuilt the welcome
		// pop-up instead of reusing the dismissed one.
		assertTrue(again != welcome && again.isShowing());
	}

	@Test
	public void addUserCreatesTheAccountThatTheCameraNeeds() throws Exception {
		MainActivity main = launch();
		click(main, R.id.action_camera);
		assertEquals("Please create an account first: Setting -> Create Account",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		click(main, R.id.action_settings);
		SettingActivity setting = open(main, SettingActivity.class);
		click(setting, R.id.action_adduser);
		deliver(main, setting);
		UserActivity user = open(main, UserActivity.class);
		EditText email = (EditText) user.findViewById(R.id.editText1);
		email.setText("rider");
		user.findViewById(R.id.imageSave).performClick();
		drain();
		assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
		// The invalid address is rejected before any request: no ecg-add-user URL was logged and
		// the screen stays open.
		assertEquals(0, asked("ecg-add-user").size());
		assertFalse(user.isFinishing());

		email.setText("new@rider.org");
		user.findViewById(R.id.imageSave).performClick();
		drain();
		assertTrue(user.isFinishing());
		assertEquals("new@rider.org", user.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("email", ""));
		// Once an address is stored, the camera item goes on to the GPS check, so the message
		// changes from the account prompt.
		click(main, R.id.action_camera);
		assertEquals("No GPS available yet, please retry later",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
