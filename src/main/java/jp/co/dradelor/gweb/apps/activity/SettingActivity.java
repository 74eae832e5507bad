/*
 * Shows the preference screen defined in the setting XML resource under its own title.
 * PreferenceActivity stores each changed value without any further code here.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.dradelor.gweb.crossc.R;

//**********************************************************************************
//処理全体説明
//	環境設定画面（送信モード：バックアップ送信の切替）
//	値はデフォルトのSharedPreferencesへ保存され、接続選択画面が読み込む
//
//**********************************************************************************
public class SettingActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_app_title);
		addPreferencesFromResource(R.xml.setting);
	}
}
