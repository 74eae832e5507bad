/*
 * Keeps every fix reported while a screen is open. On request it copies the latest fix taken at or
 * before a given time into fields that the getters read. Both methods are synchronized because
 * fixes arrive from the location callback while reads may come from another thread. The getters
 * return the values of the last successful getLocationInfo call, or empty strings and zero before
 * any such call.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//**********************************************************************************
//処理全体説明
//	画面表示中に取得した位置情報の履歴
//	取込時刻を渡すと、その時刻までに取得した最新の位置を現在値とする
//
//**********************************************************************************
public class GpsLocations
{
	private static final String SATELLITES_EXTRA = "satellites";

	private final List<Location> mLocations = new ArrayList<Location>();

	private String mGPS_LATITUDE = "";
	private String mGPS_LONGITUDE = "";
	private int mGPS_SATELLITECNT = 0;
	private String mLOADDATE = "";

	/*
	 * 位置情報の追加（LocationManagerからの通知）
	 */
	public synchronized void addLocation(Location pLocation)
	{
		// A copy is stored, so later changes to the caller's Location object do not alter the
		// history.
		mLocations.add(new Location(pLocation));
	}

	/*
	 * 指定時刻（ミリ秒）までに取得した最新の位置を現在値に設定
	 * 戻り値　該当する位置がある場合true
	 */
	public synchronized boolean getLocationInfo(long pTime)
	{
		Location found = null;
		for (Location location : mLocations)
		{
			// Fixes newer than pTime are skipped. The comparison is <=, so among fixes with equal
			// times the one added later wins.
			if (location.getTime() <= pTime && (found == null || found.getTime() <= location.getTime()))
			{
				found = location;
			}
		}
		// With no match, the fields keep the values from the previous successful call.
		if (found == null)
		{
			return false;
		}
		mGPS_LATITUDE = String.valueOf(found.getLatitude());
		mGPS_LONGITUDE = String.valueOf(found.getLongitude());
		// The satellite count comes from the satellites extra when it is present, otherwise it is
		// 0.
		mGPS_SATELLITECNT = found.getExtras() == null ? 0 : found.getExtras().getInt(SATELLITES_EXTRA, 0);
		mLOADDATE = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(new Date(found.getTime()));
		return true;
	}

	public synchronized String getGPS_LATITUDE()
	{
		return mGPS_LATITUDE;
	}

	public synchronized String getGPS_LONGITUDE()
	{
		return mGPS_LONGITUDE;
	}

	public synchronized int getGPS_SATELLITECNT()
	{
		return mGPS_SATELLITECNT;
	}

	public synchronized String getLOADDATE()
	{
		return mLOADDATE;
	}
}
