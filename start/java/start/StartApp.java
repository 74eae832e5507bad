/*
 * The start command (see README): launches ConnectSelectActivity in Robolectric the way the
 * calling app does, with the extras given as system properties start.<Extra>=<value>, against the
 * server stand-in (and, with start.card=<folder>, the FlashAir card stand-in serving that folder),
 * then prints what the screen shows and writes a PNG of it. It asserts nothing and
 * is not part of the test run (surefire runs it only when asked by name).
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dradelor.gweb.AppTestSupport;
import jp.co.dradelor.gweb.apps.activity.ConnectSelectActivity;
import stubs.CompanyServerStub;
import stubs.FlashAirCardStub;

/**
 * Robolectric runs with native graphics so that drawing views into a Bitmap gives actual pixels
 * for the PNG, and the qualifiers fix a Japanese locale and a 400x760dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w400dp-h760dp")
public class StartApp
{
	/**
	 * Each name is read from the system property start.<name>, and a property that is not set
	 * leaves that extra off the intent entirely.
	 */
	private static final String[] EXTRAS = {
		"WorkPath", "DataPath", "UniqueId", "UserId", "ProjectNo", "ProjectNm", "ProjectAddress"
	};

	@Test
	public void start() throws Exception
	{
		File serverStorage = Files.createTempDirectory("server").toFile();
		String card = System.getProperty("start.card");
		// The card server exists only when start.card is given; try-with-resources skips a null
		// resource, and closing the card also clears the proxy properties it set.
		try (CompanyServerStub server = new CompanyServerStub(serverStorage);
				FlashAirCardStub flashAir = card == null ? null : new FlashAirCardStub(new File(card)).useAsProxy())
		{
			if (flashAir != null)
			{
				System.out.println("FlashAir stand-in: http://flashair/ serves " + card);
			}
			AppTestSupport.prepareDevice(server.url());
			System.out.println("server stand-in: " + server.url() + " (uploads in " + serverStorage + ")");

			Intent intent = new Intent(Intent.ACTION_MAIN);
			for (String extra : EXTRAS)
			{
				String value = System.getProperty("start." + extra);
				if (value != null)
				{
					intent.putExtra(extra, value);
				}
			}
			// setup() takes the activity through create, start, resume and visible, so its first
			// layout and startup work begin here.
			ConnectSelectActivity activity = Robolectric.buildActivity(ConnectSelectActivity.class, intent).setup().get();
			// The wait gives up after 15 seconds of wall-clock time, or ends earlier at the first
			// dialog that is not a ProgressDialog, so a progress dialog alone never ends it.
			long end = System.currentTimeMillis() + 15000;
			AppTestSupport.waitFor(() -> System.currentTimeMillis() > end || (ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));

			System.out.println("title: " + activity.getTitle());
			print(activity.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog can already be dismissed, so only one that is still showing is
			// printed or drawn.
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("dialog title: " + shadowOf(dialog).getTitle());
				System.out.println("dialog message: " + shadowOf(dialog).getMessage());
				// Buttons print in positive, neutral, negative order, and missing or hidden ones
				// are skipped.
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
				{
					Button button = dialog.getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE)
					{
						System.out.println("dialog button: " + button.getText());
					}
				}
			}
			File png = new File(System.getProperty("start.png", "target/start-screen.png"));
			writePng(activity.getWindow().getDecorView(), dialog != null && dialog.isShowing() ? dialog : null, png);
			System.out.println("picture: " + png.getAbsolutePath());
		}
	}

	private static void print(View view)
	{
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		// Buttons are TextViews, so their labels print here too, depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writePng(View screen, Dialog dialog, File png) throws Exception
	{
		// The bitmap takes the decor view's laid-out size; createBitmap throws when either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null)
		{
			// The alpha 0x99 is 153 of 255, about 60 percent black over the screen behind the
			// dialog.
			canvas.drawColor(0x99000000);
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			// This centres the dialog, for example a 1000px screen and an 800px dialog give an
			// offset of 100.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		// A bare name such as out.png has no parent until it is made absolute, which would give
		// null here.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
