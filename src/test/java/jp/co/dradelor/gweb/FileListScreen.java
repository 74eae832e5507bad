package jp.co.dradelor.gweb;

import static jp.co.dradelor.gweb.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jp.co.dradelor.gweb.apps.activity.FolderSelectDialog;
import jp.co.dradelor.gweb.crossc.R;
import stubs.UsbDriveStub;

/** Drives a maker's file-list screen the way a user does, by the ids its layout gives. */
public final class FileListScreen
{
	public final Activity activity;
	private final String mPrefix;

	private FileListScreen(Activity activity, String prefix)
	{
		this.activity = activity;
		mPrefix = prefix;
	}

	/** starts the screen with the extras ConnectSelectActivity's buttons pass */
	public static FileListScreen start(Class<? extends Activity> screen, String prefix, String connectKbn, String compKbn,
			File work, File data) throws InterruptedException
	{
		Intent intent = new Intent()
				.putExtra("ConnectKbn", connectKbn)
				.putExtra("CompKbn", compKbn)
				.putExtra("work_path", work.getPath() + "/")
				.putExtra("data_path", data.getPath() + "/")
				.putExtra("unique_id", "U001")
				.putExtra("userid", "user01")
				.putExtra("projectno", "P-01")
				.putExtra("projectnm", "現場")
				.putExtra("projectaddress", "東京都");
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		FileListScreen result = new FileListScreen(activity, prefix);
		waitFor(() -> activity.findViewById(result.id("BtnDownLoad")).hasOnClickListeners());
		return result;
	}

