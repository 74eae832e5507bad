/*
 * Shows modal AlertDialogs that share one builder, which sets the title, the message and a
 * non-cancelable state. Each public method adds its own buttons, labelled from string resources,
 * and shows the dialog at once. Listeners are passed straight through, and a button with a null
 * listener just closes the dialog. The user can end any of these dialogs only by pressing one of
 * its buttons.
 */
package jp.co.dradelor.gweb.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.dradelor.gweb.crossc.R;

//**********************************************************************************
//処理全体説明
//	共通メッセージダイアログ
//
//**********************************************************************************
public class MessageDialog
{
	/*
	 * 警告・エラー（OKボタンのみ、キャンセル不可）
	 */
	public static void showAlertDialog(Activity pActivity, CharSequence pTitle, CharSequence pMessage,
			DialogInterface.OnClickListener pOkListener)
	{
		builder(pActivity, pTitle, pMessage)
				.setPositiveButton(R.string.common_alert_btn_ok, pOkListener)
				.show();
	}

	/*
	 * お知らせ（OKボタンのみ、キャンセル不可）
	 */
	public static void showInformationDialog(Activity pActivity, CharSequence pTitle, CharSequence pMessage,
			DialogInterface.OnClickListener pOkListener)
	{
		builder(pActivity, pTitle, pMessage)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.common_alert_btn_ok, pOkListener)
				.show();
	}

	/*
	 * 確認（はい：処理実行／いいえ：閉じるだけ）
	 */
	public static void showConfirmYesDialog(Activity pActivity, CharSequence pTitle, CharSequence pMessage,
			DialogInterface.OnClickListener pYesListener)
	{
		// The "no" button has no listener, so pressing it only dismisses the dialog and the caller
		// is never told about the refusal.
		builder(pActivity, pTitle, pMessage)
				.setPositiveButton(R.string.common_alert_btn_yes, pYesListener)
				.setNegativeButton(R.string.common_alert_btn_no, null)
				.show();
	}

	/*
	 * 設定確認（設定／キャンセル／後で）
	 */
	public static void showConfirmAfterDialog(Activity pActivity, CharSequence pTitle, CharSequence pMessage,
			DialogInterface.OnClickListener pSettingListener, DialogInterface.OnClickListener pCancelListener,
			DialogInterface.OnClickListener pAfterListener)
	{
		// The positive, negative and neutral slots each get their own listener, so the caller can
		// tell setting, cancel and later apart.
		builder(pActivity, pTitle, pMessage)
				.setPositiveButton(R.string.common_alert_btn_setting, pSettingListener)
				.setNegativeButton(R.string.common_alert_btn_cancel, pCancelListener)
				.setNeutralButton(R.string.common_alert_btn_after, pAfterListener)
				.show();
	}

	private static AlertDialog.Builder builder(Activity pActivity, CharSequence pTitle, CharSequence pMessage)
	{
		// setCancelable(false) blocks the back key and taps outside the dialog for every dialog
		// built here.
		return new AlertDialog.Builder(pActivity)
				.setTitle(pTitle)
				.setMessage(pMessage)
				.setCancelable(false);
	}
}
