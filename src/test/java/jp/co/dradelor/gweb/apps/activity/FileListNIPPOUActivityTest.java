/*
 * Runs the NIPPOU screen, whose log sets are folders whose modification time gives the listed
 * date. Each run stamps those folder times, waits for two rows, imports the chosen folder and
 * checks the saved piles under maker id "NP". A card run clears the card afterwards, and a final
 * run covers a drive with no logs.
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

public class FileListNIPPOUActivityTest extends FileListImportTest
{
	public FileListNIPPOUActivityTest()
	{
		super(FileListNIPPOUActivity.class, "FileListNIPPOU", "NIPPOU");
	}

	/** each log set is a folder; its time is the folder's */
	private static void stamp(File root) throws Exception
	{
		// touch sets each folder's time. N002 is the later one, so it lists first.
		touch(new File(root, "N001"), "2026/12/01 12:00");
		touch(new File(root, "N002"), "2026/12/03 15:00");
	}

	@Test
	public void importsTheLogsOfTheChosenUsbFolder() throws Exception
	{
		FileListScreen screen = usb("nippou");
		// The folder times are set before the rows are awaited, so the listed dates are the
		// stamped ones.
		stamp(new File(mDevice.temp.getRoot(), "usb"));
		screen.waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("N002", "26/12/03 15:00"), Arrays.asList("N001", "26/12/01 12:00")),
				screen.rows("FileNo", "UpdateDate"));

		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// Folder N001 holds two piles, and both are imported from one selected row.
		assertImported("NP", "鋼管", "N-01 2026/12/01 09:15 5.40 28.5 4.1 35 0", "N-02 2026/12/01 11:00 6.10 33.0 5.2 40 0");
	}

	@Test
	public void importsTheChosenFolderFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("nippou"))
		{
			stamp(card.root());
			FileListScreen screen = flashAir().waitForRows(2);
			// Row 0 is N002, whose single pile N-03 is 柱状.
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("NP", "柱状", "N-03 2026/12/03 14:30 7.25 38.0 6.5 55 420");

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
