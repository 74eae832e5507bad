/*
 * Base for the app's screens. onCreate runs the subclass's initialize_begin on a new thread, then
 * initialize_end on the UI thread, first dismissing any progress dialog raised meanwhile by
 * changeAlertMessage. After initialize_end, GPS updates start only if the subclass set both
 * mToUseGpsLocating and mBeginLocating and the activity is not destroyed. Each fix goes to the
 * shared static GpsLocations when one exists. The system settings object is static, so all screens
 * share one instance. It is loaded on the first getDataSystem call or replaced by setDataSystem.
 */
package jp.co.dradelor.gweb.apps.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.dradelor.gweb.apps.activity.GpsLocations;
import jp.co.dradelor.gweb.data.access.DataSystemAccess;
import jp.co.dradelor.gweb.data.common.DataCalledCondition;
import jp.co.dradelor.gweb.data.common.DataSystem;

//**********************************************************************************
//処理全体説明
//	全画面の基底クラス
//	・初期化は initialize_begin（別スレッド）→ initialize_end（UIスレッド）の順に実行
//	・システム設定（DataSystem）を画面間で共有
//	・位置情報の取得（LocationManager → GpsLocations）
//
//**********************************************************************************
public abstract class GWebBaseActivity extends Activity
{
	/** 位置情報の履歴（取込中の画面が作成する） */
	protected static GpsLocations mGpsLocations;
	/** 測位中の表示 */
	protected TextView mGpsIndicator;
	/** 初期化完了時に測位を始める */
	protected boolean mBeginLocating;
	/** この画面で位置情報を使う */
	protected boolean mToUseGpsLocating;

	private static DataSystem sDataSystem;

	private DataCalledCondition mCalledCondition;
	private ProgressDialog mAlertDialog;
	private LocationManager mLocationManager;
	private boolean mDestroyed;

	/**
	 * Only location changes are used, and fixes are dropped while no GpsLocations has been
	 * created.
	 */
	private final LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (mGpsLocations != null)
			{
				mGpsLocations.addLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	/** 初期化（別スレッド）：画面部品には触れない処理 */
	protected abstract void initialize_begin();

	/** 初期化（UIスレッド）：画面部品の設定 */
	protected abstract void initialize_end();

	/** 画面へ戻った時の再表示 */
	protected abstract void dispDataRefresh();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A saved state bundle means the activity is being recreated, which is recorded as a
		// backward transition; a fresh start counts as forward.
		mCalledCondition = new DataCalledCondition(savedInstanceState == null
				? DataCalledCondition.TransitionDirection.Forward
				: DataCalledCondition.TransitionDirection.Backward);

		new Thread(new Runnable()
		{
			public void run()
			{
				// Runs off the UI thread, so subclasses must not touch views here, but they may
				// call changeAlertMessage.
				initialize_begin();
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The progress dialog is closed before initialize_end, so it does not stay
						// over the finished screen.
						if (mAlertDialog != null)
						{
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}
						initialize_end();
						// mDestroyed covers an activity destroyed while initialization was still
						// running, so no updates are registered for it.
						if (mToUseGpsLocating && mBeginLocating && !mDestroyed)
						{
							startLocating();
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		dispDataRefresh();
	}

	@Override
	protected void onDestroy()
	{
		// Set first, so a pending initialize_end callback will not start locating.
		mDestroyed = true;
		if (mLocationManager != null)
		{
			// Stops GPS updates so the listener is not called after destroy.
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
		super.onDestroy();
	}

	/*
	 * 初期化中のメッセージ表示（どのスレッドからでも可）
	 */
	protected void changeAlertMessage(final int pResId)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The first call creates the dialog and later calls only change its text. Every
				// access runs on the UI thread.
				if (mAlertDialog == null)
				{
					mAlertDialog = ProgressDialog.show(GWebBaseActivity.this, "", getText(pResId), true, false);
				}
				else
				{
					mAlertDialog.setMessage(getText(pResId));
				}
			}
		});
	}

	public DataCalledCondition getCalledCondition()
	{
		return mCalledCondition;
	}

	/*
	 * システム設定（未読込なら読み込む）
	 */
	public DataSystem getDataSystem()
	{
		// Loaded once and then reused by every screen until setDataSystem replaces it.
		if (sDataSystem == null)
		{
			sDataSystem = DataSystemAccess.loadSystemSettings(this);
		}
		return sDataSystem;
	}

	public void setDataSystem(DataSystem pDataSystem)
	{
		sDataSystem = pDataSystem;
	}

	/*
	 * 測位開始（GPS）
	 */
	private void startLocating()
	{
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					getDataSystem().getGPSInterval() * 1000L, 0, mLocationListener);
			if (mGpsIndicator != null)
			{
				mGpsIndicator.setVisibility(View.VISIBLE);
			}
		}
		catch (SecurityException ex)
		{
			// Without location permission the manager is cleared, so onDestroy skips removeUpdates
			// and the indicator is not shown.
			mLocationManager = null;
		}
	}
}
