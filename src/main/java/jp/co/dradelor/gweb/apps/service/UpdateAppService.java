/*
 * Checks for an app update and fetches it on the IntentService worker thread. onHandleIntent loads
 * the system settings and stops when they are missing or the SIM is not ready. It then asks the
 * server whether there is a version newer than the stored one and, on a yes, downloads the
 * program. A notification is posted at each stage, and all of them share one id, so each replaces
 * the previous.
 */
package jp.co.dradelor.gweb.apps.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.crossc.R;
import jp.co.dradelor.gweb.data.access.DataSystemAccess;
import jp.co.dradelor.gweb.data.common.DataSystem;

//**********************************************************************************
//処理全体説明
//	プログラム更新の確認（接続選択画面が起動・停止する）
//	サーバーへバージョンを問い合わせ（dpgvercheck）、更新があればプログラムを
//	ダウンロード（dprogram）して通知する
//
//**********************************************************************************
public class UpdateAppService extends IntentService
{
	private static final String CHANNEL_ID = "update";
	private static final int NOTIFICATION_ID = 1;

	public UpdateAppService()
	{
		super("UpdateAppService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		DataSystem dataSystem = DataSystemAccess.loadSystemSettings(this);
		// 通信できない（SIMが使えない）場合は確認しない
		if (dataSystem == null || DataSystemAccess.getSimState(this) != TelephonyManager.SIM_STATE_READY)
		{
			return;
		}

		// Records that the update notice was shown, so an exception is reported only after that
		// point.
		boolean updateFound = false;
		try
		{
			InternetAccess internetAccess = new InternetAccess(dataSystem, true);
			HashMap<String, String> paraMap = new HashMap<String, String>();
			paraMap.put(InternetAccess.QUERY_STRING_MODE, InternetAccess.ACCESS_MODE_DOWN_PGVERCHECK);
			paraMap.put(InternetAccess.QUERY_STRING_PACKAGE_NAME, getPackageName());
			paraMap.put(InternetAccess.QUERY_STRING_PACKAGE_VERSION, dataSystem.getAssemblyVersion());
			String result = internetAccess.downloadData(null, paraMap);
			// A non-zero result code, no body, or the body "0" all count as no update and end
			// without a notification.
			if (internetAccess.getDownResultCode() != 0 || result == null || result.equals("0"))
			{
				// 更新なし
				return;
			}
			notify(R.string.update_notification_content_title_have_update, R.string.update_notification_content_text_have_update);
			updateFound = true;

			// Reuses the same parameters with only the mode changed, so the package name and
			// version are sent again.
			paraMap.put(InternetAccess.QUERY_STRING_MODE, InternetAccess.ACCESS_MODE_DOWN_PROGRAM);
			String programFile = internetAccess.downloadData("", paraMap);
			// Uses the same success test as the check: result code 0 and a body that is neither
			// null nor "0".
			if (internetAccess.getDownResultCode() == 0 && programFile != null && !programFile.equals("0"))
			{
				notify(R.string.update_notification_content_title_downloaded_app, R.string.update_notification_content_text_downloaded_app);
			}
			else
			{
				notify(R.string.update_notification_content_title_download_failed, R.string.update_notification_content_text_download_failed);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// 確認自体の失敗は通知しない（更新が見つかった後のダウンロード失敗のみ通知）
			if (updateFound)
			{
				notify(R.string.update_notification_content_title_download_failed, R.string.update_notification_content_text_download_failed);
			}
		}
	}

	private void notify(int pTitle, int pText)
	{
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// API 26 and later need a notification channel. Creating the same channel id again on each
		// call keeps a single channel.
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.update_app_title),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		manager.notify(NOTIFICATION_ID, builder
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getString(pTitle))
				.setContentText(getString(pText))
				.build());
	}
}
