/*
 * Reads little-endian values from a DataInputStream, whose own readInt and readShort are
 * big-endian, by reversing the bytes after each read. Fixed-length text fields are decoded as
 * Shift-JIS.
 */
package jp.co.dradelor.gweb.common.util;

import java.io.DataInputStream;
import java.io.IOException;

//**********************************************************************************
//処理全体説明
//	バイナリファイル（リトルエンディアン）の読み込み
//
//**********************************************************************************
public class BinaryFileAccess
{
	/*
	 * 指定バイト数の文字列を読み込み（終端のNULは除く）
	 */
	public static String readChar(DataInputStream pStream, int pLength) throws IOException
	{
		byte[] buf = new byte[pLength];
		pStream.readFully(buf);
		// Every NUL in the buffer is dropped, not only those at the end, so the returned string
		// can be shorter than pLength.
		return new String(buf, "shift_jis").replace("\0", "");
	}

	/*
	 * 4バイト整数の読み込み
	 */
	public static int readInt(DataInputStream pStream) throws IOException
	{
		// Example: the bytes 01 00 00 00 read big-endian give 0x01000000, and reversing them
		// yields 1.
		return Integer.reverseBytes(pStream.readInt());
	}

	/*
	 * 2バイト整数の読み込み
	 */
	public static short readShort(DataInputStream pStream) throws IOException
	{
		return Short.reverseBytes(pStream.readShort());
	}
}
