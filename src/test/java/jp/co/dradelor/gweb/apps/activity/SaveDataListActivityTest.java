/*
 * Checks SaveDataListActivity against import folders written directly into the data folder. It
 * lists the imports, sends an unsent one to the company server or to a backup server, refuses to
 * resend one already sent, opens the pile list of the chosen import and handles an empty data
 * path. setUp uses save to build two imports, start launches the list with its intent extras, and
 * rows reads the shown columns back. backupOn switches the send mode to backup before the backup
 * test starts the list.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.waitForDialog;
import static jp.co.dradelor.gweb.FileListScreen.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradelor.gweb.DeviceRule;
import jp.co.dradelor.gweb.crossc.R;
import stubs.BackupServerStub;
import stubs.CompanyServerStub;

@RunWith(RobolectricTestRunner.class)
public class SaveDataListActivityTest
{
	@Rule
	public DeviceRule mDevice = new DeviceRule();
	private File mData;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets its own data folder from DeviceRule, so imports never carry over between
		// tests.
		mData = mDevice.folder("data");
		// two imports as a file-list screen leaves them: an older one sent, a newer one not
		save("20261201090000000", "NS", "01", "鋼管", "2026/12/01 09:00:00", "1",
				"<PileData><PileNo>A-01</PileNo><Depth>350</Depth><Pressure>45</Pressure><RotationCount>12</RotationCount>"
				+ "<TotalFlow>0</TotalFlow><Torque>25</Torque><SekoDate>2026/12/01 08:15</SekoDate></PileData>");
		// The newer import is YB type 02 with SendStatus 0 and two piles, so it is the unsent row
		// at the top of the list.
		save("20261202100000000", "YB", "02", "柱状", "2026/12/02 10:00:00", "0",
				"<PileData><PileNo>0021</PileNo><Depth>4.75</Depth><Pressure>4.8</Pressure><RotationCount>25</RotationCount>"
				+ "<TotalFlow>120</TotalFlow><Torque>35.0</Torque><SekoDate>2026/12/02 09:10</SekoDate></PileData>",
				"<PileData><PileNo>0022</PileNo><Depth>6.25</Depth><Pressure>6.1</Pressure><RotationCount>28</RotationCount>"
				+ "<TotalFlow>0</TotalFlow><Torque>41.5</Torque><SekoDate>2026/12/02 14:00</SekoDate></PileData>");
	}

	private void save(String stamp, String maker, String type, String kouhou, String takeDate, String sent, String... piles) throws Exception
	{
		// The folder and its zip share the stamp, and resdata.xml names that zip in DataFile. The
		// upload test later checks this name as upfilenm.
		File folder = new File(mData, stamp);
		folder.mkdirs();
		// The zip holds only text, which is enough because the tests check only that a file
		// arrives on the server side.
		Files.write(new File(folder, stamp + ".zip").toPath(), ("zip of " + stamp).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "pilelist.xml").toPath(),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PileDataList>" + String.join("", piles) + "</PileDataList>").getBytes(StandardCharsets.UTF_8));
		// SekoDate takes the first 16 characters of takeDate, so "2026/12/01 09:00:00" becomes
		// "2026/12/01 09:00". PileCount is the number of pile arguments, which is 1 for the first
		// import and 2 for the second.
		Files.write(new File(folder, "resdata.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResData><MachineType>" + type
				+ "</MachineType><MakerId>" + maker + "</MakerId><SekoDate>" + takeDate.substring(0, 16) + "</SekoDate><TakeDate>" + takeDate
				+ "</TakeDate><PileCount>" + piles.length + "</PileCount><Kouhou>" + kouhou + "</Kouhou><Kouban>P-01</Kouban><DataFile>" + stamp
				+ ".zip</DataFile><SendStatus>" + sent + "</SendStatus><PhotoUniqueID>U001</PhotoUniqueID><PhotoUserID>user01</PhotoUserID>"
				+ "<PhotoProjectNm>現場</PhotoProjectNm><PhotoProjectAddress>東京都</PhotoProjectAddress><PhotoProjectNo>P-01</PhotoProjectNo></ResData>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private Activity start(String dataPath, String userId) throws Exception
	{
		// The user, unique id and project extras match the Photo fields written in resdata.xml.
		// Only userid changes between the tests.
		Intent intent = new Intent().putExtra("data_path", dataPath).putExtra("unique_id", "U001").putExtra("userid", userId)
				.putExtra("projectno", "P-01").putExtra("projectnm", "現場").putExtra("projectaddress", "東京都");
		return Robolectric.buildActivity(SaveDataListActivity.class, intent).setup().get();
	}

	private static List<List<String>> rows(Activity activity)
	{
		// Builds one list of six texts per adapter position, in the column order maker, machine
		// type, kouhou, take date, pile count and send status.
		ListView list = activity.findViewById(R.id.DataListViewMain);
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Passing a null convertView makes the adapter inflate a fresh row, so rows can be
			// read without laying out the ListView.
			View row = list.getAdapter().getView(i, null, list);
			List<String> texts = new ArrayList<>();
			for (int id : new int[] {R.id.DataList_dtl_MakerId, R.id.DataList_dtl_MachineType, R.id.DataList_dtl_Kouhou,
				R.id.DataList_dtl_TakeDate, R.id.DataList_dtl_PileCnt, R.id.DataList_dtl_SendStatus})
			{
				texts.add(((TextView) row.findViewById(id)).getText().toString());
			}
			rows.add(texts);
		}
		return rows;
	}

	private static void waitForRows(Activity activity) throws InterruptedException
	{
		// Rows cannot be read before an adapter exists, so this polls until one is set.
		waitFor(() -> ((ListView) activity.findViewById(R.id.DataListViewMain)).getAdapter() != null);
	}

	@Test
	public void listsTheImportsAndResendsTheUnsentOne() throws Exception
	{
		Activity activity = start(mData.getPath() + "/", "user01");
		waitForRows(activity);
		// The table is derived from the saved fields. YB/02 shows as YBM/EMDAT and NS/01 as
		// NISSYA/標準. Take dates are cut to minutes, PileCount shows as given, and SendStatus 0 and
		// 1 show as 未送信 and 送信済.
		assertEquals(Arrays.asList(Arrays.asList("YBM", "EMDAT", "柱状", "2026/12/02 10:00", "2", "未送信"),
				Arrays.asList("NISSYA", "標準", "鋼管", "2026/12/01 09:00", "1", "送信済")), rows(activity));

		// the newest import is chosen first
		activity.findViewById(R.id.DataListBtnSend).performClick();
		// Sending needs a confirmation, after which the finish dialog must be dismissed as well.
		press(waitForDialog(activity.getString(R.string.filelist_message_send_confirm_file_download)), DialogInterface.BUTTON_POSITIVE);
		press(waitForDialog(activity.getString(R.string.message_upload_finish)), DialogInterface.BUTTON_POSITIVE);

		// The last request is the upload. It names the zip of the 20261202100000000 import, and
		// the server stub must have stored a file for it.
		CompanyServerStub.Request upload = mDevice.server.requests().get(mDevice.server.requests().size() - 1);
		assertEquals("20261202100000000.zip", upload.query.get("upfilenm"));
		assertTrue(upload.storedFile.isFile());
		// After a successful send, SendStatus in resdata.xml becomes 1 and the shown row changes
		// to 送信済 without reopening the screen.
		assertEquals("1", xml(new File(mData, "20261202100000000/resdata.xml"), "ResData").get(0).get("SendStatus"));
		assertEquals("送信済", rows(activity).get(0).get(5));

		// an import already sent is not sent again
		ListView list = activity.findViewById(R.id.DataListViewMain);
		// Clicking position 1 selects the NISSYA import, whose SendStatus is already 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The request count is taken before the send, so the check below shows no request went
		// out, only the toast.
		int requests = mDevice.server.requests().size();
		activity.findViewById(R.id.DataListBtnSend).performClick();
		assertEquals(activity.getString(R.string.savedatalist_message_Sended), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, mDevice.server.requests().size());
	}

	@Test
	public void thePileListShowsTheImportsPilesAndKeepsAHiddenColumnHidden() throws Exception
	{
		Activity list = start(mData.getPath() + "/", "user01");
		waitForRows(list);
		list.findViewById(R.id.DataListBtnPileData).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		// The pile list receives the folder of the selected newest import, with a trailing slash.
		assertEquals(new File(mData, "20261202100000000").getPath() + "/", open.getStringExtra("FilePath"));

		Activity piles = Robolectric.buildActivity(PileDataListActivity.class, open).setup().get();
		ListView rows = piles.findViewById(R.id.PileDataListViewMain);
		waitFor(() -> rows.getAdapter() != null);
		// newest construction first, with the units of the maker's machine
		assertEquals("0022", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.PileDataList_dtl_PileNo)).getText().toString());
		assertEquals("4.75", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.PileDataList_dtl_Depth)).getText().toString());
		// The depth unit header uses the yb02 string, which matches maker YB and machine type 02
		// of this import.
		assertEquals(piles.getString(R.string.piledatalist_item_yb02_DepthUnit),
				((TextView) piles.findViewById(R.id.PileDataListTextDepthUnit)).getText().toString());

		// the item dialog hides the pressure column
		piles.findViewById(R.id.PileDataListBtnItemDisp).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = dialog.findViewById(R.id.DialogItemDispListViewMain);
		// Position 1 of the item dialog is the pressure column, and its name is asserted first so
		// that the click below hits the right row.
		View pressure = items.getAdapter().getView(1, null, items);
		assertEquals("圧力", ((TextView) pressure.findViewById(R.id.DialogItemDispListDtlName)).getText().toString());
		// Unchecking pressure and pressing select hides both the pressure header and the pressure
		// cell in each row.
		pressure.findViewById(R.id.DialogItemDispListDtlCheck).performClick();
		dialog.findViewById(R.id.dialog_ItemDisp_btn_select).performClick();
		assertEquals(View.GONE, piles.findViewById(R.id.PileDataListTextPressure).getVisibility());
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.PileDataList_dtl_Pressure).getVisibility());
		piles.finish();

		// and the choice is kept for the next opening
		Activity again = Robolectric.buildActivity(PileDataListActivity.class, open).setup().get();
		ListView againRows = again.findViewById(R.id.PileDataListViewMain);
		waitFor(() -> againRows.getAdapter() != null);
		assertEquals(View.GONE, again.findViewById(R.id.PileDataListTextPressure).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.PileDataListTextDepth).getVisibility());
	}

	@Test
	public void anEmptyDataPathShowsItsMessage() throws Exception
	{
		Activity activity = start("", "user01");
		// With an empty data path the screen finishes itself, and its toast explains why.
		waitFor(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.savedatalist_message_not_find_data), ShadowToast.getTextOfLatestToast());
	}

	/** the backup setting, turned on as the start screen does it for its one user */
	private void backupOn() throws Exception
	{
		// commit() writes synchronously, so the setting is in place before ConnectSelectActivity
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.data_send_mode_key), true).commit();
		ActivityController<ConnectSelectActivity> start = Robolectric.buildActivity(ConnectSelectActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("WorkPath", mDevice.folder("work").getPath() + "/")
						.putExtra("DataPath", mData.getPath() + "/").putExtra("UniqueId", "U001").putExtra("UserId", "sampleuser"))
				.setup();
		// ProgressDialog is itself an AlertDialog, so the wait skips it and stops only at another
		// dialog. Pausing and resuming then runs the screen's resume path once more.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		start.pause().resume();
	}

	@Test
	public void aBackupSendReportsDoneOrTheServersMessage() throws Exception
	{
		try (BackupServerStub backup = new BackupServerStub(mDevice.folder("backup"), "user01"))
		{
			File settings = new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS");
			settings.mkdirs();
			// The backup settings come from the server stub and are written as .BACK in Shift_JIS
			// under GWEB/CROSS on external storage.
			Files.write(new File(settings, ".BACK").toPath(),
					backup.backupSetting().getBytes(Charset.forName("shift-jis")));
			backupOn();

			Activity activity = start(mData.getPath() + "/", "user01");
			waitForRows(activity);
			activity.findViewById(R.id.DataListBtnSend).performClick();
			// In backup mode the confirmation uses the backup message instead of the plain
			// download one.
			press(waitForDialog(activity.getString(R.string.filelist_message_send_confirm_file_backup_download)), DialogInterface.BUTTON_POSITIVE);
			press(waitForDialog(activity.getString(R.string.message_upload_finish)), DialogInterface.BUTTON_POSITIVE);
			// The backup stub stores uploads under the temp root's backup folder. Exactly one
			// entry appears there, and it must hold the sent zip.
			File[] sent = new File(mDevice.temp.getRoot(), "backup").listFiles();
			assertEquals(1, sent.length);
			assertNotNull(sent[0].listFiles((dir, name) -> name.equals("20261202100000000.zip"))[0]);

			// user02 is not the user the backup stub was made for, so after confirming, the
			// server's refusal appears as a dialog naming the user.
			Activity other = start(mData.getPath() + "/", "user02");
			waitForRows(other);
			other.findViewById(R.id.DataListBtnSend).performClick();
			press(waitForDialog(other.getString(R.string.filelist_message_send_confirm_file_backup_download)), DialogInterface.BUTTON_POSITIVE);
			waitForDialog("登録されていない利用者です（user02）");
		}
	}
}
