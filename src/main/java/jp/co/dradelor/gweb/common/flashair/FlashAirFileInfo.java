/*
 * Holds one listed log file. The two-argument constructor picks a parser from the kind string.
 * Index kinds read the file number, pile number, method and date from comma fields. Other kinds
 * first take the directory, name, attribute and FAT date from a listing row of six or more fields,
 * then derive the file number from the name by a rule for each kind. The remaining fields are
 * filled later through the public fields or setters.
 */
package jp.co.dradelor.gweb.common.flashair;

import android.support.v4.provider.DocumentFile;

import java.util.Locale;

//**********************************************************************************
//処理全体説明
//	一覧に表示するログファイル１件分の情報
//	・FlashAirのファイル一覧の１行（ディレクトリ,ファイル名,サイズ,属性,日付,時刻）
//	・インデックスファイルの１行（ファイルNo,杭No,工法区分 0:鋼管 それ以外:柱状,施工日 yy/MM/dd）
//	・EMDATのファイル名（記録日時yyyyMMddHHmmss_ファイルNo.emdat）
//	のどれかから作成し、詳細（日時・深度など）は各画面・FlashAirUtilsで設定する
//
//**********************************************************************************
public class FlashAirFileInfo
{
	/**
	 * FAT attribute bit for a directory, tested by isDirectory.
	 */
	private static final int ATTRIBUTE_DIRECTORY = 0x10;

	public String mFileNo;			// ファイルNo
	public String mPileNo;			// 杭No
	public String mDate;			// 日時
	public String mDate1;			// ファイル名の日付（EMDAT）
	public String mDepth;			// 最大深度
	public String mDirNm;			// ディレクトリ名
	public String mKouhouDisp;		// 工法区分（表示）
	public DocumentFile mLogFile;	// USBのログファイル
	public DocumentFile mSAMP02File;	// USBのSAMP02ファイル

	private int mAttribute;

	public FlashAirFileInfo()
	{
	}

	public FlashAirFileInfo(String pLine, String pKbn)
	{
		if (FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NISSYA.equals(pKbn)
				|| FlashAirUtils.FLASHAIR_FILE_INFO_KBN_SHINNIHON.equals(pKbn)
				|| FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NISSYA_NEW.equals(pKbn))
		{
			// インデックスファイルの行
			String[] items = pLine.split(",", -1);
			// split with limit -1 keeps empty trailing fields, and item returns "" for missing
			// ones, so a short row does not throw.
			mFileNo = item(items, 0);
			mPileNo = item(items, 1);
			// Method code 0 is shown as steel pipe; any other value, including an empty field, is
			// shown as column.
			mKouhouDisp = "0".equals(item(items, 2)) ? "鋼管" : "柱状";
			mDate = item(items, 3);
			return;
		}

		String name = pLine;
		String[] items = pLine.split(",", -1);
		// A line with fewer than six fields is treated as a bare file name and used as it is.
		if (items.length >= 6)
		{
			// FlashAirのファイル一覧の行
			mDirNm = item(items, 0);
			name = item(items, 1);
			// parseInt throws NumberFormatException when the attribute, date or time field is not
			// numeric.
			mAttribute = Integer.parseInt(item(items, 3));
			mDate = fatDateTime(Integer.parseInt(item(items, 4)), Integer.parseInt(item(items, 5)));
		}

		if (FlashAirUtils.FLASHAIR_FILE_INFO_KBN_EMDAT.equals(pKbn))
		{
			int separator = name.indexOf("_");
			// A name without an underscore has no date part and becomes the file number whole.
			if (separator < 0)
			{
				mFileNo = name;
				return;
			}
			// For example, name rec_12.EMDAT gives mDate1 rec and file number 12, because the
			// extension is removed ignoring case.
			mDate1 = name.substring(0, separator);
			mFileNo = name.substring(separator + 1).replaceAll("(?i)\\.emdat$", "");
			// Turns a name starting yyyyMMddHHmm into yyyy/MM/dd HH:mm. If the pattern does not
			// match, mDate is mDate1 unchanged.
			mDate = mDate1.replaceAll("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2}).*$", "$1/$2/$3 $4:$5");
		}
		else if (FlashAirUtils.FLASHAIR_FILE_INFO_KBN_YBM.equals(pKbn))
		{
			// Lowercases first, then strips .csv and every zl: for example, ZL0012.CSV gives 0012.
			mFileNo = name.toLowerCase(Locale.JAPANESE).replace(".csv", "").replace("zl", "");
		}
		else if (FlashAirUtils.FLASHAIR_FILE_INFO_KBN_TOUTO_CAPITAL.equals(pKbn))
		{
			// Only an exact .csv or .CSV is removed, and the case of the rest is kept.
			mFileNo = name.replace(".csv", "").replace(".CSV", "");
		}
		else
		{
			mFileNo = name;
		}
	}

	private static String item(String[] pItems, int pIndex)
	{
		// An index out of range gives "", and values are trimmed.
		return pIndex < pItems.length ? pItems[pIndex].trim() : "";
	}

	/*
	 * FAT形式の日付・時刻を "yy/MM/dd HH:mm" へ
	 */
	private static String fatDateTime(int pDate, int pTime)
	{
		// Date bits 9-15 hold years since 1980, 5-8 the month and 0-4 the day. Time bits 11-15
		// hold the hour and 5-10 the minute, and seconds are dropped. For example, time 18464 is
		// 9<<11 | 1<<5 and gives 09:01.
		return String.format(Locale.JAPANESE, "%02d/%02d/%02d %02d:%02d",
				(((pDate >> 9) & 0x7f) + 1980) % 100, (pDate >> 5) & 0x0f, pDate & 0x1f,
				(pTime >> 11) & 0x1f, (pTime >> 5) & 0x3f);
	}

	public boolean isDirectory()
	{
		return (mAttribute & ATTRIBUTE_DIRECTORY) != 0;
	}

	public void setFileNo(String pFileNo)
	{
		mFileNo = pFileNo;
	}

	public void setPileNo(String pPileNo)
	{
		mPileNo = pPileNo;
	}

	public void setDate(String pDate)
	{
		mDate = pDate;
	}

	public void setDepth(String pDepth)
	{
		mDepth = pDepth;
	}

	public void setDirNm(String pDirNm)
	{
		mDirNm = pDirNm;
	}

	public void setKouhouDisp(String pKouhouDisp)
	{
		mKouhouDisp = pKouhouDisp;
	}

	public void setLogFile(DocumentFile pLogFile)
	{
		mLogFile = pLogFile;
	}

	public void setSAMP02File(DocumentFile pSAMP02File)
	{
		mSAMP02File = pSAMP02File;
	}
}
