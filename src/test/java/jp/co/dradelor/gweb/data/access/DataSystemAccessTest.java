/*
 * Checks that DataSystemAccess keeps settings in GWEB.Setting on external storage in a form that
 * does not show them as plain text. A first load creates the file, and an update writes changes
 * that a later load reads back. Content that cannot be read falls back to fresh settings, and
 * without a licence file the default user and company fields stay empty.
 */
package jp.co.dradelor.gweb.data.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradelor.gweb.data.common.DataSystem;

@RunWith(RobolectricTestRunner.class)
public class DataSystemAccessTest
{
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	private static File settingFile()
	{
		// All three tests read and write this same file under GWEB/CROSS on external storage.
		return new File(Environment.getExternalStorageDirectory(), "GWEB/CROSS/GWEB.Setting");
	}

	@Test
	public void settingsSurviveTheEncryptedRoundTrip() throws Exception
	{
		// The first load must create the settings file as well as return the settings.
		DataSystem first = DataSystemAccess.loadSystemSettings(mActivity);
		assertNotNull(first);
		assertTrue(settingFile().exists());

		first.setFlashAir_Select_Macine("YBM");
		first.setLAST_DATADOWNLOAD("2026/12/01 10:20:30");
		assertTrue(DataSystemAccess.UpdateSystemData(first));

		// ISO-8859-1 maps every byte to one character, so any file content decodes. The checks
		// then show that neither the field name nor the value is stored as plain text.
		String onDisk = new String(Files.readAllBytes(settingFile().toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(onDisk.contains("FlashAir_Select_Macine"));
		assertFalse(onDisk.contains("YBM"));

		DataSystem read = DataSystemAccess.loadSystemSettings(mActivity);
		assertEquals("YBM", read.getFlashAir_Select_Macine());
		assertEquals("2026/12/01 10:20:30", read.getLAST_DATADOWNLOAD());
		// A settings load also fills derived values: the app version, a base path ending in
		// GWEB/CROSS/Data/ and a send work folder that exists on disk.
		assertEquals("1.0", read.getAssemblyVersion());
		assertTrue(read.getBASEPATH().endsWith("GWEB/CROSS/Data/"));
		assertTrue(new File(read.getSendWorkPath()).isDirectory());
	}

	@Test
	public void damagedSettingsFallBackToFreshOnes() throws Exception
	{
		DataSystem first = DataSystemAccess.loadSystemSettings(mActivity);
		first.setFlashAir_Select_Macine("TRA");
		DataSystemAccess.UpdateSystemData(first);

		// Overwrites the saved settings with plain text that the load cannot read back.
		FileOutputStream fos = new FileOutputStream(settingFile());
		fos.write("not encrypted at all".getBytes(StandardCharsets.UTF_8));
		fos.close();

		DataSystem read = DataSystemAccess.loadSystemSettings(mActivity);
		// Fresh settings have a null FlashAir_Select_Macine and an empty LAST_DATADOWNLOAD, which
		// shows that the saved "TRA" was discarded.
		assertEquals(null, read.getFlashAir_Select_Macine());
		assertEquals("", read.getLAST_DATADOWNLOAD());
		// the damaged file is replaced by fresh settings that read back
		assertEquals("", DataSystemAccess.loadSystemSettings(mActivity).getLAST_DATADOWNLOAD());
	}

	@Test
	public void withoutLicenceFileTheLicenceFieldsStayEmpty()
	{
		DataSystem read = DataSystemAccess.loadSystemSettings(mActivity);
		// The licence file path is set but no file exists there, and in that case every default
		// user and company field is the empty string.
		assertFalse(new File(read.getLicenseFile()).exists());
		assertEquals("", read.getUserId_Default());
		assertEquals("", read.getUserName_Default());
		assertEquals("", read.getSyozokuCd_Default());
		assertEquals("", read.getSyozokuNm_Default());
		assertEquals("", read.getClientNm_Default());
	}
}
