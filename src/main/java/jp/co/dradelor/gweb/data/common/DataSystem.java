/*
 * Holds the system settings as plain fields with getters and setters, and extends DataXmlBase for
 * XML output. toXmlString passes only the names in PROPERTY_NAMES to the base class, so of all the
 * fields here just LAST_DATADOWNLOAD and FlashAir_Select_Macine are handed over. SYSTEM_SHAREKEY
 * is the key that LicenceDataAccess gives to ComCrypt when it decrypts the file named by
 * getLicenseFile.
 */
package jp.co.dradelor.gweb.data.common;

import jp.co.dradelor.gweb.common.xml.DataXmlBase;

//**********************************************************************************
//処理全体説明
//	システム設定データ
//
//**********************************************************************************
public class DataSystem extends DataXmlBase
{
	//**********************************************************************
	//定数
	public static final String SYSTEM_SHAREKEY = "CHANGE_ME_SHARED_KEY";	// システム共有キー

	public static final String BACKUP_FILENAME = ".BACK";


	//**********************************************************************
	//固定変数
	private static final long serialVersionUID = 1L;

	public static final String XML_TOP_ELEMENT = "GWEB";		// XML最上位エレメント
	public static final String XML_ELEMENT     = "SETTING";		// XML設定エレメント

	//システム設定のプロパティ名
	public static final String[] PROPERTY_NAMES = {
		"LAST_DATADOWNLOAD",							// 最新のサーバーデータ日時
		"FlashAir_Select_Macine"						// 前回の接続マシン名
	};
	/**
	 * Lines up with PROPERTY_NAMES by index, and both arrays have two entries: the type at index i
	 * goes with the name at index i. Keep both arrays in the same order and length when adding a
	 * property.
	 */
	public static final Object[] PROPERTY_TYPES = {
		String.class,									// String
		String.class,									// String
	};

	//**********************************************************************
	//メンバ変数
	private String mPhoneNumber;
	/**
	 * Fields without an initializer start at Java defaults: strings null, ints 0 and booleans
	 * false. This differs from DataLicence, whose fields start as empty strings.
	 */
	private int mHashType;

	private String mBASEPATH;
	private String mWORKPATH;
	private String mRESDATAFILE;
	private String mPILEDATAFILE;
	/**
	 * The GPS interval and timeout are plain ints, with no unit or range enforced in this class.
	 */
	private int mGPSInterval;
	private int mGPSTimeOut;

	private String mServerUser;
	private String mServerPassword;
	private String mServerURL;
	/**
	 * Without the m prefix, its name equals the first PROPERTY_NAMES entry.
	 */
	private String mLAST_DATADOWNLOAD;

	private String mAssemblyVersion;
	private String mVERSION_Type;

	private String mSendWorkPath;
	private String mModel;

	private boolean mDemoModeFlg;
	private boolean mAutoDataSendFlg;
	/**
	 * The explicit false is the same as the boolean default. Its getter is spelled
	 * getBackupSendFllg, unlike the setter.
	 */
	private boolean mBackupSendFlg = false;


	/**
	 * Without the m prefix, its name equals the second PROPERTY_NAMES entry.
	 */
	private String mFlashAir_Select_Macine;

	/**
	 * This is the path that LicenceDataAccess.getLicence opens. If no file exists there,
	 * getLicence returns null without reading anything.
	 */
	private String mLicenseFile;

	/**
	 * These five defaults share their names with the five DataLicence fields, but nothing in this
	 * class copies values between them.
	 */
	private String mUserId_Default;
	private String mUserName_Default;
	private String mSyozokuCd_Default;
	private String mSyozokuNm_Default;
	private String mClientNm_Default;


	/**
	 * Sends XML_ELEMENT and PROPERTY_NAMES to the base method. Fields absent from that list, such
	 * as the server user, password and URL, are not among the names passed.
	 */
	public String toXmlString()
	{
		return super.toXmlString(XML_ELEMENT,PROPERTY_NAMES);
	}

