/*
 * Runs the TRA screen, whose binary log sets are folders inside SECORECO, with dates taken from
 * the folder times. Each run stamps those folders, imports the chosen one and checks the piles
 * under maker id "NP" with machine type "02". A card run clears the card, and an empty-drive run
 * follows.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListTRAActivityTest extends FileListImportTest
{
	public FileListTRAActivityTest()
	{
		super(FileListTRAActivity.class, "FileListTRA", "TRA");
	}

	/** each log set is a folder; its time is the folder's */
	private static void stamp(File secoreco) throws Exception
	{
		// A002 gets the later time, so it lists first.
		touch(new File(secoreco, "A001"), "2026/12/01 10:00");
		touch(new File(secoreco, "A002"), "2026/12/03 16:00");
	}

	@Test
	public void importsTheBinaryLogsOfTheChosenUsbFolder() throws Exception
	{
		FileListScreen screen = usb("tra");
		// The stamp goes inside the drive's SECORECO folder before the rows are awaited.
		stamp(new File(mDevice.temp.getRoot(), "usb/SECORECO"));
		screen.waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("A002", "26/12/03 16:00"), Arrays.asList("A001", "26/12/01 10:00")),
				screen.rows("FileNo", "UpdateDate"));

		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// Folder A001 yields two piles. MachineType "02" marks this screen's imports.
		assertEquals("02", assertImported("NP", "鋼管", "TRA-0001 2026/12/01 09:30 4.500 25.500 4.200 25.5 0",
				"TRA-0002 2026/12/01 11:05 5.250 31.000 3.900 19.0 0").get("MachineType"));
	}

	@Test
	public void importsTheChosenFolderFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("tra"))
		{
			// The card's SECORECO folders are stamped before the screen lists them.
			stamp(new File(card.root(), "SECORECO"));
			FileListScreen screen = flashAir().waitForRows(2);
			assertEquals(Arrays.asList("A002", "26/12/03 16:00"), screen.rows("FileNo", "UpdateDate").get(0));
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			// The 柱状 pile from A002 carries 131072 in its last field.
			assertImported("NP", "柱状", "TRA-0003 2026/12/03 15:20 6.100 42.250 6.600 30.5 131072");

			// This screen's card-delete menu item is Menu.FIRST + 5.
			flashAir().waitForRows(2).deleteCard(Menu.FIRST + 5);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
