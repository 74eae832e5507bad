/*
 * Runs the TOUTO screen, including a log whose name ends in ".CSV", through both the USB route and
 * the older folder-picking route. Both routes share one drive helper and one import check under
 * maker id "TT". A card run and an empty-drive run follow.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListTOUTOActivityTest extends FileListImportTest
{
	public FileListTOUTOActivityTest()
	{
		super(FileListTOUTOActivity.class, "FileListTOUTO", "TOUTO");
	}

	@Test
	public void importsTheChosenUsbLogOfTheDay() throws Exception
	{
		// A0101's name ends in ".CSV"
		FileListScreen screen = FileListScreen.startUsb(FileListTOUTOActivity.class, "FileListTOUTO", "TOUTO", upperCaseDrive(), mWork, mData)
				.waitForRows(2);
		// The upper-case file still lists, with its depth shown as "4.5".
		assertEquals(Arrays.asList(Arrays.asList("A0102", "0102", "鋼管", "26/12/02 13:40", "6.75"),
				Arrays.asList("A0101", "0101", "鋼管", "26/12/01 09:05", "4.5")),
				screen.rows("FileNo", "PointNo", "Kouhou", "UpdateDate", "Depth"));

		// Selects 26/12/01 and checks the single saved pile.
		importTheFirstOfDecember(screen);
	}

	@Test
	public void importsALogWhoseNameEndsInUpperCaseFromAFolderPickedOnAnOldDevice() throws Exception
	{
		// Same renamed drive, reached through the folder-picking route.
		FileListScreen screen = FileListScreen.startFolder(FileListTOUTOActivity.class, "FileListTOUTO", "TOUTO", upperCaseDrive(), mWork, mData);
		importTheFirstOfDecember(screen.waitForRows(2));
	}

	/**
	 * Copies the touto samples into a fresh folder, then renames one log. The assertion fails
	 * early if the rename does not happen.
	 */
	private File upperCaseDrive() throws Exception
	{
		File drive = samples("touto", mDevice.folder("usb"));
		assertTrue(new File(drive, "A0101.csv").renameTo(new File(drive, "A0101.CSV")));
		return drive;
	}

	private void importTheFirstOfDecember(FileListScreen screen) throws Exception
	{
		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);
		// The pile saves its depth as "4.50" even though the list shows "4.5".
		assertImported("TT", "鋼管", "0101 2026/12/01 09:05 4.50 5.20 18.0 0 0");
	}

	@Test
	public void importsTheChosenLogFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("touto"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			// On the card the newest row, A0102, comes first.
			assertEquals(Arrays.asList("A0102", "0102", "26/12/02 13:40", "6.75"), screen.rows("FileNo", "PointNo", "UpdateDate", "Depth").get(0));
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("TT", "鋼管", "0102 2026/12/02 13:40 6.75 6.30 25.0 0 0");

			// 9 equals Menu.FIRST + 8, since Menu.FIRST is 1.
			flashAir().waitForRows(2).deleteCard(9);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
