/*
 * Checks the YBM_EMDAT file-list screen through the shared FileListImportTest helpers. Records are
 * listed from a USB folder or from the card, and the one chosen by date or by check box is
 * imported. One test covers an upload the server refuses, and another covers clearing the card and
 * a drive that holds no such logs.
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListYBM_EmdatActivityTest extends FileListImportTest
{
	public FileListYBM_EmdatActivityTest()
	{
		super(FileListYBM_EmdatActivity.class, "FileListYBM_EMDAT", "YBM_EMDAT");
	}

	@Test
	public void importsTheChosenUsbRecordOfTheDay() throws Exception
	{
		FileListScreen screen = usb("ybm_emdat").waitForRows(2);
		// This screen shows dates with a four-digit year and no seconds, so selectDates must be
		// given that same form.
		assertEquals(Arrays.asList(Arrays.asList("0022", "2026/12/02 14:00"), Arrays.asList("0021", "2026/12/01 09:10")),
				screen.rows("FileNo", "UpdateDate"));

		screen.selectDates("2026/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// The value returned by assertImported is also read for its MachineType, which must be
		// "02" for this record.
		assertEquals("02", assertImported("YB", "柱状", "0021 2026/12/01 09:10 4.75 35.0 4.8 25 120").get("MachineType"));
	}

	@Test
	public void aRefusedUploadIsReportedAndStaysUnsent() throws Exception
	{
		FileListScreen screen = usb("ybm_emdat").waitForRows(2);
		screen.selectDates("2026/12/01");
		// The shared assertion presses through the download and checks that the refused upload is
		// reported and that the record stays unsent.
		assertRefusedUploadStaysUnsent(screen);
	}

	@Test
	public void importsTheChosenRecordFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("ybm_emdat"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("YB", "鋼管", "0022 2026/12/02 14:00 6.25 41.5 6.1 28 0");

			// After the import, the card still lists both records until deleteCard empties its
			// root.
			flashAir().waitForRows(2).deleteCard(8);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
