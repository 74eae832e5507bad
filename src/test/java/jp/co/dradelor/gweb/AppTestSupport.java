package jp.co.dradelor.gweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;

/** What every screen test sets up: the device, the demo-mode file pointing at the server stand-in. */
public final class AppTestSupport
{
	private AppTestSupport()
	{
	}

	/** a phone with a number, and GWebModeP sending the app to the given server URL */
	public static void prepareDevice(String serverUrl) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09012345678");
		Files.write(new File(Environment.getExternalStorageDirectory(), "GWebModeP").toPath(),
				("GWEB/CROSS\n" + serverUrl + "\nuser\npassword\n").getBytes(Charset.forName("shift-jis")));
		// the settings shared between screens live as long as the process; each test starts a new one
		for (String name : new String[] {"sDataSystem", "mGpsLocations"})
		{
			Field field = GWebBaseActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** runs the main looper until the condition holds (background threads post to it) */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
