/*
 * Checks the FlashAirUtils calls against a card folder served over HTTP by FlashAirCardStub. The
 * calls cover listing folders, listing .tra logs, downloading, deleting one file and emptying a
 * folder. A second test points the HTTP proxy at a port with nothing listening and checks the
 * value each call returns on failure. setUp builds the card, and tearDown closes the stub.
 */
package jp.co.dradelor.gweb.common.flashair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FlashAirCardStub;

@RunWith(RobolectricTestRunner.class)
public class FlashAirUtilsTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private File mCard;
	private FlashAirCardStub mStub;

	@Before
	public void setUp() throws Exception
	{
		mCard = mTemp.newFolder("card");
		new File(mCard, "SECORECO/A001").mkdirs();
		new File(mCard, "SECORECO/A002").mkdirs();
		Files.write(new File(mCard, "SECORECO/A001/0001.tra").toPath(), new byte[] {0, 1, 2, (byte) 0xff});
		// memo.txt sits next to a .tra file, so the log listing below must leave it out.
		Files.write(new File(mCard, "SECORECO/A001/memo.txt").toPath(), new byte[] {9});
		Files.write(new File(mCard, "SECORECO/A002/0002.tra").toPath(), new byte[] {7});
		// useAsProxy makes the card reachable through the HTTP proxy, and tearDown closes it after
		// each test.
		mStub = new FlashAirCardStub(mCard).useAsProxy();
	}

	@After
	public void tearDown()
	{
		mStub.close();
	}

	@Test
	public void listsDownloadsAndDeletesOnTheCard() throws Exception
	{
		List<FlashAirFileInfo> dirs = FlashAirUtils.getDirList("/SECORECO");
		assertEquals(2, dirs.size());
		assertEquals("A001", dirs.get(0).mFileNo);
		assertTrue(dirs.get(0).isDirectory());

		List<String> logs = FlashAirUtils.getTRAFileList("/SECORECO/A001");
		assertEquals(1, logs.size());
		assertEquals("0001.tra", logs.get(0));

		File local = new File(mTemp.getRoot(), "0001.tra");
		assertTrue(FlashAirUtils.downLoadFile("/SECORECO/A001", "0001.tra", local.getPath()));
		assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, Files.readAllBytes(local.toPath()));
		// A file missing on the card makes downLoadFile return false instead of throwing.
		assertFalse(FlashAirUtils.downLoadFile("/SECORECO/A001", "none.tra", local.getPath()));

		assertTrue(FlashAirUtils.deleteFile("/SECORECO/A001", "0001.tra"));
		assertFalse(new File(mCard, "SECORECO/A001/0001.tra").exists());
		// deleteAllFiles empties A002 but keeps the folder itself, which still lists with zero
		// entries.
		assertTrue(FlashAirUtils.deleteAllFiles("/SECORECO/A002"));
		assertEquals(0, new File(mCard, "SECORECO/A002").list().length);
	}

	@Test
	public void aCardThatAnswersNothingGivesTheFailedResults() throws Exception
	{
		mStub.close();
		// A port bound and then released by a ServerSocket has nothing listening, so connections
		// to it are refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		// The proxy properties are cleared in finally, so later tests do not route through the
		// closed port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try
		{
			// On failure, each listing returns null, each transfer or delete returns false, and
			// getFileCount returns -1.
			assertNull(FlashAirUtils.getDirList("/SECORECO"));
			assertNull(FlashAirUtils.getTRAFileList("/SECORECO/A001"));
			assertFalse(FlashAirUtils.downLoadFile("/SECORECO/A001", "0001.tra", new File(mTemp.getRoot(), "x").getPath()));
			assertFalse(FlashAirUtils.deleteFile("/SECORECO/A001", "0001.tra"));
			assertEquals(-1, FlashAirUtils.getFileCount("/SECORECO"));
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
