/*
 * Loads the licence record: getLicence takes the licence file path from the DataSystem it is given
 * and reads only the first line of that file. It strips a leading byte-order mark if one is there,
 * decrypts the line with a ComCrypt built from DataSystem.SYSTEM_SHAREKEY, and splits the result
 * on commas into a DataLicence. toCharCode supports the mark check by writing a char as four
 * lowercase hex digits. Every exception is printed and swallowed, so callers get null when the
 * file is missing or empty, or when reading or decrypting throws first.
 */
package jp.co.dradelor.gweb.data.access;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.co.dradelor.gweb.common.crypt.ComCrypt;
import jp.co.dradelor.gweb.data.common.DataLicence;
import jp.co.dradelor.gweb.data.common.DataSystem;

//**********************************************************************************
//処理全体説明
//	ライセンスファイルへのデータアクセス部
//
//**********************************************************************************
public class LicenceDataAccess
{
	/**
	 * Pads with zeros, then keeps the last four digits: 'A' gives "0000" + "41" = "000041", which
	 * becomes "0041", and U+FEFF gives "feff".
	 */
	private static String toCharCode(char pChar)
	{
		String ret = "0000" + Integer.toHexString(0xffff & pChar);

		return ret.substring(ret.length() - 4);
	}

	public static DataLicence getLicence(DataSystem pDataSystem)
	{
		DataLicence dataLicence = null;
		try
		{
			String orgData = null;

			ComCrypt mCrypt = new ComCrypt(DataSystem.SYSTEM_SHAREKEY);

			File fi = new File(pDataSystem.getLicenseFile());
			if (fi.exists() == true)
			{
				FileInputStream fis = new FileInputStream(pDataSystem.getLicenseFile());
				BufferedReader buff = new BufferedReader(new InputStreamReader(fis));

				String crpLine = buff.readLine();
				// An empty first line makes charAt(0) throw, and the catch then turns that into a
				// null result.
				if (crpLine != null)
				{
					// 先頭のBOMを除いて復号する
					if ("feff".equals(toCharCode(crpLine.charAt(0))))
					{
						orgData = mCrypt.DecryptString(crpLine.substring(1));
					}
					else
					{
						orgData = mCrypt.DecryptString(crpLine);
					}
				}
				buff.close();
				fis.close();
				if (orgData != null)
				{
					// Fields are taken by position 0 to 4, and any extra parts are ignored. With
					// fewer than five parts, the indexing throws after dataLicence is already
					// assigned, so the partly filled object is returned.
					dataLicence = new DataLicence();
					String[] strDatalicence = orgData.split(",");
					dataLicence.setUSERID(strDatalicence[0]);
					dataLicence.setSYOZOKU_CD(strDatalicence[1]);
					dataLicence.setUSERNAME(strDatalicence[2]);
					dataLicence.setSYOZOKU_NM(strDatalicence[3]);
					dataLicence.setCLIENT_NM(strDatalicence[4]);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return dataLicence;

	}
}
