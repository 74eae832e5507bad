/*
 * Lists nearby Wi-Fi networks and connects to the one the user taps. onCreate wires the list, the
 * Wi-Fi toggle and the reload and back buttons, then starts a scan. reload copies the current scan
 * results into the adapter, which draws a signal icon, the SSID and a connected mark for each row.
 * Tapping a row asks for a password, connect adds and enables a network configuration, and a
 * main-looper Handler polls every half second until the network is connected or the tries run out.
 * On success the activity finishes with RESULT_OK, and back finishes with RESULT_CANCELED.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradelor.gweb.common.util.MessageDialog;
import jp.co.dradelor.gweb.crossc.R;

//**********************************************************************************
//処理全体説明
//	Wi-Fi（FlashAir）接続画面
//	検出したネットワークを電波の強さ付きで一覧表示し、選んだネットワークへ
//	パスワードを入力して接続する。接続できたら呼出し元へ RESULT_OK で戻る
//
//**********************************************************************************
public class WifiSelectActivity extends Activity
{
	/**
	 * There are six icons indexed by signal level, so their count also sets how many levels
	 * calculateSignalLevel is asked for.
	 */
	private static final int[] LEVEL_ICONS = {
		R.drawable.wifi_level_0, R.drawable.wifi_level_1, R.drawable.wifi_level_2,
		R.drawable.wifi_level_3, R.drawable.wifi_level_4, R.drawable.wifi_level_5
	};
	/** 接続確認の間隔・回数（30秒で打ち切り） */
	private static final long CONNECT_CHECK_INTERVAL = 500;
	/**
	 * 60 checks at 500 ms each give the 30-second limit; changing either value changes that limit.
	 */
	private static final int CONNECT_CHECK_COUNT = 60;

	private WifiManager mWifiManager;
	private ArrayAdapter<ScanResult> mAdapter;
	/**
	 * The Handler is bound to the main looper so the polling runnable may touch dialogs and views.
	 * onDestroy empties its queue.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifiselect);
		setTitle(R.string.wifi_select_app_name);

		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		mAdapter = new ArrayAdapter<ScanResult>(this, R.layout.wifiselect_dtl, new ArrayList<ScanResult>())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses the recycled row when the list offers one, otherwise inflates a new one.
				View view = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.wifiselect_dtl, parent, false);
				ScanResult result = getItem(position);
				// Maps the raw signal strength to 0..5, so the result always indexes LEVEL_ICONS;
				// a stronger signal gives a higher index.
				int level = WifiManager.calculateSignalLevel(result.level, LEVEL_ICONS.length);
				((ImageView) view.findViewById(R.id.WifiSelectDtlImgLevel)).setImageResource(LEVEL_ICONS[level]);
				((TextView) view.findViewById(R.id.WifiSelectDtlTxtSSID)).setText(result.SSID);
				((TextView) view.findViewById(R.id.WifiSelectDtlTxtWifiStatus))
						.setText(isConnected(result.SSID) ? getString(R.string.wifi_select_status_connect) : "");
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.WifiSelectListViewMain);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showPasswordDialog(mAdapter.getItem(position).SSID);
			}
		});

		ToggleButton wifiOn = (ToggleButton) findViewById(R.id.WifiSelectTbnWifiOn);
		wifiOn.setChecked(mWifiManager.isWifiEnabled());
		wifiOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The list is refreshed right after the request. reload shows an empty list while
				// Wi-Fi reports disabled.
				mWifiManager.setWifiEnabled(isChecked);
				reload();
			}
		});

		findViewById(R.id.WifiSelectBtnReload).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// startScan only requests a scan, so reload shows whatever results WifiManager
				// holds at that moment.
				mWifiManager.startScan();
				reload();
			}
		});
		findViewById(R.id.WifiSelectBtnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mWifiManager.startScan();
		reload();
	}

	@Override
	protected void onDestroy()
	{
		// Drops any pending connection check so it cannot run after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/*
	 * 検出したネットワークの再表示（SSIDのないもの・同じSSIDは除く）
	 */
	private void reload()
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		List<String> ssids = new ArrayList<String>();
		// When Wi-Fi is off no results are read, and the list ends up empty.
		List<ScanResult> scanned = mWifiManager.isWifiEnabled() ? mWifiManager.getScanResults() : null;
		if (scanned != null)
		{
			for (ScanResult result : scanned)
			{
				// Keeps the first result seen for each SSID and skips results with a null or empty
				// SSID, so each network name appears once.
				if (result.SSID != null && result.SSID.length() > 0 && !ssids.contains(result.SSID))
				{
					ssids.add(result.SSID);
					results.add(result);
				}
			}
		}
		// clear followed by addAll replaces the whole list and lets the adapter redraw.
		mAdapter.clear();
		mAdapter.addAll(results);
	}

	private boolean isConnected(String pSsid)
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiInfo info = mWifiManager.getConnectionInfo();
		// WifiInfo reports the SSID wrapped in double quotes, so the plain SSID is quoted before
		// comparing. The network must also be reported as connected.
		return wifi != null && wifi.isConnected() && info != null && ("\"" + pSsid + "\"").equals(info.getSSID());
	}

	/*
	 * パスワード入力
	 */
	private void showPasswordDialog(final String pSsid)
	{
		final View view = LayoutInflater.from(this).inflate(R.layout.wifi_connect_dlg, null);
		new AlertDialog.Builder(this)
				.setTitle(pSsid)
				.setMessage(R.string.wifi_select_dlg_password)
				.setView(view)
				.setPositiveButton(R.string.wifi_select_btn_connect, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The password is read when the button is pressed, from the view inflated
						// for this dialog.
						connect(pSsid, ((EditText) view.findViewById(R.id.edtTextWifiPassword)).getText().toString());
					}
				})
				.setNegativeButton(R.string.wifi_select_btn_cancel, null)
				.show();
	}

	/*
	 * 接続（WPA、パスワードなしは暗号化なし）し、接続できるまで待つ
	 */
	private void connect(final String pSsid, String pPassword)
	{
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and the passphrase wrapped in double quotes.
		config.SSID = "\"" + pSsid + "\"";
		// An empty password selects an open network with no key management; any other password is
		// set as a quoted pre-shared key.
		if (pPassword.length() == 0)
		{
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		else
		{
			config.preSharedKey = "\"" + pPassword + "\"";
		}
		// disconnect drops the current link, enableNetwork with true disables the other networks,
		// and reconnect starts joining the chosen one.
		int networkId = mWifiManager.addNetwork(config);
		mWifiManager.disconnect();
		mWifiManager.enableNetwork(networkId, true);
		mWifiManager.reconnect();

		// The progress dialog is indeterminate and cannot be cancelled. Only the poll below
		// dismisses it.
		mProgressDlg = ProgressDialog.show(this, getString(R.string.wifi_select_connect_progress_title),
				getString(R.string.wifi_select_connect_progress_message), true, false);
		mHandler.postDelayed(new Runnable()
		{
			// Counts failed checks within this runnable only; each connect call creates a fresh
			// counter.
			private int mCount = 0;

			public void run()
			{
				if (isConnected(pSsid))
				{
					mProgressDlg.dismiss();
					MessageDialog.showInformationDialog(WifiSelectActivity.this, pSsid,
							getString(R.string.wifi_select_message_connect_ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									setResult(RESULT_OK);
									finish();
								}
							});
				}
				else if (++mCount < CONNECT_CHECK_COUNT)
				{
					mHandler.postDelayed(this, CONNECT_CHECK_INTERVAL);
				}
				else
				{
					mProgressDlg.dismiss();
					MessageDialog.showAlertDialog(WifiSelectActivity.this, pSsid,
							getString(R.string.wifi_select_message_connect_error), null);
					// Refreshes the list after the attempt gives up.
					reload();
				}
			}
		}, CONNECT_CHECK_INTERVAL);
	}
}
