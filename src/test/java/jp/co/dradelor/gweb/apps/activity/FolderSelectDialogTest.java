/*
 * Checks FolderSelectDialog alone and as used by two file-list screens. The dialog lists only
 * sub-folders, after an entry that goes up. Moving into or out of a folder brings up a dialog
 * titled with that folder's path. Confirming hands the chosen File to the listener. When the
 * dialog is cancelled, the listening screen shows its cancel toast and disables its buttons.
 */
package jp.co.dradelor.gweb.apps.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradelor.gweb.DeviceRule;
import jp.co.dradelor.gweb.FileListScreen;
import jp.co.dradelor.gweb.crossc.R;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectDialogTest
{
	@Rule
	public DeviceRule mDevice = new DeviceRule();

	private static CharSequence[] items(AlertDialog dialog)
	{
		// Reads the list entries through the Robolectric shadow, because AlertDialog gives no
		// public access to them.
		return shadowOf(dialog).getItems();
	}

	@Test
	public void listsTheSubFoldersAndHandsOnTheChosenOne() throws Exception
	{
		File root = mDevice.folder("usb");
		new File(root, "SDATA").mkdir();
		new File(root, "EDATA").mkdir();
		// A plain file that must not appear in the list, since the dialog shows only folders.
		new File(root, "INDEX.dat").createNewFile();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<File> chosen = new ArrayList<File>();

		FolderSelectDialog dialog = new FolderSelectDialog(activity);
		// chosen::add records every File the listener receives, so the size check below proves it
		// fired exactly once.
		dialog.setOnFolderSelectDialogListener(chosen::add);
		dialog.show(root.getPath());

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 0 goes up. Folders follow with a trailing slash, sorted so that EDATA comes before
		// SDATA even though it was created later.
		assertArrayEquals(new CharSequence[] {"上のフォルダへ", "EDATA/", "SDATA/"}, items(shown));

		// Entry 2 (SDATA/) brings up a dialog titled with that folder's full path.
		shadowOf(shown).clickOnItem(2);
		AlertDialog inside = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(new File(root, "SDATA").getPath(), shadowOf(inside).getTitle().toString());
		// Entry 0 of the inner dialog goes back up to the root.
		shadowOf(inside).clickOnItem(0);

		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getPath(), shadowOf(back).getTitle().toString());
		// In the root dialog, entry 1 is EDATA/. The choice is confirmed on the latest dialog, and
		// the main looper is idled so that posted callbacks run before the checks.
		shadowOf(back).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, chosen.size());
		assertEquals(new File(root, "EDATA"), chosen.get(0));
	}

	@Test
	public void cancelTellsTheFileListWhichDisablesItsButtons() throws Exception
	{
		// The NISSYA screen has an extra DetailLoad button, so each screen passes its own list of
		// buttons.
		assertCancelDisables(FileListNISSYAActivity.class, "FileListNISSYA", "NISSYA", "DownLoad", "DetailLoad", "SelectAll",
				"ReleaseAll", "SelectDate");
		assertCancelDisables(FileListNISSYA_NEWActivity.class, "FileListNISSYA_new", "NISSYA_NEW", "DownLoad", "SelectAll",
				"ReleaseAll", "SelectDate");
	}

	/**
	 * The intersection bound lets the started activity be cast to the dialog's listener type.
	 */
	private <T extends Activity & FolderSelectDialog.OnFolderSelectDialogListener> void assertCancelDisables(Class<T> screenClass,
			String prefix, String maker, String... buttons) throws Exception
	{
		FileListScreen screen = FileListScreen.start(screenClass, prefix, "USB", maker, mDevice.folder(maker + "_work"),
				mDevice.folder(maker + "_data"));
		FolderSelectDialog dialog = new FolderSelectDialog(screen.activity);
		// Wiring the screen itself as listener sends the cancel straight to the screen's own
		// callback.
		dialog.setOnFolderSelectDialogListener(screenClass.cast(screen.activity));
		dialog.show(mDevice.folder(maker + "_usb").getPath());

		FileListScreen.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		assertEquals(screen.activity.getString(R.string.filelist_message_cancel), ShadowToast.getTextOfLatestToast());
		for (String button : buttons)
		{
			// Button ids are found by prefixing "Btn"; the button name is the failure message, so
			// a failure shows which button stayed enabled.
			assertFalse(button, screen.activity.findViewById(screen.id("Btn" + button)).isEnabled());
		}
	}
}