	/** starts the screen in USB mode and hands it the drive's top folder as the system picker does */
	public static FileListScreen startUsb(Class<? extends Activity> screen, String prefix, String compKbn, File drive,
			File work, File data) throws InterruptedException
	{
		UsbDriveStub.install(drive);
		FileListScreen result = start(screen, prefix, "USB", compKbn, work, data);
		Intent picker = shadowOf(result.activity).getNextStartedActivityForResult().intent;
		if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()))
		{
			throw new AssertionError("no folder picker: " + picker);
		}
		shadowOf(result.activity).receiveResult(picker, Activity.RESULT_OK, UsbDriveStub.pickerAnswer());
		return result;
	}

	/** starts the screen in USB mode and hands it a folder through the folder dialog that devices before Android 5.0 show */
	public static FileListScreen startFolder(Class<? extends Activity> screen, String prefix, String compKbn, File folder,
			File work, File data) throws InterruptedException
	{
		FileListScreen result = start(screen, prefix, "USB", compKbn, work, data);
		FolderSelectDialog dialog = new FolderSelectDialog(result.activity);
		dialog.setOnFolderSelectDialogListener((FolderSelectDialog.OnFolderSelectDialogListener) result.activity);
		dialog.show(folder.getPath());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return result;
	}

	/** starts the screen in FlashAir mode with the phone already on the card's Wi-Fi */
	public static FileListScreen startFlashAir(Class<? extends Activity> screen, String prefix, String compKbn,
			File work, File data) throws InterruptedException
	{
		joinWifi();
		FileListScreen result = start(screen, prefix, "FlashAir", compKbn, work, data);
		wifiAvailable();
		return result;
	}

	/** waits until the list shows the given number of rows */
	public FileListScreen waitForRows(int count) throws InterruptedException
	{
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == count);
		return this;
	}

	/** the download button, its confirmation, and the upload's closing message (returned) */
	public AlertDialog download() throws InterruptedException
	{
		click("DownLoad");
		press(waitForDialog(activity.getString(R.string.filelist_message_send_confirm_file_download)), DialogInterface.BUTTON_POSITIVE);
		return waitForDialog(activity.getString(R.string.message_upload_finish));
	}

	/** the menu's file delete, confirmed: the card is cleared */
	public void deleteCard(int menuItem) throws InterruptedException
	{
		if (!shadowOf(activity).clickMenuItem(menuItem))
		{
			throw new AssertionError("no delete menu");
		}
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		press(waitForDialog(activity.getString(R.string.message_delete_finish_flashair)), DialogInterface.BUTTON_POSITIVE);
	}

	/** checks the given days in the date dialog and confirms it */
	public void selectDates(String... days) throws InterruptedException
	{
		click("SelectDate");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView dates = dialog.findViewById(R.id.DialogListViewMain);
		for (String day : days)
		{
			int found = -1;
			for (int i = 0; i < dates.getAdapter().getCount(); i++)
			{
				View row = dates.getAdapter().getView(i, null, dates);
				if (day.equals(((TextView) row.findViewById(R.id.DialogListDtlDateTime)).getText().toString()))
				{
					found = i;
					row.findViewById(R.id.DialogListDtlCheck).performClick();
				}
			}
			if (found < 0)
			{
				throw new AssertionError("no day " + day + " in the date dialog");
			}
		}
		dialog.findViewById(R.id.dialog_btn_select).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public int id(String name)
	{
		return activity.getResources().getIdentifier(mPrefix + name, "id", activity.getPackageName());
	}

	public void click(String button)
	{
		activity.findViewById(id("Btn" + button)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public ListView list()
	{
		return activity.findViewById(id("ViewMain"));
	}

	/** the rows as the adapter shows them: the text of each named detail field */
	public List<List<String>> rows(String... fields)
	{
		List<List<String>> rows = new ArrayList<>();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			List<String> texts = new ArrayList<>();
			for (String field : fields)
			{
				texts.add(((TextView) row.findViewById(id("Dtl" + field))).getText().toString());
			}
			rows.add(texts);
		}
		return rows;
	}

	/** taps the check mark of a row, or the row itself where the screen checks rows on a tap */
	public void check(int row)
	{
		ListView list = list();
		View view = list.getAdapter().getView(row, null, list);
		View check = view.findViewById(id("DtlCheck"));
		if (check.hasOnClickListeners())
		{
			check.performClick();
		}
		else
		{
			list.performItemClick(view, row, list.getAdapter().getItemId(row));
		}
	}

	/** waits until the latest dialog shows the given message */
	public static AlertDialog waitForDialog(String message) throws InterruptedException
	{
		try
		{
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		}
		catch (AssertionError timedOut)
		{
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError("no dialog \"" + message + "\"; the latest shows \""
					+ (latest == null ? null : shadowOf(latest).getMessage()) + "\"");
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void press(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wi-Fi on and joined (the phone's radio, played by Robolectric's shadows) */
	public static void joinWifi()
	{
		Context context = RuntimeEnvironment.getApplication();
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** the Wi-Fi network comes up for every network callback the app registered */
	public static void wifiAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = ShadowNetwork.newInstance(1);
		for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
		{
			callback.onAvailable(network);
		}
	}

	/** copies a sample log tree from the test resources */
	public static File samples(String name, File target) throws Exception
	{
		Path from = new File(FileListScreen.class.getResource("/logs/" + name).toURI()).toPath();
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
			{
				Path to = target.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
				{
					Files.createDirectories(to);
				}
				else
				{
					Files.copy(path, to);
				}
			}
		}
		return target;
	}

	/** the one import folder a download wrote into data_path */
	public static File importFolder(File data)
	{
		File[] folders = data.listFiles(File::isDirectory);
		if (folders == null || folders.length != 1)
		{
			throw new AssertionError("expected one import folder in " + data);
		}
		return folders[0];
	}

	/** the names inside a zip */
	public static List<String> zipEntries(File zip) throws Exception
	{
		List<String> names = new ArrayList<>();
		try (ZipFile file = new ZipFile(zip))
		{
			file.stream().forEach(entry -> names.add(entry.getName()));
		}
		return names;
	}

	/** each element's children as name to text */
	public static List<Map<String, String>> xml(File file, String element) throws Exception
	{
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(element);
		List<Map<String, String>> result = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Map<String, String> values = new HashMap<>();
			NodeList children = nodes.item(i).getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				if (children.item(j) instanceof Element)
				{
					values.put(children.item(j).getNodeName(), children.item(j).getTextContent());
				}
			}
			result.add(values);
		}
		return result;
	}
}
