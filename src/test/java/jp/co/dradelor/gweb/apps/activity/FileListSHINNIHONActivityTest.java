/*
 * Runs the SHINNIHON screen, which uses the NISSYA view ids, through a USB drive, a FlashAir card
 * and an empty drive. Imports are saved with maker id "NS" and machine type "02".
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

/** This screen shows NISSYA's layouts, as written. */
public class FileListSHINNIHONActivityTest extends FileListImportTest
{
	public FileListSHINNIHONActivityTest()
	{
		// The view-id prefix is "FileListNISSYA", not one of its own.
		super(FileListSHINNIHONActivity.class, "FileListNISSYA", "SHINNIHON");
	}

	@Test
	public void importsTheChosenUsbLogOfTheDay() throws Exception
	{
		// SDATA also holds 0013.csv, which INDEX.dat does not list
		FileListScreen screen = usb("shinnihon").waitForRows(2);
		// As with NISSYA, only the logs in INDEX.dat are listed, newest first.
		assertEquals(Arrays.asList(Arrays.asList("0012", "S-12", "柱状", "26/12/06"), Arrays.asList("0011", "S-11", "鋼管", "26/12/05")),
				screen.rows("FileNo", "PointNo", "Kouhou", "UpdateDate"));

		screen.click("DetailLoad");
		// The wait is on row 1 getting both its time and its depth, so the download only starts
		// after DetailLoad has filled that row.
		waitFor(() -> Arrays.asList("26/12/05 08:00", "390").equals(screen.rows("UpdateDate", "Depth").get(1)));
		screen.selectDates("26/12/05");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// assertImported returns the resdata entries, and MachineType "02" marks this screen's
		// imports.
		assertEquals("02", assertImported("NS", "鋼管", "S-11 2026/12/05 08:00 390 29 47 16 0").get("MachineType"));
	}

	@Test
	public void importsTheChosenLogFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("shinnihon"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			// Row 0 is the newest log, S-12 from 26/12/06.
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("NS", "柱状", "S-12 2026/12/06 10:30 570 44 68 37 280");

			// The card-delete menu item is Menu.FIRST + 8.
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
