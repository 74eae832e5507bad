/*
 * Checks UpdateAppService against the company server stub from DeviceRule. checkForUpdate runs one
 * pass of the service and returns the first notification it posted, or null if it posted none. A
 * newer offered program is fetched with a second request and announced. The same version stops
 * after the version check, and an unreachable server produces no notification.
 */
package jp.co.dradelor.gweb.apps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradelor.gweb.DeviceRule;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest
{
	@Rule
	public DeviceRule mDevice = new DeviceRule();

	private Notification checkForUpdate()
	{
		UpdateAppService service = Robolectric.buildService(UpdateAppService.class).create().get();
		// Calling onHandleIntent directly runs the check on the test thread, so its requests and
		// notification exist when it returns.
		service.onHandleIntent(new Intent(service, UpdateAppService.class));
		List<Notification> notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return notifications.isEmpty() ? null : notifications.get(0);
	}

	@Test
	public void anOfferedUpdateIsDownloadedAndAnnounced() throws Exception
	{
		File program = mDevice.temp.newFile("crossc-2.0.apk");
		Files.write(program.toPath(), new byte[] {1, 2, 3, 4});
		mDevice.server.offerProgram("2.0", program);

		Notification notification = checkForUpdate();

		assertEquals("dpgvercheck", mDevice.server.requests().get(0).mode);
		// The version check sends the app's own version, 1.0, and its package name.
		assertEquals("1.0", mDevice.server.requests().get(0).query.get("pver"));
		assertEquals("jp.co.dradelor.gweb.crossc", mDevice.server.requests().get(0).query.get("pkg"));
		assertEquals("dprogram", mDevice.server.requests().get(1).mode);
		assertEquals("プログラムをダウンロードしました", notification.extras.getString(Notification.EXTRA_TITLE));
		// The program is saved under its own file name in GWEB/CROSS/Work/Internet on external
		// storage.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS/Work/Internet/crossc-2.0.apk");
		assertTrue(downloaded.isFile());
	}

	@Test
	public void theSameVersionAsksNothingMore() throws Exception
	{
		mDevice.server.offerProgram("1.0", mDevice.temp.newFile("same.apk"));

		assertEquals(null, checkForUpdate());
		// When the offered version equals the installed 1.0, only the version check is sent and no
		// download follows.
		assertEquals(1, mDevice.server.requests().size());
	}

	@Test
	public void anUnreachableServerAnnouncesNothing() throws Exception
	{
		// With the server closed the check cannot connect, and the service must still return
		// without posting anything.
		mDevice.server.close();

		assertEquals(null, checkForUpdate());
	}
}
