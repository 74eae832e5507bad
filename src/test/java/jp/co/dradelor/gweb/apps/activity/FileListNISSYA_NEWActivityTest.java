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

public class FileListNISSYA_NEWActivityTest extends FileListImportTest
{
	public FileListNISSYA_NEWActivityTest()
	{
		super(FileListNISSYA_NEWActivity.class, "FileListNISSYA_new", "NISSYA_NEW");
	}

	@Test
	public void importsTheChosenSiteFromUsb() throws Exception
	{
		FileListScreen screen = usb("nissya_new").waitForRows(2);
		assertEquals(Arrays.asList(Arrays.asList("K-200", "26/12/03"), Arrays.asList("K-100", "26/12/01")),
				screen.rows("FileNo", "UpdateDate"));

		screen.selectDates("26/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("NS", "鋼管", "A-01 2026/12/01 08:30 410 27 48 15 0", "A-02 2026/12/01 10:05 380 31 44 18 0");
	}

	@Test
	public void importsTheChosenSiteFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("nissya_new"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			screen.check(0);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("NS", "柱状", "B-01 2026/12/03 13:00 610 47 71 40 310");

			flashAir().waitForRows(2).deleteCard(Menu.FIRST + 7);
			assertEquals(0, card.root().list().length);
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
