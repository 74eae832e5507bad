/*
 * Builds the app's system settings object from an encrypted XML settings file on external storage,
 * and writes it back in the same encrypted form. GetDataSystem picks a base folder, normal or demo
 * depending on whether a mode file exists at the storage root. It then decrypts and parses the
 * settings file, overlays fixed defaults, demo overrides and licence data, and creates the Data
 * and Work folders. UpdateSystemData re-derives the same base folder and re-encrypts the object's
 * XML, so both must resolve the path identically. The loadSystemSettings overloads wrap
 * GetDataSystem and add the phone number and package version; a comma-separated file reader and
 * telephony helpers complete the set.
 */
package jp.co.dradelor.gweb.data.access;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.co.dradelor.gweb.common.crypt.ComCrypt;
import jp.co.dradelor.gweb.common.util.ExternalStorage;
import jp.co.dradelor.gweb.common.xml.DataSystemHandler;
import jp.co.dradelor.gweb.data.common.DataLicence;
import jp.co.dradelor.gweb.data.common.DataSystem;

public class DataSystemAccess
{
    /**
     * Names joined onto the base path to form the Data, Work/Send and Work/Data folders and the
     * settings, licence and mode files.
     */
    private static final String DATA_PATH       = "Data";
    private static final String SEND_PATH       = "Send";
    private static final String WORK_PATH       = "Work";
    private static final String SETTING_FILE    = "GWEB.Setting";
    private static final String LICENSE_FILE    = "GWLicenseCrossc.id";
    /**
     * Its mere presence at the storage root turns on demo mode; in GetDataSystem its lines are
     * read as 0 base path, 1 server URL, 2 server user, 3 server password.
     */
    private static final String MODE_FILE       = "GWebModeP";

    /**
     * Used only in demo mode when the mode file's first line is missing or empty.
     */
    private static final String DEFAULT_BASEPATH_DEMO = "GWEB" + File.separator + "CROSS_DEMO";
    private static final String DEFAULT_BASEPATH = "GWEB" + File.separator + "CROSS";

    private static final String DEFAULT_INFODATAFILE = "resdata.xml";
    private static final String DEFAULT_PILEDATAFILE = "pilelist.xml";
    /**
     * Hash type, GPS interval and GPS timeout are written onto every loaded DataSystem, replacing
     * whatever the settings file held.
     */
    private static final int DEFAULT_HASHTYPE = 0;
    private static final int DEFAULT_GPSINTERVAL = 1;
    private static final int DEFAULT_GPSTIMEOUT = 15000;

    /**
     * Chosen by the demo flag; in demo mode, non-empty lines from the mode file are applied
     * afterwards and take precedence.
     */
    private static final String DEFAULT_DEMO_SERVERURL = "http://demo.server.example/android.aspx";
	private static final String DEFAULT_DEMO_SERVERUSER = "SERVER_USER_PLACEHOLDER";
    private static final String DEFAULT_DEMO_SERVERPASSWORD = "SERVER_PASSWORD_PLACEHOLDER";
    private static final String DEFAULT_SERVERURL = "http://server.example/android.aspx";
    private static final String DEFAULT_SERVERUSER = "SERVER_USER_PLACEHOLDER";
    private static final String DEFAULT_SERVERPASSWORD = "SERVER_PASSWORD_PLACEHOLDER";

