/*
 * Robolectric checks of the start screen under the fake device that DeviceRule provides. The start
 * helper launches ConnectSelectActivity with the device's work and data folders and fixed project
 * extras, then waits past the update-check progress dialog to the licence warning. The first check
 * covers what startup writes to storage and asks of the company server, and that the warning's
 * button closes the screen. The second saves a backup setting through SettingActivity and checks
 * that the start screen shows it after a pause and resume.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dradelor.gweb.DeviceRule;
import jp.co.dradelor.gweb.crossc.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectSelectActivityTest
{
	@Rule
	public DeviceRule mDevice = new DeviceRule();

	/**
	 * Returns the controller only once the newest alert is a real AlertDialog, so callers can read
	 * the licence warning at once. The caller picks the user id, and the other extras stay fixed.
	 */
	private ActivityController<ConnectSelectActivity> start(String userId) throws Exception
	{
		// Both folder paths are passed with a trailing slash, built from the folders that
		// DeviceRule creates for this run.
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("WorkPath", mDevice.folder("work").getPath() + "/")
				.putExtra("DataPath", mDevice.folder("data").getPath() + "/")
				.putExtra("UniqueId", "U001")
				.putExtra("UserId", userId)
				.putExtra("ProjectNo", "P-01")
				.putExtra("ProjectNm", "現場")
				.putExtra("ProjectAddress", "東京都");
		// setup() runs create, start and resume, so the update check has already begun when the
		// wait starts.
		ActivityController<ConnectSelectActivity> controller =
				Robolectric.buildActivity(ConnectSelectActivity.class, intent).setup();
		// the update check shows a progress dialog first; the licence warning follows it
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return controller;
	}

	@Test
	public void startEndsAtTheLicenceWarningWhoseButtonClosesTheApp() throws Exception
	{
		ConnectSelectActivity activity = start("user01").get();

		// Startup writes GWEB.Setting, its first server request uses mode "dlicence", and no
		// GWLicenseCrossc.id is written, which is the case that leads to the warning.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS/GWEB.Setting").isFile());
		assertEquals("dlicence", mDevice.server.requests().get(0).mode);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS/GWLicenseCrossc.id").exists());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is compared with the app's own warning string, so a change of locale or
		// wording still matches.
		assertEquals(activity.getString(R.string.common_alert_title_warning), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("GWLicenseCrossc.id"));

		// Clicking alone is not enough: idling the main looper runs the posted click handling
		// before isFinishing is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backupSettingIsSavedAndShownOnTheStartScreen() throws Exception
	{
		ActivityController<ConnectSelectActivity> controller = start("sampleuser");
		ConnectSelectActivity activity = controller.get();
		// The label starts hidden, before any backup setting exists.
		View label = activity.findViewById(R.id.txtView２);
		assertEquals(View.GONE, label.getVisibility());

		// Menu item id 1 is expected to open SettingActivity, which is checked through the intent
		// it starts.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
		// Clicking row 0 of the settings list stores the backup setting. finish() then ends the
		// settings screen.
		shadowOf(setting.getListView()).performItemClick(0);
		setting.finish();

		// The label only changes when the screen passes through pause and resume, which re-read
		// the setting; without this cycle it stays GONE.
		controller.pause().resume();
		assertEquals(View.VISIBLE, label.getVisibility());
	}
}
