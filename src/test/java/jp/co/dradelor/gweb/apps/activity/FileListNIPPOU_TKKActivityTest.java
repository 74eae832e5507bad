/*
 * Runs the NIPPOU_TKK screen, which reads binary logs, through three sources: a USB drive, a
 * folder picked on an old device, and a FlashAir card. Dates here use a four-digit year, so
 * selection passes "2026/12/01". The USB run also opens PileDataListActivity on the saved import
 * to show that the pile list reads it. Imports are saved under maker id "NP" with machine type
 * "04".
 */
package jp.co.dradelor.gweb.apps.activity;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static jp.co.dradelor.gweb.FileListScreen.importFolder;
import static jp.co.dradelor.gweb.FileListScreen.press;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.dradelor.gweb.FileListImportTest;
import jp.co.dradelor.gweb.FileListScreen;
import jp.co.dradelor.gweb.crossc.R;
import stubs.FlashAirCardStub;

public class FileListNIPPOU_TKKActivityTest extends FileListImportTest
{
	public FileListNIPPOU_TKKActivityTest()
	{
		super(FileListNIPPOU_TKKActivity.class, "FileListNIPPOU_TKK", "NIPPOU_TKK");
	}

	@Test
	public void importsTheChosenUsbBinaryLogOfTheDay() throws Exception
	{
		// The newest log lists first. The padded pile number of K0001 shows without its trailing
		// NULs as "TKK-A1".
		FileListScreen screen = usb("nippou_tkk").waitForRows(2);
		// K0001's pile number is shorter than its field, padded with NULs
		assertEquals(Arrays.asList(Arrays.asList("NIPPOU-TKK-PILE-000002", "2026/12/02 13:20", "4.400"),
				Arrays.asList("TKK-A1", "2026/12/01 08:45", "3.800")),
				screen.rows("PointNo", "UpdateDate", "Depth"));

		screen.selectDates("2026/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		// assertImported returns the import's resdata entries, which are used here to read
		// MachineType.
		assertEquals("04", assertImported("NP", "鋼管", "TKK-A1 2026/12/01 08:45 3.800 24.500 3.300 21.0 0.000").get("MachineType"));

		// the saved import's pile records
		Intent open = new Intent().putExtra("FilePath", importFolder(mData).getPath() + "/").putExtra("MakerId", "NP")
				.putExtra("MachineType", "04");
		// The intent carries the import folder (with a trailing slash), the maker id and the
		// machine type, as the list screen expects.
		Activity piles = Robolectric.buildActivity(PileDataListActivity.class, open).setup().get();
		ListView rows = piles.findViewById(R.id.PileDataListViewMain);
		// The adapter fills in the background, so the check waits until it exists and holds
		// exactly one row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertEquals("TKK-A1", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.PileDataList_dtl_PileNo)).getText().toString());
	}

	@Test
	public void importsTheChosenBinaryLogOfAFolderPickedOnAnOldDevice() throws Exception
	{
		// Same log and expected pile as the USB run, reached through the older folder-picking
		// route.
		FileListScreen screen = folder("nippou_tkk").waitForRows(2);
		screen.selectDates("2026/12/01");
		press(screen.download(), DialogInterface.BUTTON_POSITIVE);

		assertImported("NP", "鋼管", "TKK-A1 2026/12/01 08:45 3.800 24.500 3.300 21.0 0.000");
	}

	@Test
	public void importsTheChosenLogFromTheCardThenClearsIt() throws Exception
	{
		try (FlashAirCardStub card = card("nippou_tkk"))
		{
			FileListScreen screen = flashAir().waitForRows(2);
			List<List<String>> rows = screen.rows("PointNo", "UpdateDate");
			// The card's row order is not asserted, so the row is found by its contents. indexOf
			// gives -1 if TKK-C3 is missing.
			int row = rows.indexOf(Arrays.asList("TKK-C3", "2026/12/04 10:10"));
			screen.check(row);
			press(screen.download(), DialogInterface.BUTTON_POSITIVE);
			assertImported("NP", "柱状", "TKK-C3 2026/12/04 10:10 5.600 36.250 4.900 34.0 20.000");

			flashAir().waitForRows(2).deleteCard(Menu.FIRST + 5);
			// The file names are compared as a list, so any file left on the card shows by name in
			// a failure.
			assertEquals(Collections.emptyList(), Arrays.asList(card.root().list()));
		}
	}

	@Test
	public void aDriveWithoutTheseLogsIsNotFound() throws Exception
	{
		assertEmptyDriveIsNotFound();
	}
}
