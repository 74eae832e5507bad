/*
 * Sends a backup in one call. It first reads the backup setting file beside the license file into
 * an endpoint URL, a storage URL and two header maps. It then builds a file key from the UUID and
 * the file name, and passes everything to InternetAccess.sendBackupData. That call also gets a
 * JSON map holding the key, the file's MD5 hash and the identifying values. Its return value is
 * returned unchanged.
 */
package jp.co.dradelor.gweb.data.access;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.dradelor.gweb.common.crypt.ComputeHash;
import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.data.common.DataSystem;

//**********************************************************************************
//処理全体説明
//	バックアップ送信
//	送信ファイルを保存先（storage）へ送った後、送信内容をJSONでエンドポイントへ通知する
//	送信先は設定フォルダ（GWEB.Settingと同じフォルダ）のバックアップ設定ファイル
//	（DataSystem.BACKUP_FILENAME、Shift-JISのカンマ区切り）から読み込む
//		endpoint,<URL>				JSONの送信先
//		storage,<URL>				ファイルの保存先（末尾に <UUID>/<ファイル名> を付ける）
//		header,<名前>,<値>			JSON送信時のヘッダー
//		storageheader,<名前>,<値>	ファイル送信時のヘッダー
//
//**********************************************************************************
public class DataBackupSend
{
	/*
	 * バックアップ送信
	 * 戻り値　エンドポイントの応答（JSON：resultCd "00"が正常、それ以外はmessageに理由）
	 */
	public String sendBackupSetting(UUID pUuid, String pSendFile, DataSystem pDataSystem,
			String pUniqueId, String pUserId, String pProjectNo) throws Exception
	{
		// getParent yields the license file's folder, so a license at /sd/GWEB/GWEB.Setting makes
		// this /sd/GWEB/ followed by BACKUP_FILENAME.
		String settingFile = new File(pDataSystem.getLicenseFile()).getParent() + File.separator + DataSystem.BACKUP_FILENAME;
		String endPoint = "";
		String storageUrl = "";
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> storageHeaders = new HashMap<String, String>();
		List<String[]> lines = DataSystemAccess.readSettingFile(settingFile);
		// Later lines win: a second endpoint or storage line replaces the first, and a repeated
		// header name keeps its last value. Unknown keys are ignored, and if there is no endpoint
		// line, endPoint stays empty.
		for (String[] line : lines)
		{
			if (line[0].equals("endpoint"))
			{
				endPoint = line[1];
			}
			else if (line[0].equals("storage"))
			{
				storageUrl = line[1];
			}
			else if (line[0].equals("header"))
			{
				headers.put(line[1], line[2]);
			}
			else if (line[0].equals("storageheader"))
			{
				storageHeaders.put(line[1], line[2]);
			}
		}

		File sendFile = new File(pSendFile);
		// Example: a UUID u and a file /tmp/a.zip give "u/a.zip". This key is appended to the
		// storage URL as it is, so a storage URL ending in a slash produces <storage>/u/a.zip.
		String fileKey = pUuid.toString() + "/" + sendFile.getName();

		Map<String, String> json = new HashMap<String, String>();
		json.put("fileKey", fileKey);
		// The hash is computed from the file on disk before anything is sent.
		json.put("hash", ComputeHash.ComputeFileHashMD5(pSendFile));
		json.put("uniqueId", pUniqueId);
		json.put("userId", pUserId);
		json.put("projectNo", pProjectNo);
		json.put("model", pDataSystem.getModel());

		return new InternetAccess(pDataSystem).sendBackupData(endPoint, json, headers,
				storageUrl + fileKey, storageHeaders, sendFile);
	}
}
