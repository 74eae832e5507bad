/*
 * Plain holder for one pile's construction values plus the position attached at import: latitude,
 * longitude, fix time and satellite count. The getters and setters only copy fields, with no
 * checks or conversion.
 */
package jp.co.dradelor.gweb.common.flashair;

//**********************************************************************************
//処理全体説明
//	杭１本分の施工データ（ログから読み取った値と取込時の位置情報）
//
//**********************************************************************************
public class PileData
{
	/**
	 * Construction values are kept as the text read from the log, so no number format or unit is
	 * applied here.
	 */
	private String mSekoDate;		// 施工日時
	private String mPileNo;		// 杭No
	private String mKouhou;		// 工法区分
	private String mDepth;		// 最大深度
	private String mPressure;		// 最大圧
	private String mRotationCount;		// 積算時回転数
	private String mTotalFlow;		// 積算時吐出量
	private String mTorque;		// 最大トルク

	/**
	 * These three strings have the same types as the string getters of GpsLocations, so those
	 * values can be stored directly.
	 */
	private String mGPS_LATITUDE;		// 緯度
	private String mGPS_LONGITUDE;		// 経度
	private String mGPS_DATE;		// 位置の取得日時
	/**
	 * Kept as an int, unlike the other fields, matching getGPS_SATELLITECNT in GpsLocations.
	 */
	private int mGPS_SATELLITECNT;		// 衛星数

	public String getmSekoDate()
	{
		return mSekoDate;
	}

	public void setmSekoDate(String pSekoDate)
	{
		mSekoDate = pSekoDate;
	}

	public String getmPileNo()
	{
		return mPileNo;
	}

	public void setmPileNo(String pPileNo)
	{
		mPileNo = pPileNo;
	}

	public String getmKouhou()
	{
		return mKouhou;
	}

	public void setmKouhou(String pKouhou)
	{
		mKouhou = pKouhou;
	}

	public String getmDepth()
	{
		return mDepth;
	}

	public void setmDepth(String pDepth)
	{
		mDepth = pDepth;
	}

	public String getmPressure()
	{
		return mPressure;
	}

	public void setmPressure(String pPressure)
	{
		mPressure = pPressure;
	}

	public String getmRotationCount()
	{
		return mRotationCount;
	}

	public void setmRotationCount(String pRotationCount)
	{
		mRotationCount = pRotationCount;
	}

	public String getmTotalFlow()
	{
		return mTotalFlow;
	}

	public void setmTotalFlow(String pTotalFlow)
	{
		mTotalFlow = pTotalFlow;
	}

	public String getmTorque()
	{
		return mTorque;
	}

	public void setmTorque(String pTorque)
	{
		mTorque = pTorque;
	}

	public String getGPS_LATITUDE()
	{
		return mGPS_LATITUDE;
	}

	public void setGPS_LATITUDE(String pGPS_LATITUDE)
	{
		mGPS_LATITUDE = pGPS_LATITUDE;
	}

	public String getGPS_LONGITUDE()
	{
		return mGPS_LONGITUDE;
	}

	public void setGPS_LONGITUDE(String pGPS_LONGITUDE)
	{
		mGPS_LONGITUDE = pGPS_LONGITUDE;
	}

	public String getGPS_DATE()
	{
		return mGPS_DATE;
	}

	public void setGPS_DATE(String pGPS_DATE)
	{
		mGPS_DATE = pGPS_DATE;
	}

	public void setGPS_SATELLITECNT(int pGPS_SATELLITECNT)
	{
		mGPS_SATELLITECNT = pGPS_SATELLITECNT;
	}
}
