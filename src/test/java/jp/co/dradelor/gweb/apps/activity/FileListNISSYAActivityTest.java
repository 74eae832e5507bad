/*
 * Runs the NISSYA screen end to end. A USB run lists only logs named in INDEX.dat, fills times and
 * depths with DetailLoad, and refuses a download while nothing is chosen. It then imports the
 * selected day with a GPS fix already received, and checks the saved zip, pilelist.xml,
 * resdata.xml and the "usdata" upload. A card run goes through Wi-Fi selection, imports without a
 * fix, then clears the card and flags DELETE_MODE in the result. A final run shows that an empty
 * SDATA folder reports no data.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static jp.co.dradelor.gweb.FileListScreen.importFolder;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.waitForDialog;
import static jp.co.dradelor.gweb.FileListScreen.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import jp.co.dradelor.gweb.crossc.R;
import stubs.CompanyServerStub;
import stubs.FlashAirCardStub;

public class FileListNISSYAActivityTest extends FileListImportTest
{
	/**
	 * The prefix names the screen's view ids. It is shared by the constructor and by the direct
	 * start calls that skip the base helpers.
	 */
	private static final String PREFIX = "FileListNISSYA";

	public FileListNISSYAActivityTest()
	{
		super(FileListNISSYAActivity.class, PREFIX, "Nissya");
	}

	@Test
	public void importsTheChosenUsbLogsAndUploadsThem() throws Exception
	{
		// SDATA also holds 0003.csv, which INDEX.dat does not list
		FileListScreen screen = usb("nissya").waitForRows(2);
		// Only the two indexed logs appear, newest first, at first with dates only.
		assertEquals(Arrays.asList(Arrays.asList("0002", "A-02", "柱状", "26/12/02"), Arrays.asList("0001", "A-01", "鋼管", "26/12/01")),
				screen.rows("FileNo", "PointNo", "Kouhou", "UpdateDate"));

		// a location fix arrives while the screen is open, before the import
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The fix is one minute old and reports 7 satellites. The coordinates and satellite count
		// reappear in the saved XML, and the fix time becomes Datetime.
		fix.setLatitude(35.681236);
		fix.setLongitude(139.767125);
		fix.setTime(System.currentTimeMillis() - 60000);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		// The fix is delivered through the LocationManager shadow, so the screen's registered
		// listener receives it before the import.
		shadowOf((LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		screen.click("DetailLoad");
		// DetailLoad runs in the background. Waiting on row 1 gaining a time ensures Depth is
		// filled before the next assertion.
		waitFor(() -> "26/12/01 09:15".equals(screen.rows("UpdateDate").get(1).get(0)));
		assertEquals(Arrays.asList(Arrays.asList("26/12/02 14:40", "520"), Arrays.asList("26/12/01 09:15", "350")),
				screen.rows("UpdateDate", "Depth"));

		// nothing chosen yet: the download is refused
		screen.click("DownLoad");
		// The not-selected dialog must be dismissed before the date dialog can be used.
		press(waitForDialog(screen.activity.getString(R.string.filelist_message_file_notselect)), DialogInterface.BUTTON_POSITIVE);

		// the date dialog selects that day's log
		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);
		// A finished import closes the screen with RESULT_OK.
		assertTrue(screen.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());

		File folder = importFolder(mData);
		// The import folder's name is its stamp, and the zip inside it carries the same name.
		String stamp = folder.getName();
		assertTrue(new File(folder, stamp + ".zip").isFile());
		List<Map<String, String>> piles = xml(new File(folder, "pilelist.xml"), "PileData");
		// Only the 26/12/01 log was chosen, so exactly one pile is saved.
		assertEquals(1, piles.size());
		assertEquals("A-01", piles.get(0).get("PileNo"));
		assertEquals("2026/12/01 09:15", piles.get(0).get("SekoDate"));
		assertEquals("350", piles.get(0).get("Depth"));
		assertEquals("25", piles.get(0).get("Torque"));
		assertEquals("45", piles.get(0).get("Pressure"));
		assertEquals("12", piles.get(0).get("RotationCount"));
		assertEquals("0", piles.get(0).get("TotalFlow"));
		assertEquals("35.681236", piles.get(0).get("Latitude"));
		assertEquals("139.767125", piles.get(0).get("Longitude"));
		// Datetime is the fix time in the device's default zone, so the same formatter builds the
		// expected text.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(fix.getTime())), piles.get(0).get("Datetime"));
		Map<String, String> res = xml(new File(folder, "resdata.xml"), "ResData").get(0);
		assertEquals("NS", res.get("MakerId"));
		assertEquals("鋼管", res.get("Kouhou"));
		assertEquals("1", res.get("PileCount"));
		// SendStatus is "1" because the stub server accepted the upload.
		assertEquals("1", res.get("SendStatus"));
		assertEquals("P-01", res.get("Kouban"));
		assertEquals("35.681236", res.get("Latitude"));
		assertEquals("7", res.get("Satellitecnt"));

		// The last request is the upload: mode "usdata", named after the zip, with the received
		// file kept by the stub.
		CompanyServerStub.Request upload = mDevice.lastRequest();
		assertEquals("usdata", upload.mode);
		assertEquals(stamp + ".zip", upload.query.get("upfilenm"));
		assertTrue(upload.storedFile.isFile());
	}

	@Test
	public void importsFromTheCardThroughWifiSelectThenClearsTheCard() throws Exception
	{
		try (FlashAirCardStub card = card("nissya"))
		{
			// Wi-Fi is off: the screen turns it on and opens the Wi-Fi selection
			((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
			// Starts with the FlashAir source directly, because Wi-Fi was turned off beforehand
			// and the screen must react to that at launch.
			FileListScreen screen = FileListScreen.start(FileListNISSYAActivity.class, PREFIX, "FlashAir", "Nissya", mWork, mData);
			// The screen opens WifiSelectActivity for a result. Waiting until that call is made
			// avoids reading an intent too early.
			waitFor(() -> shadowOf(screen.activity).peekNextStartedActivityForResult() != null);
			Intent wifiSelect = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
			assertEquals(WifiSelectActivity.class.getName(), wifiSelect.getComponent().getClassName());
			// The network is joined before the OK result is delivered, and its availability is
			// reported afterwards. After that the card listing can load.
			FileListScreen.joinWifi();
			shadowOf(screen.activity).receiveResult(wifiSelect, Activity.RESULT_OK, null);
			FileListScreen.wifiAvailable();
			screen.waitForRows(2);

			screen.click("DetailLoad");
			waitFor(() -> "26/12/02 14:40".equals(screen.rows("UpdateDate").get(0).get(0)));
			// After DetailLoad, row 0 is the 26/12/02 log, pile A-02.
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);

			File folder = importFolder(mData);
			Map<String, String> pile = xml(new File(folder, "pilelist.xml"), "PileData").get(0);
			assertEquals("A-02", pile.get("PileNo"));
			assertEquals("520", pile.get("Depth"));
			// The 柱状 pile carries a TotalFlow of 250, unlike the 鋼管 pile's 0.
			assertEquals("250", pile.get("TotalFlow"));
			// no location fix was taken: the position stays empty
			assertEquals("", pile.get("Latitude"));
			assertEquals("0", xml(new File(folder, "resdata.xml"), "ResData").get(0).get("Satellitecnt"));
			assertEquals("柱状", xml(new File(folder, "resdata.xml"), "ResData").get(0).get("Kouhou"));
			// The upload name again follows the import folder's name.
			assertEquals(folder.getName() + ".zip", mDevice.lastRequest().query.get("upfilenm"));

			// the menu's file delete clears the card
			FileListScreen again = flashAir().waitForRows(2);
			again.deleteCard(Menu.FIRST + 8);
			assertEquals(0, card.root().list().length);
			// Besides emptying the card, the delete sets DELETE_MODE in the result intent for the
			// calling screen.
			assertTrue(shadowOf(again.activity).getResultIntent().getBooleanExtra("DELETE_MODE", false));
		}
	}

	@Test
	public void aFolderWithoutTheseLogsIsNotFound() throws Exception
	{
		// A drive holding an empty SDATA folder and no INDEX.dat is expected to end in the no-data
		// toast, a disabled download button and an empty list.
		File drive = mDevice.folder("usb");
		new File(drive, "SDATA").mkdir();
		FileListScreen screen = FileListScreen.startUsb(FileListNISSYAActivity.class, PREFIX, "Nissya", drive, mWork, mData);
		waitFor(() -> screen.activity.getString(R.string.filelist_message_data_notfound).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.activity.findViewById(screen.id("BtnDownLoad")).isEnabled());
		assertEquals(0, screen.list().getAdapter().getCount());
	}
}