    /*
     * システム設定情報を取得
     */
    private static DataSystem GetDataSystem()
    {
        StringBuffer basepath = new StringBuffer();
        DataSystem dataSystem = null;
        String orgFile = null;

        // Any failure below is wrapped in a RuntimeException, which the loadSystemSettings
        // overloads catch and turn into a null result.
        try
        {
            String demopath = null;
            String demourl = null;
            String demoserveruser = null;
            String demoserverpassword = null;
            boolean demo_flg = false;
            int i = 0;
            String model = android.os.Build.MODEL;

            // ＳＤカードのルートパスを取得
            String sdcardpath = ExternalStorage.getExternalStorageDirectory(model);
            // デモモードの確認
            File file = new File(sdcardpath + MODE_FILE);
            // Lines past the fourth are counted but ignored because the switch has no case for
            // them; lines the file lacks leave the matching variable null.
            if(file.exists()){
                demo_flg = true;

                FileInputStream fis = new FileInputStream(file);
                try {
                BufferedReader buff = new BufferedReader(new InputStreamReader(fis,"shift-jis"));

                i = 0;
                String strline;
                while ((strline = buff.readLine()) != null) {
                    switch(i){
                        case 0:
                            demopath = strline;
                            break;
                        case 1:
                            demourl = strline;
                            break;
                        case 2:
                            demoserveruser = strline;
                            break;
                        case 3:
                            demoserverpassword = strline;
                            break;
                }
                    i++;

                }
                buff.close();
                } finally {
                fis.close();
                }
            }

            // The storage root is concatenated with no separator, so its value must already end in
            // one. For a root of "/sd/" this gives "/sd/GWEB/CROSS/" normally, or "/sd/TEST/" in
            // demo mode when the mode file's first line is "TEST".
            basepath.setLength(0);
            basepath.append(sdcardpath);
            if(!demo_flg) {
                basepath.append(DEFAULT_BASEPATH + File.separator);
            }else{
                if(demopath != null && !demopath.equals("")) {
                    basepath.append(demopath + File.separator);
                }else{
                    basepath.append(DEFAULT_BASEPATH_DEMO + File.separator);
                }
            }
            // ＳＤカードに対し、GWebフォルダを作成。　フォルダが存在すれば生成されない
            File file_check = new File(basepath.toString());
            // The folder must exist before the .nomedia marker below can be created in it.
            if(!file_check.exists()) file_check.mkdirs();

            // ＳＤカードに対し、GWebのファイル情報をチェックし、呼出し
            String crpFile = basepath.toString() + SETTING_FILE;
            File file1 = new File(crpFile);

            // An empty .nomedia file tells the Android media scanner to skip this folder.
            String strNomediaFile = basepath.toString() + ".nomedia";
            if(!(new File(strNomediaFile).exists())) {
                (new File(strNomediaFile)).createNewFile();
            }

            // The settings file is decrypted to a separate .orgr plaintext file, which the finally
            // block removes, and only the first record the handler collects is used.
            if(file1.exists() == true){
                try {
                    // 復号データの出力先
                    orgFile = basepath.toString() + SETTING_FILE + ".orgr";

                    // ファイルの復号
                    ComCrypt mCrypt = new ComCrypt("GWEB");
                    mCrypt.setShareKey("SHARED_KEY_PLACEHOLDER");
                    mCrypt.DecryptFile(crpFile,orgFile);

                    InputStream ios = new FileInputStream(orgFile);
                    try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    DataSystemHandler handler = new DataSystemHandler();
                    parser.parse(ios, handler);

                    // If parsing yields no records, get(0) throws and the catch below applies.
                    dataSystem = (DataSystem) handler.getMessages().get(0);

                    } finally {
                    if (ios != null) ios.close();
                    }

                }catch(Exception ex){
                    // Deleting the unreadable file makes the existence check near the end succeed,
                    // so a fresh encrypted file is written from the defaults.
                    file1.delete();
                    dataSystem = new DataSystem();
                    dataSystem.setPhoneNumber("");
                    dataSystem.setAssemblyVersion("");

                }
            }
            else {
                // Phone number and version start empty; the loadSystemSettings overloads fill them
                // in after this method returns.
                dataSystem = new DataSystem();
                dataSystem.setPhoneNumber("");
                dataSystem.setAssemblyVersion("");

            }

            // 端末情報の設定
            dataSystem.setModel(model);
            dataSystem.setDemoModeFlg(demo_flg);

            dataSystem.setLicenseFile(basepath.toString() + LICENSE_FILE);


            // 暗号化関連の設定
            dataSystem.setHashType(DEFAULT_HASHTYPE);

            // GPSの取得間隔の設定
            dataSystem.setGPSInterval(DEFAULT_GPSINTERVAL);
            dataSystem.setGPSTimeOut(DEFAULT_GPSTIMEOUT);

            // サーバとの通信設定
            if(!demo_flg) {
                dataSystem.setServerUser(DEFAULT_SERVERUSER);
            }else{
                dataSystem.setServerUser(DEFAULT_DEMO_SERVERUSER);
            }
            if(!demo_flg) {
                dataSystem.setServerPassword(DEFAULT_SERVERPASSWORD);
            }else{
                dataSystem.setServerPassword(DEFAULT_DEMO_SERVERPASSWORD);
            }
            if(!demo_flg) {
                dataSystem.setServerURL(DEFAULT_SERVERURL);
            }else{
                dataSystem.setServerURL(DEFAULT_DEMO_SERVERURL);
            }
            // A null last-download date becomes "", so later code can compare it as a string
            // without a null check.
            if(dataSystem.getLAST_DATADOWNLOAD() == null || dataSystem.getLAST_DATADOWNLOAD().equals("")){
                dataSystem.setLAST_DATADOWNLOAD("");
            }


            // 起動しているモデル毎のバージョンを設定
            dataSystem.setVERSION_Type(model);

            // ベースパス
            dataSystem.setBASEPATH(basepath.toString() + DATA_PATH + File.separator);
            File file_check1 = new File(dataSystem.getBASEPATH());
            if (!file_check1.exists()) file_check1.mkdirs();
            // 送信用ワークパス
            dataSystem.setSendWorkPath(basepath.toString() + WORK_PATH + File.separator + SEND_PATH + File.separator);
            File file_check2 = new File(dataSystem.getSendWorkPath());
            if (!file_check2.exists()) file_check2.mkdirs();
            // 作業用ワークパス
            dataSystem.setWORKPATH(basepath.toString() + WORK_PATH + File.separator + DATA_PATH + File.separator);
            File file_check3 = new File(dataSystem.getWORKPATH());
            if (!file_check3.exists()) file_check3.mkdirs();
            // 初期表示リソースデータファイル名
            dataSystem.setRESDATAFILE(DEFAULT_INFODATAFILE);
            // 初期電柱情報ファイル名
            dataSystem.setPILEDATAFILE(DEFAULT_PILEDATAFILE);

            // Applied after the defaults above, so any non-empty URL, user or password line from
            // the mode file wins.
            if(demo_flg) {
                if(demourl != null && !demourl.equals("")){
                    dataSystem.setServerURL(demourl);
                }
                if(demoserveruser != null && !demoserveruser.equals("")){
                    dataSystem.setServerUser(demoserveruser);
                }
                if(demoserverpassword != null && !demoserverpassword.equals("")){
                    dataSystem.setServerPassword(demoserverpassword);
                }
            }
            // 取得したライセンス情報を取得
            DataLicence dataLicence = LicenceDataAccess.getLicence(dataSystem);
            if(dataLicence != null)
            {
                // 初期ユーザーＩＤの取得
                dataSystem.setUserId_Default(dataLicence.getUSERID());
                // 初期ユーザー名の取得
                dataSystem.setUserName_Default(dataLicence.getUSERNAME());
                // 初期所属部課コードの取得
                dataSystem.setSyozokuCd_Default(dataLicence.getSYOZOKU_CD());
                // 初期所属部課名の取得
                dataSystem.setSyozokuNm_Default(dataLicence.getSYOZOKU_NM());
                // 初期顧客名の取得
                dataSystem.setClientNm_Default(dataLicence.getCLIENT_NM());
             }else{
                // Empty defaults when no licence is available; DownLoadSettings treats an empty
                // default user ID as needing a settings refresh.
                dataSystem.setUserId_Default("");
                dataSystem.setUserName_Default("");
                dataSystem.setSyozokuCd_Default("");
                dataSystem.setSyozokuNm_Default("");
                dataSystem.setClientNm_Default("");
            }

            // ファイルの存在チェック
            if (!file1.exists())
            {
                UpdateSystemData(dataSystem);
            }
        } catch (Exception ex) {
            // loadSystemSettings catches this wrapper and returns null instead of passing it on.
            throw new RuntimeException(ex);

        }finally{
            // 復号したファイルの削除
            if(orgFile != null && !orgFile.equals("")){
                File pileFile = new File(orgFile);
                pileFile.delete();
            }

        }
        return dataSystem;
    }

    /*
     * システム設定情報を保存
     */
    public static boolean UpdateSystemData(DataSystem pDataSystem)
    {
        boolean rtnResult = false;
        String outFile = "";
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        StringBuffer basepath = new StringBuffer();
        String orgFile = null;

        // The base path must be derived exactly as in GetDataSystem, or the file is written
        // somewhere other than where it is read. Only the mode file's first line matters here.
        try
        {
            String demopath = null;
            boolean demo_flg = false;
            int i = 0;
            String model = android.os.Build.MODEL;

            // ＳＤカードのルートパスを取得
            String sdcardpath = ExternalStorage.getExternalStorageDirectory(model);
            // デモモードの確認
            File file = new File(sdcardpath + MODE_FILE);
            if(file.exists()){
                demo_flg = true;

                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader buff = new BufferedReader(new InputStreamReader(fis,"shift-jis"));

                    i = 0;
                    String strline;
                    while ((strline = buff.readLine()) != null) {
                        switch(i){
                            case 0:
                                demopath = strline;
                                break;
                        }
                        i++;
                    }
                    buff.close();
                    fis.close();

            }

            basepath.setLength(0);
            basepath.append(sdcardpath);
            if(!demo_flg) {
                basepath.append(DEFAULT_BASEPATH + File.separator);
            }else{
                if(demopath != null && !demopath.equals("")) {
                    basepath.append(demopath + File.separator);
                }else{
                    basepath.append(DEFAULT_BASEPATH_DEMO + File.separator);
                }
            }


            // The plaintext goes to a .orgw file, separate from the .orgr file used when reading,
            // and is deleted in the finally block.
            orgFile = basepath.toString() + SETTING_FILE + ".orgw";
            outFile = basepath.toString() + SETTING_FILE;

            fos = new FileOutputStream(orgFile,false);
            osw = new OutputStreamWriter(fos, "UTF-8");
            // The <GWEB> root wraps whatever toXmlString produces, and DataSystemHandler parses
            // this layout when the file is loaded.
            osw.write("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
            osw.write("<GWEB>\n");

            osw.write(pDataSystem.toXmlString());

            osw.write("</GWEB>\n");
            osw.flush();
            osw.close();

            // ファイルの暗号化
            ComCrypt mCrypt = new ComCrypt("GWEB");
            mCrypt.setShareKey("SHARED_KEY_PLACEHOLDER");

            // Any existing encrypted file is removed before the new one is encrypted into its
            // place.
            File fileO = new File(outFile);
            if(fileO.exists()) {
                fileO.delete();
            }

            mCrypt.EncryptFile(orgFile,outFile);

            // True only once both the XML write and the encryption have completed.
            rtnResult = true;

        }
        catch (Exception ex) {
            ex.printStackTrace();
            return rtnResult;
        }finally{
            try { if (osw != null) osw.close(); } catch (IOException e) { e.printStackTrace(); }
            try { if (fos != null) fos.close(); } catch (IOException e) { e.printStackTrace(); }
            if(orgFile != null && !orgFile.equals("")){
                File pileFile = new File(orgFile);
                // A failed delete of the plaintext returns the same flag as success, so the result
                // reflects only writing and encryption.
                if(!pileFile.delete()) return rtnResult;
            }
        }
        return rtnResult;
    }

    /*
     * 引数で指定された設定ファイルを読み込み、カンマ区切りの各行をリストで返す
     */
    public static List<String[]> readSettingFile(String argFilePath)
    {
        // Empty lines are skipped, and any read error returns the rows collected so far; a missing
        // file gives an empty list.
        List<String[]> rtnList = new ArrayList<String[]>();
        String[] strArr;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(argFilePath);
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(fis,"shift-jis"));
            String line;
            while ((line = bufferedreader.readLine()) != null)
            {
                if (line.length() != 0)
                {
                    // The limit of -1 keeps trailing empty fields, so "a,,b," yields
                    // ["a","","b",""] rather than dropping the final empty entry.
                    strArr = line.split(",", -1);
                    rtnList.add(strArr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rtnList;
    }

    /*
     * システム共通の設定情報を画面のコンテキストから読み込み
     */
    public static DataSystem loadSystemSettings(Activity pActivity)
    {
        DataSystem dataSystem = null;
        // Any failure, whether in GetDataSystem or in the package lookup, gives null, so callers
        // must check the result. The phone number itself may still be null.
        try {
            dataSystem = GetDataSystem();
            String line1Number = getPhoneNumber(pActivity);

            dataSystem.setPhoneNumber(line1Number);
            String packegeName = pActivity.getPackageName();
            PackageInfo packageInfo = pActivity.getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            dataSystem.setAssemblyVersion(packageInfo.versionName);

        } catch (Exception ex) {
            dataSystem = null;

        }
        return dataSystem;
    }

    /*
     * システム共通の設定情報を画面非表示状態のコンテキストから読み込み
     */
    public static DataSystem loadSystemSettings(IntentService pService)
    {
        DataSystem dataSystem = null;
        // Same flow as the Activity overload, for callers that run as an IntentService.
        try {
            dataSystem = GetDataSystem();
            String line1Number = getPhoneNumber(pService);

            dataSystem.setPhoneNumber(line1Number);
            String packegeName = pService.getPackageName();
            PackageInfo packageInfo = pService.getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            dataSystem.setAssemblyVersion(packageInfo.versionName);

        } catch (Exception ex) {
            dataSystem = null;

        }
        return dataSystem;
    }

    /*
     * TELEPHONYサービスより電話番号を取得
     */
    public static String getPhoneNumber(Activity pActivity)
    {
        TelephonyManager telephonyManager;
        String line1Number = null;

        // Falls back to the device ID when the line number is null or blank after trimming. For
        // example, "  " trims to "" and is replaced by the device ID if there is one, otherwise ""
        // is returned.
        try {
            telephonyManager = (TelephonyManager) pActivity.getSystemService(Context.TELEPHONY_SERVICE);

            line1Number = telephonyManager.getLine1Number();
            if(line1Number != null){
                line1Number = line1Number.trim();
                if(line1Number.equals("") && telephonyManager.getDeviceId() != null){
                    line1Number = telephonyManager.getDeviceId();
                }
            }else if(telephonyManager.getDeviceId() != null){
                line1Number = telephonyManager.getDeviceId();
            }

        } catch (Exception ex) {
        }
        return line1Number;

    }

    /*
     * TELEPHONYサービスより電話番号を取得
     */
    public static String getPhoneNumber(IntentService pService)
    {
        TelephonyManager telephonyManager;
        String line1Number = null;

        // Same lookup as the Activity overload, using the service as the context.
        try {
            telephonyManager = (TelephonyManager) pService.getSystemService(Context.TELEPHONY_SERVICE);

            line1Number = telephonyManager.getLine1Number();
            if(line1Number != null){
                line1Number = line1Number.trim();
                if(line1Number.equals("") && telephonyManager.getDeviceId() != null){
                    line1Number = telephonyManager.getDeviceId();
                }
            }else if(telephonyManager.getDeviceId() != null){
                line1Number = telephonyManager.getDeviceId();
            }

        } catch (Exception ex) {
        }
        return line1Number;

    }

    /*
     * TELEPHONYサービスよりカードの状態を取得
     */
    public static int getSimState(IntentService pService)
    {
        TelephonyManager telephonyManager;
        int iStatus = 0;

        // Returns TelephonyManager's SIM_STATE_* value unchanged; the switch does not alter it.
        try {
            telephonyManager = (TelephonyManager) pService.getSystemService(Context.TELEPHONY_SERVICE);

            iStatus = telephonyManager.getSimState();
            switch(iStatus) {
                case TelephonyManager.SIM_STATE_READY:
                    break;
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    break;
                case TelephonyManager.SIM_STATE_ABSENT:
                    break;
                case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                    break;
                case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                    break;
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                    break;
            }

        } catch (Exception ex) {
            // 0 is the value of TelephonyManager.SIM_STATE_UNKNOWN, so a failure reads as an
            // unknown SIM state.
            iStatus = 0;

        }
        return iStatus;

}
}
