/*
 * Holds one licence record as five strings: USERID, SYOZOKU_CD, USERNAME, SYOZOKU_NM and
 * CLIENT_NM, each with a plain getter and setter. LicenceDataAccess fills it by position from the
 * decrypted licence line.
 */
package jp.co.dradelor.gweb.data.common;

import java.io.Serializable;

//**********************************************************************************
//処理全体説明
//	ライセンス情報
//
//**********************************************************************************
public class DataLicence implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mUSERID;
	private String mSYOZOKU_CD;
	private String mUSERNAME;
	private String mSYOZOKU_NM;
	private String mCLIENT_NM;

	/**
	 * Sets every field to an empty string rather than null, so each getter on a fresh object
	 * returns "".
	 */
	public DataLicence()
	{
		mUSERID = "";
		mSYOZOKU_CD = "";
		mUSERNAME = "";
		mSYOZOKU_NM = "";
		mCLIENT_NM = "";
	}

	public DataLicence(String pUSERID,String pSYOZOKU_CD,String pUSERNAME,String pSYOZOKU_NM,String pCLIENT_NM)
	{
		mUSERID = pUSERID;
		mSYOZOKU_CD = pSYOZOKU_CD;
		mUSERNAME = pUSERNAME;
		mSYOZOKU_NM = pSYOZOKU_NM;
		mCLIENT_NM = pCLIENT_NM;
	}

	/**
	 * Takes fields by position and fills any missing trailing ones with "". For example, a
	 * two-element array sets USERID and SYOZOKU_CD and leaves the other three as "". Extra
	 * elements are ignored, and a null array throws.
	 */
	public DataLicence(String[] args)
	{
		mUSERID = args.length > 0 ? args[0] : "";
		mSYOZOKU_CD = args.length > 1 ? args[1] : "";
		mUSERNAME = args.length > 2 ? args[2] : "";
		mSYOZOKU_NM = args.length > 3 ? args[3] : "";
		mCLIENT_NM = args.length > 4 ? args[4] : "";
	}

	/**
	 * Returns only the client name, so converting this object to a string shows CLIENT_NM alone.
	 */
	@Override
	public String toString()
	{
        return mCLIENT_NM;
    }

	public String getUSERID()
	{
		return mUSERID;
	}
	public void setUSERID(String pUSERID)
	{
		mUSERID = pUSERID;
	}

	public String getSYOZOKU_CD()
	{
		return mSYOZOKU_CD;
	}
	public void setSYOZOKU_CD(String pSYOZOKU_CD)
	{
		mSYOZOKU_CD = pSYOZOKU_CD;
	}

	public String getUSERNAME()
	{
		return mUSERNAME;
	}
	public void setUSERNAME(String pUSERNAME)
	{
		mUSERNAME = pUSERNAME;
	}

	public String getSYOZOKU_NM()
	{
		return mSYOZOKU_NM;
	}
	public void setSYOZOKU_NM(String pSYOZOKU_NM)
	{
		mSYOZOKU_NM = pSYOZOKU_NM;
	}

	public String getCLIENT_NM()
	{
		return mCLIENT_NM;
	}
	public void setCLIENT_NM(String pCLIENT_NM)
	{
		mCLIENT_NM = pCLIENT_NM;
	}
}
