package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.FileListScreen.press;
import static jp.co.dradelor.gweb.FileListScreen.samples;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import stubs.FlashAirCardStub;

public class FileListPADDLERActivityTest extends FileListImportTest
{
	public FileListPADDLERActivityTest()
	{
		super(FileListPADDLERActivity.class, "FileListPADDLER", "PADDLER");
	}

	@Test
	public void importsEveryPileOfTheChosenUsbLog() throws Exception
	{
		FileListScreen screen = usb("paddler").waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("2026/12/02 14:08:00"), Arrays.asList("2026/12/01 10:12:10")),
				screen.rows("UpdateDate"));

		screen.selectDates("2026/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// each pile of the log keeps its own maxima; pile 012 is marked as counting rotations, and the
		// second blank line after it adds no pile
		assertImported("PD", "鋼管", "012 2026/12/01 09:20:30 4.2 22.75 3.1 18.50 0", "013 2026/12/01 10:12:10 3.6 18.25 2.6 0 0");
	}

	@Test
	public void listsAUsbLogWhoseNameHasNoUnderscore() throws Exception
	{
		// the card's ba100.dat beside the two numbered logs
		File drive = samples("paddler_card", samples("paddler", mDevice.folder("usb")));
		FileListScreen screen = FileListScreen.startUsb(FileListPADDLERActivity.class, "FileListPADDLER", "PADDLER", drive,
				mWork, mData).waitForRows(3);
		assertEquals(Arrays.asList(Arrays.asList("2026/12/03 14:08:00"), Arrays.asList("2026/12/02 14:08:00"),
				Arrays.asList("2026/12/01 10:12:10")), screen.rows("UpdateDate"));
	}

	@Test
	public void importsTheTickedLogOfAFolderPickedOnAnOldDevice() throws Exception
	{
		FileListScreen screen = folder("paddler").waitForRows(2);
		screen.selectDates("2026/12/02");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("PD", "鋼管", "014 2026/12/02 14:08:00 5.1 26.50 3.9 0 0");
	}

	@Test
	public void aRefusedUploadIsReportedAndStaysUnsent() throws Exception
	{
		FileListScreen screen = usb("paddler").waitForRows(2);
		screen.selectDates("2026/12/01");
		assertRefusedUploadStaysUnsent(screen);
	}

	@Test
	public void importsTheCardsLogThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("paddler_card"))
		{
			FileListScreen screen = flashAir().waitForRows(1);
			// the list takes the log's latest date and latest time apart, as the code reads them
			assertEquals(Arrays.asList("2026/12/03 14:08:00"), screen.rows("UpdateDate").get(0));
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			// the pile of the next day keeps its own time
			assertImported("PD", "鋼管", "014 2026/12/02 14:08:00 5.1 26.50 3.9 0 0", "015 2026/12/03 08:25:45 4.6 24.25 3.4 0 0");

			flashAir().waitForRows(1).deleteCard(Menu.FIRST + 7);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
