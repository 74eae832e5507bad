package jp.co.dradelor.gweb;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static jp.co.dradelor.gweb.FileListScreen.importFolder;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.samples;
import static jp.co.dradelor.gweb.FileListScreen.waitForDialog;
import static jp.co.dradelor.gweb.FileListScreen.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradelor.gweb.crossc.R;

import stubs.CompanyServerStub;
import stubs.FlashAirCardStub;

/** What every maker's import test shares: the server stand-in, the work and data paths, the checks of an import. */
@RunWith(RobolectricTestRunner.class)
public abstract class FileListImportTest
{
	@Rule
	public DeviceRule mDevice = new DeviceRule();

	protected File mWork;
	protected File mData;

	private final Class<? extends Activity> mScreen;
	private final String mPrefix;
	private final String mCompKbn;

	protected FileListImportTest(Class<? extends Activity> screen, String prefix, String compKbn)
	{
		mScreen = screen;
		mPrefix = prefix;
		mCompKbn = compKbn;
	}

	@Before
	public void setUpPaths() throws Exception
	{
		mWork = mDevice.folder("work");
		mData = mDevice.folder("data");
	}

	/** sets a folder's time, which the list shows for folder-based logs */
	protected static void touch(File folder, String time) throws Exception
	{
		folder.setLastModified(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(time).getTime());
	}

	/** the screen in USB mode on a drive holding a copy of the named sample logs */
	protected FileListScreen usb(String samples) throws Exception
	{
		return FileListScreen.startUsb(mScreen, mPrefix, mCompKbn, samples(samples, mDevice.folder("usb")), mWork, mData);
	}

	/** the screen in USB mode with a folder holding a copy of the named sample logs, picked as devices before Android 5.0 do */
	protected FileListScreen folder(String samples) throws Exception
	{
		return FileListScreen.startFolder(mScreen, mPrefix, mCompKbn, samples(samples, mDevice.folder("sd")), mWork, mData);
	}

	/** a drive without this machine's logs: the screen says no data was found, in a toast or a dialog */
	protected void assertEmptyDriveIsNotFound() throws Exception
	{
		FileListScreen screen = FileListScreen.startUsb(mScreen, mPrefix, mCompKbn, mDevice.folder("empty"), mWork, mData);
		String notFound = screen.activity.getString(R.string.filelist_message_data_notfound);
		waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()) || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	/** a FlashAir card holding a copy of the named sample logs, reached at http://flashair/ */
	protected FlashAirCardStub card(String samples) throws Exception
	{
		return new FlashAirCardStub(samples(samples, mDevice.folder("card"))).useAsProxy();
	}

	/** the screen in FlashAir mode, on the card's Wi-Fi */
	protected FileListScreen flashAir() throws Exception
	{
		return FileListScreen.startFlashAir(mScreen, mPrefix, mCompKbn, mWork, mData);
	}

	/** the piles of a pilelist.xml, "PileNo SekoDate Depth Torque Pressure RotationCount TotalFlow" each */
	protected static Set<String> piles(File pileList) throws Exception
	{
		return xml(pileList, "PileData").stream()
				.map(p -> p.get("PileNo") + " " + p.get("SekoDate") + " " + p.get("Depth") + " " + p.get("Torque") + " "
						+ p.get("Pressure") + " " + p.get("RotationCount") + " " + p.get("TotalFlow"))
				.collect(Collectors.toSet());
	}

	/** the server refuses the upload: the screen shows the upload error and the import stays unsent in data_path */
	protected void assertRefusedUploadStaysUnsent(FileListScreen screen) throws Exception
	{
		mDevice.server.refuseUploads();
		screen.click("DownLoad");
		press(waitForDialog(screen.activity.getString(R.string.filelist_message_send_confirm_file_download)), DialogInterface.BUTTON_POSITIVE);
		waitForDialog(screen.activity.getString(R.string.message_upload_ng_error));
		assertEquals("0", xml(new File(importFolder(mData), "resdata.xml"), "ResData").get(0).get("SendStatus"));
	}

	/**
	 * The one import in data_path: its piles ("PileNo SekoDate Depth Torque Pressure RotationCount
	 * TotalFlow" each), resdata.xml marked sent, and its zip received by the server.
	 */
	protected Map<String, String> assertImported(String makerId, String kouhou, String... piles) throws Exception
	{
		File folder = importFolder(mData);
		assertTrue(new File(folder, folder.getName() + ".zip").isFile());
		assertEquals(new HashSet<>(Arrays.asList(piles)), piles(new File(folder, "pilelist.xml")));
		Map<String, String> res = xml(new File(folder, "resdata.xml"), "ResData").get(0);
		assertEquals(makerId, res.get("MakerId"));
		assertEquals(kouhou, res.get("Kouhou"));
		assertEquals(String.valueOf(piles.length), res.get("PileCount"));
		assertEquals("1", res.get("SendStatus"));
		CompanyServerStub.Request upload = mDevice.lastRequest();
		assertEquals("usdata", upload.mode);
		assertEquals(folder.getName() + ".zip", upload.query.get("upfilenm"));
		assertTrue(upload.storedFile.isFile());
		return res;
	}
}
