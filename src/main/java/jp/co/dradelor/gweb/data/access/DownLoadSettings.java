/*
 * Refreshes the licence file from the server and decides whether user settings need refreshing.
 * The one-argument UpdateSettings creates an InternetAccess, delegates, and deletes its work
 * folder afterwards. The two-argument form downloads the licence through downloadSettingsData and
 * compares the reloaded licence with the DataSystem defaults. It then stamps the download time and
 * saves through DataSystemAccess.UpdateSystemData. It returns 0 when the licence matches and -1 on
 * failure or when a refresh is needed.
 */
package jp.co.dradelor.gweb.data.access;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.common.util.FileAccess;
import jp.co.dradelor.gweb.data.common.DataLicence;
import jp.co.dradelor.gweb.data.common.DataSystem;

public class DownLoadSettings {
    /**
     * Assigned on entry to each UpdateSettings; downloadSettingsData reads the last-download date
     * from it, so it must be set before any download.
     */
    private DataSystem mDataSystem;

    // 端末ＩＤの照合及びユーザー情報・設定情報の更新
    public int UpdateSettings(DataSystem pDataSystem){
        int iCode = -1;
        InternetAccess internetAccess = null;
        try
        {
            mDataSystem = pDataSystem;

            internetAccess = new InternetAccess(mDataSystem, true);
            iCode = UpdateSettings(internetAccess,pDataSystem);

        }catch(Exception ex){
            ex.printStackTrace();
            iCode = -1;

        }finally{
            // The InternetAccess work folder is deleted even when the update fails.
            if(internetAccess != null) FileAccess.deleteFile(new File(internetAccess.getWorkFolder()));
        }
        return iCode;

    }

    // 端末ＩＤの照合及びユーザー情報・設定情報の更新
    public int UpdateSettings(InternetAccess pInternetAccess, DataSystem pDataSystem){
        int iCode = -1;

        try
        {
            mDataSystem = pDataSystem;

            boolean settingUpdate = false;

            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String nowDate = df.format(new Date());

            // ライセンスファイルの更新
            int resultCode = downloadSettingsData(pInternetAccess, "dlicence",mDataSystem.getLicenseFile(),false);
            // Both 0 (no newer data) and 1 (file replaced) go on to reload the licence.
            if(resultCode < 0)
            {
                iCode = -1;

            }else {
                // ライセンスファイル保存成功
                DataLicence dataLicence = LicenceDataAccess.getLicence(pDataSystem);
                if(dataLicence != null){
                    String userId = dataLicence.getUSERID();
                    String syozokuCd = dataLicence.getSYOZOKU_CD();
                    String syozokuNm = dataLicence.getSYOZOKU_NM();

                    // ユーザ設定のリフレッシュが必要か確認
                    if(pDataSystem.getUserId_Default().equals("")){
                        settingUpdate = true;
                    // ユーザー情報が異なる場合はユーザ設定のリフレッシュが必要
                    }else if(!pDataSystem.getUserId_Default().equals(userId) || !pDataSystem.getSyozokuCd_Default().equals(syozokuCd) || !pDataSystem.getSyozokuNm_Default().equals(syozokuNm)){
                        settingUpdate = true;
                    }

                    // 更新日時の更新
                    mDataSystem.setLAST_DATADOWNLOAD(nowDate);
                    DataSystemAccess.UpdateSystemData(mDataSystem);

                    // リフレッシュが必要な場合は -1 のまま返す
                    if(settingUpdate == false){
                        iCode = 0;
                    }
                }else{
                    iCode = -1;
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            return -1;

        }

        return iCode;
    }

    /*
     * サーバよりファイルダウンロード
     */
    private int downloadSettingsData(InternetAccess pInternetAccess, String pMode, String pSrcFile, boolean pChangeFlg) throws Exception
    {
        int result = -1;

        HashMap<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("mode", pMode);
        // The date is sent only for a normal download when the local file already exists, so the
        // first download has no date condition.
        if(!pChangeFlg) {
            if (new File(pSrcFile).exists()) {
                paraMap.put("date", mDataSystem.getLAST_DATADOWNLOAD());
            }
        }
        String strDownloadFileName = new File(pSrcFile).getName();
        String downloadedFilePath = pInternetAccess.downloadData(strDownloadFileName, paraMap);

        // A negative code gives -1. Code 0 with a path other than null or "0" copies the file over
        // pSrcFile and gives 1. Code 0 otherwise gives 0, and a positive code leaves -1.
        int resultCode = pInternetAccess.getDownResultCode();
        if (resultCode < 0) {
            result = -1; //ダウンロード失敗
        }else if (resultCode == 0) {
            if (downloadedFilePath != null && !downloadedFilePath.equals("0")) {
                FileAccess.FileCopy(downloadedFilePath, pSrcFile);
                result = 1;

            }else{
                // データの更新がない場合
                result = 0;
            }
        }
        return result;
    }
}
