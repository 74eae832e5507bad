/*
 * Deletes single files or whole folder trees, and copies files by streaming their bytes. The
 * String copy overloads hand off to the File version, which creates any missing destination
 * folders first and truncates an existing target.
 */
package jp.co.dradelor.gweb.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//**********************************************************************************
//処理全体説明
//	ファイル操作（削除・コピー）
//
//**********************************************************************************
public class FileAccess
{
	/*
	 * ストリームを閉じる（null は無視、閉じる際のエラーは出力のみ）
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/*
	 * ファイルの削除（フォルダは中身ごと削除）
	 */
	public static boolean deleteFile(File pFile)
	{
		if (pFile == null || !pFile.exists())
		{
			return false;
		}
		// listFiles returns null for a plain file, so only folders recurse. Children are removed
		// first because delete fails on a folder that is not empty.
		File[] children = pFile.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteFile(child);
			}
		}
		// A child that could not be deleted leaves this folder non-empty, and that makes this
		// delete return false.
		return pFile.delete();
	}

	/*
	 * ファイルのコピー（上書き、コピー先のフォルダがなければ作成）
	 */
	public static void copyFile(String pSrcFile, String pDestFile) throws IOException
	{
		copyFile(new File(pSrcFile), new File(pDestFile));
	}

	public static void copyFile(File pSrcFile, File pDestFile) throws IOException
	{
		// getAbsoluteFile gives a bare name such as "a.txt" a parent (the working folder), so
		// getParentFile does not return null here.
		File destDir = pDestFile.getAbsoluteFile().getParentFile();
		if (!destDir.exists())
		{
			destDir.mkdirs();
		}
		InputStream is = new FileInputStream(pSrcFile);
		try
		{
			// The output stream is opened inside the outer try, so the input stream is still
			// closed if the destination cannot be opened.
			OutputStream os = new FileOutputStream(pDestFile, false);
			try
			{
				byte[] buf = new byte[8192];
				int len;
				// read returns -1 at the end of the stream. Only len bytes are written because the
				// last chunk can be shorter than 8192.
				while ((len = is.read(buf)) != -1)
				{
					os.write(buf, 0, len);
				}
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	/*
	 * ダウンロードしたファイルを保存先へコピー
	 */
	public static void FileCopy(String pSrcFile, String pDestFile) throws IOException
	{
		copyFile(pSrcFile, pDestFile);
	}
}
