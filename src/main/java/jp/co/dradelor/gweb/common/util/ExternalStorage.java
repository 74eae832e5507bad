/*
 * Gives the device's external storage root as a string that always ends with the path separator,
 * so callers can append a file name directly.
 */
package jp.co.dradelor.gweb.common.util;

import android.os.Environment;

import java.io.File;

//**********************************************************************************
//処理全体説明
//	外部ストレージ（ＳＤカード）のルートパス
//
//**********************************************************************************
public class ExternalStorage
{
	/*
	 * 外部ストレージのルートパス（末尾に区切り文字付き）
	 */
	public static String getExternalStorageDirectory(String pModel)
	{
		String path = Environment.getExternalStorageDirectory().getPath();
		// A path such as "/storage/emulated/0" becomes "/storage/emulated/0/". A path that already
		// ends with the separator is returned unchanged.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
