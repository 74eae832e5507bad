/*
 * Runs the CAPITAL log screen through the shared FileListImportTest helpers: a USB drive, a
 * FlashAir card stub and an empty drive. Each run waits for the listed rows, checks them, chooses
 * logs by date or by ticking a row, confirms the download dialog, then checks the saved import
 * under maker id "CP". The card run also deletes the card's files from the screen's menu.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListCAPITALActivityTest extends FileListImportTest
{
	public FileListCAPITALActivityTest()
	{
		super(FileListCAPITALActivity.class, "FileListCAPITAL", "CAPITAL");
	}

	@Test
	public void importsTheChosenUsbLogOfTheDay() throws Exception
	{
		// Rows list newest first, so P002 from 26/12/02 comes before P001.
		FileListScreen screen = usb("capital").waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("P002", "0002", "柱状", "26/12/02 15:00", "6.35"),
				Arrays.asList("P001", "0001", "鋼管", "26/12/01 09:20", "4.80")),
				screen.rows("FileNo", "PointNo", "Kouhou", "UpdateDate", "Depth"));

		// Only P001 falls on 26/12/01, so the import holds that single pile.
		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("CP", "鋼管", "0001 2026/12/01 09:20 4.80 22.75 3.6 18 0");
	}

	@Test
	public void importsTheChosenLogFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("capital"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			// Row 0 is the newest log, P002, which the expected 柱状 import confirms.
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("CP", "柱状", "0002 2026/12/02 15:00 6.35 30.25 4.4 27 160");

			// On this screen the card-delete menu item is Menu.FIRST + 8, and afterwards the card
			// root must be empty.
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
