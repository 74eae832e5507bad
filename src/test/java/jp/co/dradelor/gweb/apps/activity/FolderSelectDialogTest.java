package jp.co.dradelor.gweb.apps.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectDialogTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private static CharSequence[] items(AlertDialog dialog)
	{
		return shadowOf(dialog).getItems();
	}

	@Test
	public void listsTheSubFoldersAndHandsOnTheChosenOne() throws Exception
	{
		File root = mTemp.newFolder("usb");
		new File(root, "SDATA").mkdir();
		new File(root, "EDATA").mkdir();
		new File(root, "INDEX.dat").createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<File> chosen = new ArrayList<File>();

		FolderSelectDialog dialog = new FolderSelectDialog(activity);
		dialog.setOnFolderSelectDialogListener(chosen::add);
		dialog.show(root.getPath());

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"上のフォルダへ", "EDATA/", "SDATA/"}, items(shown));

		shadowOf(shown).clickOnItem(2);
		AlertDialog inside = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(new File(root, "SDATA").getPath(), shadowOf(inside).getTitle().toString());
		shadowOf(inside).clickOnItem(0);

		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getPath(), shadowOf(back).getTitle().toString());
		shadowOf(back).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, chosen.size());
		assertEquals(new File(root, "EDATA"), chosen.get(0));
	}
}
