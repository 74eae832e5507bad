/*
 * Talks HTTP to the card through HttpURLConnection. It offers a GET that returns the body, a GET
 * that saves the body to a file, and a multipart POST that uploads one file. Each request is
 * opened through open with 10-second connect and read timeouts and disconnected in finally. A
 * non-200 status is reported as "FALSE" or false rather than thrown, while network errors still
 * throw IOException.
 */
package jp.co.dradelor.gweb.common.flashair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

//**********************************************************************************
//処理全体説明
//	FlashAir（無線LAN内蔵SDカード）とのHTTP通信
//
//**********************************************************************************
public class Utils
{
	private static final int TIMEOUT_MILLISECONDS = 10000;
	private static final String BOUNDARY = "----FlashAirUploadBoundary";

	/*
	 * コマンドの実行（GET）：応答本文を返す。HTTPエラーの場合は "FALSE"
	 */
	public static String accessToFlashAir(String pUrl) throws IOException
	{
		HttpURLConnection con = open(new URL(pUrl));
		try
		{
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				// Callers tell this failure apart by the literal string "FALSE".
				return "FALSE";
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(con.getInputStream(), bos);
			// The body is decoded as UTF-8.
			return bos.toString("UTF-8");
		}
		finally
		{
			con.disconnect();
		}
	}

	/*
	 * カード上のファイルを指定パスへダウンロード
	 */
	public static boolean downloadToFlashAir(URL pUrl, String pPath) throws IOException
	{
		HttpURLConnection con = open(pUrl);
		try
		{
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return false;
			}
			// Opened with append set to false, so an existing file is overwritten. A non-200
			// status returns before this point and leaves the target untouched.
			OutputStream os = new FileOutputStream(pPath, false);
			try
			{
				copy(con.getInputStream(), os);
			}
			finally
			{
				os.close();
			}
			return true;
		}
		finally
		{
			con.disconnect();
		}
	}

	/*
	 * ファイルをカードへアップロード（upload.cgiへmultipartでPOST）
	 */
	public static boolean uploadToFlashAir(URL pUrl, String pFileName, File pFile) throws IOException
	{
		HttpURLConnection con = open(pUrl);
		try
		{
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// This boundary must match the one written around the part below.
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = con.getOutputStream();
			os.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + pFileName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream is = new FileInputStream(pFile);
			try
			{
				copy(is, os);
			}
			finally
			{
				is.close();
			}
			// The closing boundary ends with two dashes after a line break that follows the file
			// bytes.
			os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.close();
			// Reading the response code completes the request and waits for the reply.
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		finally
		{
			con.disconnect();
		}
	}

	/*
	 * バイト数を単位付きの文字列へ（例: 1536 → "1.5KB"）
	 */
	public static String convertByteWithUnit(long pByte)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = pByte;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		// Divides by 1024 while the value is at least 1024 and the unit is below TB. For example,
		// 1536 becomes 1.5 and gives "1.5KB", while 1023 stays "1023B" with no decimals. Locale.US
		// keeps the dot as the decimal mark.
		return unit == 0 ? pByte + units[0] : String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	private static HttpURLConnection open(URL pUrl) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) pUrl.openConnection();
		con.setConnectTimeout(TIMEOUT_MILLISECONDS);
		con.setReadTimeout(TIMEOUT_MILLISECONDS);
		return con;
	}

	private static void copy(InputStream pIn, OutputStream pOut) throws IOException
	{
		byte[] buf = new byte[8192];
		int len;
		while ((len = pIn.read(buf)) != -1)
		{
			pOut.write(buf, 0, len);
		}
		// copy closes the input stream itself, so the later close in uploadToFlashAir repeats it.
		pIn.close();
	}
}
