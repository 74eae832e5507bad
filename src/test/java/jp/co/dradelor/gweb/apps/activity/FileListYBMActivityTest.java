/*
 * Checks the YBM file-list screen through the shared FileListImportTest helpers. Logs are listed
 * from a USB folder or from the card served by FlashAirCardStub, a chosen one is downloaded and
 * recorded as an import, and the card is cleared afterwards. Each test reads the list as rows of
 * named columns and then confirms the result through assertImported and the zip left in the import
 * folder.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.importFolder;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;
import static jp.co.dradelor.gweb.FileListScreen.zipEntries;

import android.content.DialogInterface;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListYBMActivityTest extends FileListImportTest
{
	public FileListYBMActivityTest()
	{
		// Hands the activity class, the layout prefix and the maker name to FileListImportTest,
		// whose usb, card, flashAir and assert helpers the tests below call.
		super(FileListYBMActivity.class, "FileListYBM", "YBM");
	}

	@Test
	public void importsTheChosenUsbLogWithItsSamp02File() throws Exception
	{
		// The "ybm" fixture gives two rows, newest first: 0013 dated 26/12/02 above 0012 dated
		// 26/12/01.
		FileListScreen screen = usb("ybm").waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("0013", "0013", "柱状", "26/12/02 14:10", "630"),
				Arrays.asList("0012", "0012", "鋼管", "26/12/01 09:05", "450")),
				screen.rows("FileNo", "PointNo", "Kouhou", "UpdateDate", "Depth"));

		// Choosing 26/12/01 selects only row 0012, so the import asserted below is the 鋼管 log and
		// not the 柱状 one.
		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("YB", "鋼管", "0012 2026/12/01 09:05 450 31 44 22 0");
		File folder = importFolder(mData);
		// The zip is named after its import folder and must hold the LOG file and the SAMP02 file
		// of 0012. Comparing sets ignores the order of the entries.
		assertEquals(new HashSet<>(Arrays.asList("LOG/ZL0012.csv", "SAMP02/SA0012.csv")),
				new HashSet<>(zipEntries(new File(folder, folder.getName() + ".zip"))));
	}

	@Test
	public void importsTheChosenLogFromTheCardThenClearsIt() throws Exception
	{
		// try-with-resources closes the card even when an assertion fails.
		try (FlashAirCardStub card = card("ybm"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			// Checking row 0, the newest, makes 0013 (柱状) the import asserted below.
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("YB", "柱状", "0013 2026/12/02 14:10 630 42 66 30 340");

			// A fresh listing still shows both rows after the import, so the card keeps its files
			// until deleteCard empties its root.
			flashAir().waitForRows(2).deleteCard(Menu.FIRST + 8);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
