package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.prepareDevice;
import static jp.co.dradelor.gweb.FileListScreen.importFolder;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.samples;
import static jp.co.dradelor.gweb.FileListScreen.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradelor.gweb.FileListScreen;
import stubs.CompanyServerStub;
import stubs.FlashAirCardStub;

@RunWith(RobolectricTestRunner.class)
public class FileListNISSYA_NEWActivityTest
{
	private static final String PREFIX = "FileListNISSYA_new";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private CompanyServerStub mServer;
	private File mWork;
	private File mData;

	@Before
	public void setUp() throws Exception
	{
		mServer = new CompanyServerStub(mTemp.newFolder("server"));
		prepareDevice(mServer.url());
		mWork = mTemp.newFolder("work");
		mData = mTemp.newFolder("data");
	}

	@After
	public void tearDown()
	{
		mServer.close();
	}

	/** the import of one site folder: its piles, and the upload of its zip */
	private void assertImported(String kouhou, String... piles) throws Exception
	{
		File folder = importFolder(mData);
		List<Map<String, String>> read = xml(new File(folder, "pilelist.xml"), "PileData");
		assertEquals(new HashSet<>(Arrays.asList(piles)), read.stream()
				.map(p -> p.get("PileNo") + " " + p.get("SekoDate") + " " + p.get("Depth") + " " + p.get("Torque") + " "
						+ p.get("Pressure") + " " + p.get("RotationCount") + " " + p.get("TotalFlow"))
				.collect(Collectors.toSet()));
		Map<String, String> res = xml(new File(folder, "resdata.xml"), "ResData").get(0);
		assertEquals("NS", res.get("MakerId"));
		assertEquals(kouhou, res.get("Kouhou"));
		assertEquals(String.valueOf(piles.length), res.get("PileCount"));
		assertEquals("1", res.get("SendStatus"));
		CompanyServerStub.Request upload = mServer.requests().get(mServer.requests().size() - 1);
		assertEquals(folder.getName() + ".zip", upload.query.get("upfilenm"));
		assertTrue(upload.storedFile.isFile());
	}

	@Test
	public void importsTheChosenSiteFromUsb() throws Exception
	{
		FileListScreen screen = FileListScreen.startUsb(FileListNISSYA_NEWActivity.class, PREFIX, "NISSYA_NEW",
				samples("nissya_new", mTemp.newFolder("usb")), mWork, mData).waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("K-200", "26/12/03"), Arrays.asList("K-100", "26/12/01")),
				screen.rows("FileNo", "UpdateDate"));

		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("鋼管", "A-01 2026/12/01 08:30 410 27 48 15 0", "A-02 2026/12/01 10:05 380 31 44 18 0");
	}

	@Test
	public void importsTheChosenSiteFromTheCardThenClearsIt() throws Exception
	{
		File card = samples("nissya_new", mTemp.newFolder("card"));
		try (FlashAirCardStub stub = new FlashAirCardStub(card).useAsProxy())
		{
			FileListScreen screen = FileListScreen.startFlashAir(FileListNISSYA_NEWActivity.class, PREFIX, "NISSYA_NEW", mWork, mData).waitForRows(2);
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("柱状", "B-01 2026/12/03 13:00 610 47 71 40 310");

			FileListScreen again = FileListScreen.startFlashAir(FileListNISSYA_NEWActivity.class, PREFIX, "NISSYA_NEW", mWork, mData).waitForRows(2);
			again.deleteCard(Menu.FIRST + 7);
			assertEquals(0, card.list().length);
		}
	}
}