	//**********************************************************************
	//メンバアクセッサー
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}

	public int getHashType()
	{
		return mHashType;
	}

	public String getBASEPATH()
	{
		return mBASEPATH;
	}

	public String getWORKPATH()
	{
		return mWORKPATH;
	}

	public String getRESDATAFILE()
	{
		return mRESDATAFILE;
	}

	public String getPILEDATAFILE()
	{
		return mPILEDATAFILE;
	}

	public int getGPSInterval()
	{
		return mGPSInterval;
	}

	public int getGPSTimeOut()
	{
		return mGPSTimeOut;
	}

	public String getServerUser()
	{
		return mServerUser;
	}

	public String getServerPassword()
	{
		return mServerPassword;
	}

	public String getServerURL()
	{
		return mServerURL;
	}

	public String getLAST_DATADOWNLOAD()
	{
		return mLAST_DATADOWNLOAD;
	}

	public String getAssemblyVersion()
	{
		return mAssemblyVersion;
	}

	public String getVERSION_Type()
	{
		return mVERSION_Type;
	}

	public String getSendWorkPath()
	{
		return mSendWorkPath;
	}

	public String getModel()
	{
		return mModel;
	}

	public boolean getDemoModeFlg()
	{
		return mDemoModeFlg;
	}

	public boolean getAutoDataSendFlg()
	{
		return mAutoDataSendFlg;
	}

	public String getFlashAir_Select_Macine()
	{
		return mFlashAir_Select_Macine;
	}

	public String getLicenseFile()
	{
		return mLicenseFile;
	}

	public String getUserId_Default()
	{
		return mUserId_Default;
	}

	public String getUserName_Default()
	{
		return mUserName_Default;
	}

	public String getSyozokuCd_Default()
	{
		return mSyozokuCd_Default;
	}

	public String getSyozokuNm_Default()
	{
		return mSyozokuNm_Default;
	}

	public String getClientNm_Default()
	{
		return mClientNm_Default;
	}

	public boolean getBackupSendFllg()
	{
		return mBackupSendFlg;
	}

	/**
	 * Each setter stores its argument as given with no check, so null strings and zero or negative
	 * numbers are kept.
	 */
	public void setPhoneNumber(String pPhoneNumber)
	{
		mPhoneNumber = pPhoneNumber;
	}

	public void setHashType(int pHashType)
	{
		mHashType = pHashType;
	}

	public void setBASEPATH(String pBASEPATH)
	{
		mBASEPATH = pBASEPATH;
	}

	public void setWORKPATH(String pWORKPATH)
	{
		mWORKPATH = pWORKPATH;
	}

	public void setRESDATAFILE(String pRESDATAFILE)
	{
		mRESDATAFILE = pRESDATAFILE;
	}

	public void setPILEDATAFILE(String pPILEDATAFILE)
	{
		mPILEDATAFILE = pPILEDATAFILE;
	}

	public void setGPSInterval(int pGPSInterval)
	{
		mGPSInterval = pGPSInterval;
	}

	public void setGPSTimeOut(int pGPSTimeOut)
	{
		mGPSTimeOut = pGPSTimeOut;
	}

	public void setServerUser(String pServerUser)
	{
		mServerUser = pServerUser;
	}

	public void setServerPassword(String pServerPassword)
	{
		mServerPassword = pServerPassword;
	}

	public void setServerURL(String pServerURL)
	{
		mServerURL = pServerURL;
	}

	public void setLAST_DATADOWNLOAD(String pLAST_DATADOWNLOAD)
	{
		mLAST_DATADOWNLOAD = pLAST_DATADOWNLOAD;
	}

	public void setAssemblyVersion(String pAssemblyVersion)
	{
		mAssemblyVersion = pAssemblyVersion;
	}

	public void setVERSION_Type(String pVERSION_Type)
	{
		mVERSION_Type = pVERSION_Type;
	}

	public void setSendWorkPath(String pSendWorkPath)
	{
		mSendWorkPath = pSendWorkPath;
	}

	public void setModel(String pModel)
	{
		mModel = pModel;
	}

	public void setDemoModeFlg(boolean pDemoModeFlg)
	{
		mDemoModeFlg = pDemoModeFlg;
	}

	public void setAutoDataSendFlg(boolean pAutoDataSendFlg)
	{
		mAutoDataSendFlg = pAutoDataSendFlg;
	}

	public void setFlashAir_Select_Macine(String pFlashAir_Select_Macine)
	{
		mFlashAir_Select_Macine = pFlashAir_Select_Macine;
	}

	public void setLicenseFile(String pLicenseFile)
	{
		mLicenseFile = pLicenseFile;
	}

	public void setUserId_Default(String pUserId_Default)
	{
		mUserId_Default = pUserId_Default;
	}

	public void setUserName_Default(String pUserName_Default)
	{
		mUserName_Default = pUserName_Default;
	}

	public void setSyozokuCd_Default(String pSyozokuCd_Default)
	{
		mSyozokuCd_Default = pSyozokuCd_Default;
	}

	public void setSyozokuNm_Default(String pSyozokuNm_Default)
	{
		mSyozokuNm_Default = pSyozokuNm_Default;
	}

	public void setClientNm_Default(String pClientNm_Default)
	{
		mClientNm_Default = pClientNm_Default;
	}

	/**
	 * Sets the flag that getBackupSendFllg reads back; the flag starts as false.
	 */
	public void setBackupSendFlg(boolean pBackupSendFlg)
	{
		mBackupSendFlg = pBackupSendFlg;
	}
}
