/*
 * Runs the NISSYA_NEW screen, which lists sites from GenbaIndex.dat. Choosing two days imports
 * each site into its own data folder with its own upload. Each folder's XML and each uploaded
 * zip's XML are reduced to one comparable string by site, and the two sets are compared. The card
 * run imports a single site and clears the card.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.xml;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.Menu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.CompanyServerStub;
import stubs.FlashAirCardStub;

public class FileListNISSYA_NEWActivityTest extends FileListImportTest
{
	public FileListNISSYA_NEWActivityTest()
	{
		super(FileListNISSYA_NEWActivity.class, "FileListNISSYA_new", "NISSYA_NEW");
	}

	@Test
	public void importsEachChosenSiteOnItsOwnFromUsb() throws Exception
	{
		// k03 lists after GenbaIndex.dat on the drive
		FileListScreen screen = usb("nissya_new").waitForRows(3);
		// Three sites list newest first, by file number and date.
		assertEquals(Arrays.asList(Arrays.asList("K-300", "26/12/05"), Arrays.asList("K-200", "26/12/03"),
				Arrays.asList("K-100", "26/12/01")), screen.rows("FileNo", "UpdateDate"));

		// Two dates choose K-100 and K-300. Each becomes its own import, not a merged one.
		screen.selectDates("26/12/01", "26/12/05");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// Each string is the sorted pile lines, then PileCount, Kouhou and SendStatus. For
		// example, K-100 gives two 鋼管 piles with status 1.
		Set<String> expected = new HashSet<>(Arrays.asList(
				"[A-01 2026/12/01 08:30 410 27 48 15 0, A-02 2026/12/01 10:05 380 31 44 18 0] 2 鋼管 1",
				"[C-01 2026/12/05 09:15 520 39 66 33 270] 1 柱状 1"));
		Set<String> saved = new HashSet<>();
		Set<String> uploaded = new HashSet<>();
		// Every directory under the data folder is taken as one saved import.
		for (File folder : mData.listFiles(File::isDirectory))
		{
			saved.add(site(folder));
		}
		for (CompanyServerStub.Request upload : mDevice.server.requests())
		{
			// Only requests that stored a file are uploads. Other requests, such as the licence
			// check, are skipped.
			if (upload.storedFile != null)
			{
				uploaded.add(site(unzipXml(upload.storedFile)));
			}
		}
		// Sets are compared, so the order in which imports or uploads happen does not matter.
		assertEquals(expected, saved);
		// the sent copy of resdata.xml is written before the upload, unsent
		assertEquals(expected.stream().map(s -> s.replaceAll("1$", "0")).collect(Collectors.toSet()), uploaded);
	}

	/** an import's piles, PileCount, Kouhou and SendStatus */
	private static String site(File folder) throws Exception
	{
		// The piles are placed in a TreeSet, so the string does not depend on the order of
		// PileData entries in the file.
		Map<String, String> res = xml(new File(folder, "resdata.xml"), "ResData").get(0);
		return new TreeSet<>(piles(new File(folder, "pilelist.xml"))) + " " + res.get("PileCount") + " " + res.get("Kouhou")
				+ " " + res.get("SendStatus");
	}

	/** the xml files of an uploaded zip, in a folder of their own */
	private File unzipXml(File zip) throws Exception
	{
		// A folder named after each zip keeps every upload's XML apart. Entries are copied under
		// their base name, so an entry name seen twice would make the copy fail.
		File folder = mDevice.folder(zip.getName() + ".xml");
		try (ZipFile file = new ZipFile(zip))
		{
			for (ZipEntry entry : Collections.list(file.entries()))
			{
				if (entry.getName().endsWith(".xml"))
				{
					Files.copy(file.getInputStream(entry), new File(folder, new File(entry.getName()).getName()).toPath());
				}
			}
		}
		return folder;
	}

	@Test
	public void importsTheChosenSiteFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("nissya_new"))
		{
			FileListScreen screen = flashAir().waitForRows(3);
			// Row 1 is the middle site, K-200, whose one pile is B-01.
			screen.check(1);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("NS", "柱状", "B-01 2026/12/03 13:00 610 47 71 40 310");

			// This screen's card-delete menu item is Menu.FIRST + 7.
			flashAir().waitForRows(3).deleteCard(Menu.FIRST + 7);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
