package jp.co.dradelor.gweb.apps.service;

import static jp.co.dradelor.gweb.AppTestSupport.prepareDevice;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CompanyServerStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private CompanyServerStub mServer;

	@Before
	public void setUp() throws Exception
	{
		mServer = new CompanyServerStub(mTemp.newFolder("server"));
		prepareDevice(mServer.url());
	}

	@After
	public void tearDown()
	{
		mServer.close();
	}

	private Notification checkForUpdate()
	{
		UpdateAppService service = Robolectric.buildService(UpdateAppService.class).create().get();
		service.onHandleIntent(new Intent(service, UpdateAppService.class));
		List<Notification> notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return notifications.isEmpty() ? null : notifications.get(0);
	}

	@Test
	public void anOfferedUpdateIsDownloadedAndAnnounced() throws Exception
	{
		File program = mTemp.newFile("crossc-2.0.apk");
		Files.write(program.toPath(), new byte[] {1, 2, 3, 4});
		mServer.offerProgram("2.0", program);

		Notification notification = checkForUpdate();

		assertEquals("dpgvercheck", mServer.requests().get(0).mode);
		assertEquals("1.0", mServer.requests().get(0).query.get("pver"));
		assertEquals("jp.co.dradelor.gweb.crossc", mServer.requests().get(0).query.get("pkg"));
		assertEquals("dprogram", mServer.requests().get(1).mode);
		assertEquals("プログラムをダウンロードしました", notification.extras.getString(Notification.EXTRA_TITLE));
		File downloaded = new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS/Work/Internet/crossc-2.0.apk");
		assertTrue(downloaded.isFile());
	}

	@Test
	public void theSameVersionAsksNothingMore() throws Exception
	{
		mServer.offerProgram("1.0", mTemp.newFile("same.apk"));

		assertEquals(null, checkForUpdate());
		assertEquals(1, mServer.requests().size());
	}
}
