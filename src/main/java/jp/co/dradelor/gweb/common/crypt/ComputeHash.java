/*
 * Streams a file through MD5 in 8 KB chunks, so the file is never held whole in memory, then
 * returns the digest as lowercase hex.
 */
package jp.co.dradelor.gweb.common.crypt;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

//**********************************************************************************
//処理全体説明
//	ファイルのハッシュ値（送信データの改ざんチェック用）
//
//**********************************************************************************
public class ComputeHash
{
	/*
	 * ファイルのMD5（小文字16進32桁）
	 */
	public static String ComputeFileHashMD5(String pFilePath) throws Exception
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(pFilePath);
		try
		{
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1)
			{
				md5.update(buf, 0, len);
			}
		}
		finally
		{
			is.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest())
		{
			// Masking with 0xff turns negative bytes into 0..255 and %02x pads to two digits, so
			// the 16 digest bytes always give 32 characters; for example, byte -1 becomes ff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
