package jp.co.dradelor.gweb.common.flashair;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import jp.co.dradelor.gweb.common.util.BinaryFileAccess;
import jp.co.dradelor.gweb.common.util.FileAccess;

public class FlashAirUtils {

    /**
     * 表示式別名
     */
    public static final String FLASHAIR_FILE_INFO_KBN_NISSYA = "0";
    /**
     * Format codes that the list methods below pass unchanged as the second FlashAirFileInfo
     * constructor argument. They are strings, and the set is not a contiguous run of numbers, so
     * always compare them with equals rather than by numeric order.
     */
    public static final String FLASHAIR_FILE_INFO_KBN_YBM = "1";
    public static final String FLASHAIR_FILE_INFO_KBN_EMDAT = "2";
    public static final String FLASHAIR_FILE_INFO_KBN_TOUTO_CAPITAL = "3";
    public static final String FLASHAIR_FILE_INFO_KBN_NIPPOU_TRA = "4";
    public static final String FLASHAIR_FILE_INFO_KBN_SHINNIHON = "5";
    public static final String FLASHAIR_FILE_INFO_KBN_NISSYA_NEW = "10";
    /**
     * PADDLER is declared after NISSYA_NEW even though its code is smaller, so declaration order
     * says nothing about code order.
     */
    public static final String FLASHAIR_FILE_INFO_KBN_PADDLER = "9";
    public static final String FLASHAIR_FILE_INFO_KBN_NIPPOU_TKK = "13";

    /**
     * BASE ends with a slash so that constants and getFileUri can append a relative path directly.
     * getFileURL uses BASE2 instead, which expects the directory argument to begin with a slash.
     */
    public static final String BASE = "http://flashair/";//基本UrlString(末尾スラッシュ必要)
    /**
     * 基本UrlString(末尾スラッシュなし)
     */
    public static final String BASE2 = "http://flashair";
    /**
     * FlashAir他へのアクセスはcommand.cgiに対して行われます
     * command.cgiまでのUrlを指定して、後ろにopや、フォルダ名などを追加して行きます
     */
    public static final String COMMAND = BASE + "command.cgi?";
    /**
     * 設定変更（wifi周り）時に使用するUrl
     */
    public static final String CONFIG = BASE + "config.cgi?";
    /**
     * GET コマンド用
     */
    //ファイル数取得
    public static final String FILE_COUNT = COMMAND + "op=101&DIR=";
    //ファイルリスト取得
    public static final String FILE_LIST = COMMAND + "op=100&DIR=";
    /**
     * SD内更新チェック
     */
    public static final String HAS_UPDATE = COMMAND + "op=102";
    /**
     * Each GET_* string is a complete request. The getter methods near the end of the class send
     * it unchanged through Utils.accessToFlashAir and return either the reply text or a number
     * parsed from it.
     */
    public static final String GET_SSID = COMMAND + "op=104";
    public static final String GET_NETWORK_PASS = COMMAND + "op=105";
    public static final String GET_MAC_ADDRESS = COMMAND + "op=106";
    public static final String GET_BROWSER_LANG = COMMAND + "op=107";
    public static final String GET_FIRMWARE_VER = COMMAND + "op=108";
    public static final String GET_CONTROL_IMAGE_PATH = COMMAND + "op=109";
    public static final String GET_APPMODE = COMMAND + "op=110";
    /**
     * 無線LANモードでの自動電源OFFまでの時間
     */
    public static final String GET_APPAUTOTIME = COMMAND + "op=111";
    public static final String GET_APPINFO = COMMAND + "op=117";
    public static final String GET_CID = COMMAND + "op=120";
    /**
     * getSize splits the reply to this request into free sectors, total sectors and the bytes per
     * sector.
     */
    public static final String GET_SIZE = COMMAND + "op=140";

    /**
     * upLoadFile sends its files to UPLOAD itself, with no UPDIR part. getUpLoadDirURL appends a
     * target directory to UPLOADDIR.
     */
    public static final String UPLOAD = BASE + "upload.cgi?";
    public static final String UPLOADDIR = UPLOAD + "UPDIR=";

    public static final String THUMBNAIL = BASE + "thumbnail.cgi?";
    /**
     * Deleting is also an upload.cgi request. deleteFile and deleteAllFiles append dir/name after
     * DEL=, and they count only a reply of SUCCESS as success.
     */
    public static final String DELFILE = UPLOAD + "DEL=";

    /**
     * ファイルのURLは
     *
     * http://flashair/DCIM/100__TSB/AAA_0001.JPG
     * のようになります。
     */
    public static Uri getFileUri(String dir, String fileName) {
        // No encoding is applied here, so a name with spaces or non-ASCII characters reaches
        // Uri.parse as is. Because BASE already ends with a slash, dir should not begin with one.
        Uri uri = Uri.parse(BASE + dir + "/" + fileName);
        return uri;
    }

    /**
     * Builds BASE2 + dir + "/" + the encoded name, so dir must begin with a slash or be empty. On
     * either checked exception the stack trace is printed and null is returned. Callers such as
     * downLoadFile and the getDetailFile* methods pass that result straight on to
     * Utils.downloadToFlashAir.
     */
    public static URL getFileURL(String dir, String fileName) {
        URL url = null;
        try {
            // URLEncoder applies form encoding: a space becomes '+', '+' becomes %2B, and '/'
            // becomes %2F. A name such as Genba/INDEX.dat passed with an empty dir is therefore
            // sent as Genba%2FINDEX.dat.
            String encodeStr = BASE2 + dir + "/" + URLEncoder.encode(fileName, "UTF-8");
            // Because any literal '+' was already turned into %2B, this replace affects only the
            // encoded spaces. For example, "A B.csv" becomes "A%20B.csv".
            String encodeStr2 = encodeStr.replace("+", "%20");
            url = new URL(encodeStr2);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * サムネイルURLも同様です
     */
    public static String getThumbnailUrl(String dir, String fileName) {
        // Like getFileUri, nothing is encoded, and dir follows the slash that ends THUMBNAIL's
        // base directly.
        String uri = THUMBNAIL + dir + "/" + fileName;
        return uri;
    }

    /**
     * dir is appended without encoding, so the caller must supply the exact UPDIR value.
     */
    public static String getUpLoadDirURL(String dir) {
        String uri = UPLOADDIR + dir;
        return uri;
    }

    /**
     * Requests the op=100 listing for dir. It keeps lines that have at least six comma-separated
     * fields and contain .csv anywhere, ignoring case and testing the whole line, directory part
     * included. Each kept line goes raw to FlashAirFileInfo with the YBM code. The result is null
     * when the reply is empty or any exception occurs, and an empty list when the reply has lines
     * but none match.
     */
    public static List<FlashAirFileInfo> getYBMFileList(String dir, String path) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            // The raw reply text is one listing entry per line. Its contents come from the card,
            // and this method only splits and filters it.
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                // A trailing newline leaves an empty last element. That element and any other
                // blank line are skipped by the isEmpty test below.
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        // Lines with fewer than six fields are dropped instead of being handed to
                        // the constructor. toLowerCase with a fixed locale keeps the .csv test
                        // case-insensitive regardless of the device's default locale.
                        if (wkList.length >= 6
                                && (file.toLowerCase(Locale.JAPANESE).contains(".csv"))) {

                            // The whole listing line is passed on. How its fields map to file
                            // number, date and so on is decided inside FlashAirFileInfo for the
                            // given code.
                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_YBM);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }

    /**
     * Same listing flow, but a line must contain both ba100 and .dat, ignoring case. For each
     * match a blank FlashAirFileInfo is filled by getDetailFilePaddler, which downloads and parses
     * its own fixed file name. The listing line's fields are not handed to it. A failure anywhere,
     * including inside that helper, turns the whole result into null.
     */
    public static List<FlashAirFileInfo> getPADDLERFileList(String dir, String downloadpath) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6
                                && file.toLowerCase(Locale.JAPANESE).contains("ba100")
                                && file.toLowerCase(Locale.JAPANESE).contains(".dat") ) {

                            FlashAirFileInfo fileInfo = new FlashAirFileInfo();
                            // downloadpath is joined directly to the file name inside
                            // getDetailFilePaddler, so it should end with a separator.
                            fileInfo = getDetailFilePaddler(fileInfo,downloadpath);//詳細取得
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }


    /**
     * Returns only the entries that FlashAirFileInfo reports as directories. Every line with six
     * or more fields is first parsed with the NIPPOU_TRA code, and the directory decision is made
     * inside that class. The result is null on an empty reply or any failure.
     */
    public static List<FlashAirFileInfo> getDirList(String dir) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6){
                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NIPPOU_TRA);
                            // Entries that are files are parsed but discarded, so a listing that
                            // holds only files gives an empty list, not null.
                            if (fileInfo.isDirectory()) {
                                fileInfoList.add(fileInfo);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;

    }


    /**
     * Same filter shape as getYBMFileList, but it matches .tkk anywhere in the line, ignoring
     * case, and tags each entry with the NIPPOU_TKK code.
     */
    public static List<FlashAirFileInfo> getNIPPOU_TKKFileList(String dir) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6
                                && (file.toLowerCase(Locale.JAPANESE).contains(".tkk"))) {

                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NIPPOU_TKK);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }


    /**
     * First checks the root listing for the text LOG. If it is absent, the method returns null,
     * which a caller cannot tell apart from a network failure. It then keeps the lines of the dir
     * listing that contain emdat (ignoring case) and an underscore. Unlike the other list methods
     * there is no six-field check, so any line that passes the name test is handed to
     * FlashAirFileInfo.
     */
    public static List<FlashAirFileInfo> getEmdatFileList(String dir) {

        List<FlashAirFileInfo> fileInfoList = null;
        try {

            String fileListDirString = Utils.accessToFlashAir("http://flashair/command.cgi?op=100&DIR=/");
            // This is a plain substring test on the whole root listing, so any entry whose name or
            // path contains LOG satisfies it. A null reply would throw here, and the catch below
            // would also yield null.
            if (!fileListDirString.contains("LOG")) {
                //LOGフォルダが存在しない場合は強制エラー
                return fileInfoList;//null
            }

            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        //EMDAT関連ファイルのみ抽出
                        if (file.toLowerCase(Locale.JAPANESE).contains("emdat")
                                && file.contains("_")) {

                            // Uses the class constant directly, the same value the other list
                            // methods reach through FlashAirUtils.FLASHAIR_FILE_INFO_KBN_*.
                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file,
                                    FLASHAIR_FILE_INFO_KBN_EMDAT);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }

    /**
     * Like getCAPITALFileList, but it also requires the first character after the first comma (the
     * start of the name field) to be an ASCII letter. A line "dirpath,A001.csv,..." is kept and
     * "dirpath,0001.csv,..." is dropped. Both methods tag entries with the TOUTO_CAPITAL code.
     */
    public static List<FlashAirFileInfo> getTOUTOFileList(String dir) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");


                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        // If the first comma is the last character of the line, the one-character
                        // substring throws. The catch then discards the whole list and returns
                        // null, not just this line.
                        if (wkList.length >= 6
                                &&
                                (file.toLowerCase(Locale.JAPANESE).contains(".csv") && file.substring(file.indexOf(",") + 1, file.indexOf(",") + 2).matches("[a-zA-Z]"))
                                ) {

                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_TOUTO_CAPITAL);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }



    /**
     * The filter is the same .csv test as getYBMFileList. Only the code passed to FlashAirFileInfo
     * differs, and it is the same code that getTOUTOFileList uses.
     */
    public static List<FlashAirFileInfo> getCAPITALFileList(String dir) {
        List<FlashAirFileInfo> fileInfoList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileInfoList = new ArrayList<FlashAirFileInfo>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6
                                && (file.toLowerCase(Locale.JAPANESE).contains(".csv"))) {
                            FlashAirFileInfo fileInfo = new FlashAirFileInfo(file, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_TOUTO_CAPITAL);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileInfoList = null;
        }
        return fileInfoList;
    }


    /**
     * Returns one of three kinds of result in a single String. It returns an empty string when the
     * root listing has no LOG entry or a request fails, the raw op=100 listing text of /SAMP02
     * when the root mentions SAMP02, and the literal "LOG" otherwise. Callers must tell a listing
     * from the word LOG by its content. Because the LOG check comes first, a card with SAMP02 but
     * no LOG gives an empty string.
     */
    public static String getSAMP02() {
        String SAMPDir = "";
        try {
            String fileListDirString = Utils.accessToFlashAir("http://flashair/command.cgi?op=100&DIR=/");
            if (!fileListDirString.contains("LOG")) {
                //LOGフォルダが存在しない場合は空文字を返す
                return SAMPDir;
            }

            // Again a substring test on the whole root listing text, not an exact name match.
            if (fileListDirString.contains("SAMP02")) {
                //SAMP02が存在する場合はそのファイル一覧を返す
                String fileListString = Utils.accessToFlashAir("http://flashair/command.cgi?op=100&DIR=/SAMP02");
                // The listing is returned unparsed, newlines included. Splitting and filtering are
                // left to the caller.
                SAMPDir = fileListString;
            } else {
                //SAMP02が存在しない場合はLOGを返す
                SAMPDir = "LOG";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return SAMPDir;
    }

    /**
     * Returns bare file names, not FlashAirFileInfo objects: the text between the first and second
     * commas of each six-field line, kept when it ends with .tra in any case. For the line
     * "dirpath,X001.TRA,..." the method adds "X001.TRA". It returns null on an empty reply or any
     * failure.
     */
    public static List<String> getTRAFileList(String dir) {
        List<String> fileList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileList = new ArrayList<String>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6) {
                            // index_1 is the first comma and index_2 the second, so the substring
                            // is exactly field 1. Having six fields guarantees that both commas
                            // exist.
                            int index_1 = file.indexOf(",");
                            int index_2 = file.indexOf(",", index_1 + 1);
                            String tempStr = file.substring(index_1 + 1, index_2);
                            // The suffix test looks at the name field only, unlike the contains
                            // tests on the whole line that the FlashAirFileInfo list methods use.
                            if (tempStr.toLowerCase(Locale.JAPANESE).endsWith(".tra")) {
                                fileList.add(tempStr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileList = null;
        }
        return fileList;
    }

    /**
     * Same extraction as getTRAFileList, with a .dat suffix instead of .tra. Matching ignores
     * case, so X.DAT is also returned.
     */
    public static List<String> getNIPPOUFileList(String dir) {
        List<String> fileList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileList = new ArrayList<String>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6) {
                            int index_1 = file.indexOf(",");
                            int index_2 = file.indexOf(",", index_1 + 1);
                            String tempStr = file.substring(index_1 + 1, index_2);
                            if (tempStr.toLowerCase(Locale.JAPANESE).endsWith(".dat")) {
                                fileList.add(tempStr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileList = null;
        }
        return fileList;
    }


    /**
     * The name must start with ba100 and end with .dat, ignoring case, so BA100_1.DAT qualifies.
     * getPADDLERFileList instead uses contains on the whole line.
     */
    public static List<String> getPADDLER2FileList(String dir) {
        List<String> fileList = null;
        try {
            String url = FILE_LIST + dir;
            String fileListString = Utils.accessToFlashAir(url);
            if (!TextUtils.isEmpty(fileListString)) {
                fileList = new ArrayList<String>();
                String[] files = fileListString.split("\n");
                for (String file : files) {
                    if (!TextUtils.isEmpty(file)) {
                        String[] wkList = file.split(",");

                        if (wkList.length >= 6) {
                            int index_1 = file.indexOf(",");
                            int index_2 = file.indexOf(",", index_1 + 1);
                            String tempStr = file.substring(index_1 + 1, index_2);
                            if (tempStr.toLowerCase(Locale.JAPANESE).startsWith("ba100") && tempStr.toLowerCase(Locale.JAPANESE).endsWith(".dat")) {
                                fileList.add(tempStr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileList = null;
        }
        return fileList;
    }

    /**
     * Deletes everything under path, depth first. Each six-field listing line gives a parent
     * directory (field 0) and a name (field 1). A field 3 equal to "16" is treated as a directory
     * and emptied by a recursive call before its own delete request is sent. The method returns
     * false at the first failed child or delete, leaving later entries in place, and false on
     * IOException. path itself is not deleted, only what it contains. An empty directory yields
     * true with no requests.
     */
    public static boolean deleteAllFiles(String path){
        try {
            String list = Utils.accessToFlashAir(FILE_LIST + path);
            // The listing lines are not checked for blanks. A blank line splits into a single
            // field and is skipped by the six-field test.
            for(String file: list.split("\n")) {
                String[] infolist = file.split(",");
                if (infolist.length>= 6) {
                    String directory = infolist[0];
                    String fileName = infolist[1];
                    // The attribute is compared as text, so only the exact string "16" counts as a
                    // directory.
                    Boolean isDirectory  =  infolist[3].equals("16");
                    if (isDirectory){
                        // The recursion uses the parent and name reported by the listing. A nested
                        // tree of depth n therefore makes n nested calls, each with its own
                        // listing request.
                        Boolean isDeleteSucsess = deleteAllFiles(directory + "/" + fileName);
                        if(!isDeleteSucsess){
                            return false;
                        }
                    }
                    // The child path is sent unencoded, unlike in deleteFile. getString returns
                    // "ERROR" on a transport failure, and that counts as a failed delete because
                    // only an exact "SUCCESS" passes.
                    Boolean isSuccess = getString(DELFILE+ directory + "/" + fileName).equals("SUCCESS");
                    if (!isSuccess) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Performs a GET on command and returns the body, read line by line as UTF-8. Line breaks are
     * dropped during concatenation, so a reply of the lines "A" and "B" comes back as "AB". A
     * malformed URL or any I/O failure returns the literal "ERROR" instead of throwing. The stream
     * is closed quietly in finally on every path.
     */
    public static String getString(String command) {
        InputStream inputStream = null;
        try {
            URL url = new URL(command);
            URLConnection urlCon = url.openConnection();
            urlCon.connect();
            inputStream = urlCon.getInputStream();
            // The charset is fixed to UTF-8, so a reply in another encoding is decoded as UTF-8
            // regardless of any header.
            BufferedReader bufreader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer strbuf = new StringBuffer();
            String str = "";
            while ((str = bufreader.readLine()) != null) {
                if(strbuf.toString() != "") {
                }
                strbuf.append(str);
            }
            return strbuf.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "ERROR";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        } finally {
            // Runs after the return value has been computed, so the stream is closed whether the
            // read succeeded or failed. A null stream from a failed connect is passed to
            // closeQuietly as is.
            FileAccess.closeQuietly(inputStream);
        }
    }


    /**
     * FlashAirサーバ上のファイルを下載する
     */
    public static boolean downLoadFile(String dir, String file, String outputfile){
        // The result is whatever Utils.downloadToFlashAir reports, or false if it throws
        // IOException. dir follows getFileURL's rule and must begin with a slash or be empty.
        boolean httpDownloadStatus = false;
        try {
            URL fileURL = FlashAirUtils.getFileURL(dir, file);
            // If getFileURL failed and returned null, that null is what the download helper
            // receives.
            httpDownloadStatus = Utils.downloadToFlashAir(fileURL, outputfile);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return httpDownloadStatus;
    }

    /**
     * FlashAirサーバ上のファイルへアップロードする
     * @param fileName
     */
    public static boolean upLoadFile(String fileName, File inputfile){
        boolean httpUploadStatus = false;
        try {
            // fileName is passed separately from the local File, so the stored name can differ
            // from the local one. The request URL is UPLOAD with no UPDIR part.
            URL url = new URL(UPLOAD);
            httpUploadStatus = Utils.uploadToFlashAir(url, fileName, inputfile);
        }catch (IOException e) {
            e.printStackTrace();
        }
        return httpUploadStatus;
    }

    /**
     * FlashAirサーバ上のファイルを削除する
     * @param fileName
     */
    public static boolean deleteFile(String dir, String fileName){
        boolean httpDeleteStatus = false;
        String file = "";
        try {
            // Encoding the name and then turning '+' into %20 mirrors getFileURL, so a name with
            // spaces is addressed the same way for download and delete.
            file = URLEncoder.encode(fileName, "UTF-8");
            String deleteUrl = (DELFILE + dir + "/" + file).replace("+", "%20");
            // trim removes surrounding whitespace such as a trailing newline before the exact
            // SUCCESS comparison. Any other reply, including an error text, gives false.
            httpDeleteStatus = Utils.accessToFlashAir(deleteUrl).trim().equals("SUCCESS");
        }catch (IOException e) {
            e.printStackTrace();
        }
        return httpDeleteStatus;
    }


    /**
     * Sends a GET for the file itself and treats any reply other than exactly "FALSE" as
     * available. Only an IOException from the request gives false. The URL uses BASE, which
     * already ends with a slash, so dir should not begin with one.
     */
    public static boolean accessFile(String dir, String fileName){
        boolean available = false;
        String file="";
        try {
            file = URLEncoder.encode(fileName, "UTF-8");
            String accessUrl = (BASE + dir + "/" + file).replace("+", "%20");
            available = !Utils.accessToFlashAir(accessUrl).equals("FALSE");
        }catch (IOException e) {
            e.printStackTrace();

        }
        return available;
    }

    /**
     * Reads an index file from the card and returns one entry per index line whose data file
     * exists. If the root listing does not mention fileName, the result is null. Three layouts are
     * chosen by name. "Genba" reads Genba/INDEX.dat with the SHINNIHON code and checks
     * /Genba/SDATA. Any other name except "INDEX.dat" reads <name>/index.dat with the NISSYA_NEW
     * code and checks /<name>/sdata. "INDEX.dat" itself reads the root file with code "0" and
     * checks /SDATA. An exception returns the list as built so far, or null if it was never
     * created.
     */
    public static List<FlashAirFileInfo> getIndexFile(String fileName, String path) {
        List<FlashAirFileInfo> fileList = null;
        BufferedReader brReader = null;
        try {
            // This is the same request as FILE_LIST + "/", built from COMMAND directly.
            String fileListDirString = Utils.accessToFlashAir(COMMAND + "op=100&DIR=/");

            FlashAirFileInfo fileInfo;
            // This is a substring test on the raw listing text, so it passes whenever any entry
            // contains fileName.
            if (fileListDirString.contains(fileName)) {
                // sFlag keeps "0" only on the INDEX.dat branch. That is the same value as
                // FLASHAIR_FILE_INFO_KBN_NISSYA.
                String sFlag = "0";
                String line = "";
                if (fileName.equals("Genba")) {
                    sFlag = FlashAirUtils.FLASHAIR_FILE_INFO_KBN_SHINNIHON;
                    // The download result is not checked. If nothing is at path afterwards,
                    // FileReader throws FileNotFoundException, and because fileList is still unset
                    // the method returns null.
                    Utils.downloadToFlashAir(FlashAirUtils.getFileURL("", fileName + "/INDEX.dat"), path);
                    brReader = new BufferedReader(new FileReader(new File(path)));
                    fileList = new ArrayList<FlashAirFileInfo>();
                    while ((line = brReader.readLine()) != null) {
                        fileInfo = new FlashAirFileInfo(line, sFlag);
                        //Index内のファイルが存在するかのチェック
                        String fileString = Utils.accessToFlashAir(COMMAND + "op=100&DIR=/Genba/SDATA");
                        // mFileNo comes from FlashAirFileInfo's parse of the index line. The check
                        // is a substring search for "<no>.csv" in the listing text.
                        if (fileString.contains(fileInfo.mFileNo + ".csv")) {
                            fileList.add(fileInfo);//ファイルが存在する場合のみ、FlashAirFileInfoへ格納
                        }
                    }
                } else if (!fileName.equals("INDEX.dat")) {
                    sFlag = FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NISSYA_NEW;

                    // The local copy goes to path + name + "/index.dat", so path is joined without
                    // a separator and the subdirectory name becomes part of the local path.
                    String dirpath = fileName + "/index.dat";
                    Utils.downloadToFlashAir(FlashAirUtils.getFileURL("", dirpath), path + dirpath);
                    brReader = new BufferedReader(new FileReader(new File(path + dirpath)));
                    fileList = new ArrayList<FlashAirFileInfo>();
                    while ((line = brReader.readLine()) != null) {
                        fileInfo = new FlashAirFileInfo(line, sFlag);
                        //Index内のファイルが存在するかのチェック
                        String fileString = Utils.accessToFlashAir(COMMAND + "op=100&DIR=/" + fileName + "/sdata");
                        if (fileString.contains(fileInfo.mFileNo + ".csv")) {
                            fileList.add(fileInfo);//ファイルが存在する場合のみ、FlashAirFileInfoへ格納
                        }
                    }
                } else {
                    // fileName is "INDEX.dat" here, so the root file is fetched and stored at path
                    // itself.
                    Utils.downloadToFlashAir(FlashAirUtils.getFileURL("", fileName), path);
                    brReader = new BufferedReader(new FileReader(new File(path)));
                    fileList = new ArrayList<FlashAirFileInfo>();
                    while ((line = brReader.readLine()) != null) {
                        fileInfo = new FlashAirFileInfo(line, sFlag);
                        //Index内のファイルが存在するかのチェック
                        String fileString = Utils.accessToFlashAir(COMMAND + "op=100&DIR=/SDATA");
                        if (fileString.contains(fileInfo.mFileNo + ".csv")) {
                            fileList.add(fileInfo);//ファイルが存在する場合のみ、FlashAirFileInfoへ格納
                        }
                    }
                }
                // The reader is closed explicitly on success. closeQuietly in finally covers the
                // exception paths, and closing a BufferedReader a second time has no effect.
                brReader.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileList;
    }

    /**
     * Builds one entry per line of a space-separated master index, where each line names a
     * directory (first token) and a number (second token). For each line, that directory's
     * index.dat is downloaded into a matching local directory and parsed with the NISSYA_NEW code.
     * Then setDirNm and setFileNo overwrite two values with the master index tokens. fileList is
     * created before any I/O, so a failure returns the entries gathered so far, possibly an empty
     * list, never null.
     */
    public static List<FlashAirFileInfo> getGenbaIndexFile(String fileName, String path) {
        List<FlashAirFileInfo> fileList = null;
        FlashAirFileInfo fileInfo = new FlashAirFileInfo();
        BufferedReader brReader = null;
        BufferedReader brIndexReader = null;

        try {
            fileList = new ArrayList<FlashAirFileInfo>();
            // The master index is always written to path + "/GenbaIndex.dat" and read back as
            // Shift-JIS. Each per-directory index.dat below is read with FileReader, which uses
            // the platform default charset.
            Utils.downloadToFlashAir(FlashAirUtils.getFileURL("", fileName), path + "/GenbaIndex.dat");

            // インデックス読み込み
            brReader = new BufferedReader(new InputStreamReader(new FileInputStream(path + "/GenbaIndex.dat"), "Shift-JIS"));
            String line;
            // Each master line is handled in full (check, mkdir, download, parse) before the next
            // line is read.
            while ((line = brReader.readLine()) != null) {
                // 工番情報読み込み
                String[] dirName = line.split(" ");
                // If a line has no space, dirName has one element and dirName[1] further down
                // throws ArrayIndexOutOfBoundsException. The catch then ends the whole loop.
                String datPath = dirName[0] + "/index.dat";
                // Rejects tokens whose resolved path would leave path. For example, "../x" has a
                // canonical form outside path and is skipped before any directory is created or
                // file written. The check uses the same path + token string that the later writes
                // use.
                if (!isUnderDirectory(path, path + datPath)) {
                    continue;
                }
                File filepath = new File(path + dirName[0]);
                if (!filepath.exists()) {
                    // mkdir creates only the last path level, and its result is not checked.
                    filepath.mkdir();
                }
                // The per-directory index is fetched with an empty dir and a slashed name, so
                // getFileURL encodes that slash as %2F in the request.
                Utils.downloadToFlashAir(FlashAirUtils.getFileURL("", datPath), path + datPath);
                brIndexReader = new BufferedReader(new FileReader(new File(path + datPath)));
                String indexLine;
                // Reset for each master line so that an empty index.dat yields a blank
                // FlashAirFileInfo instead of the previous directory's entry.
                fileInfo = new FlashAirFileInfo();
                while ((indexLine = brIndexReader.readLine()) != null) {
                    // Each line replaces the previous parse, so only the last line of index.dat
                    // survives into the list.
                    fileInfo = new FlashAirFileInfo(indexLine, FlashAirUtils.FLASHAIR_FILE_INFO_KBN_NISSYA_NEW);
                }
                fileInfo.setDirNm(dirName[0]);
                fileInfo.setFileNo(dirName[1]);
                fileList.add(fileInfo);
                // Closed inside the loop so each index.dat handle is released before the next is
                // opened. The finally block reaches only the last one.
                brIndexReader.close();
            }
            brReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brIndexReader);
            FileAccess.closeQuietly(brReader);
        }
        return fileList;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The separator is
     * appended to the base before the prefix test so that base /data/a does not accept /data/ab/x.
     * A child equal to the base returns false, because it lacks the trailing separator.
     */
    private static boolean isUnderDirectory(String base, String child) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String childPath = new File(child).getCanonicalPath();
        // If the base already ends with a separator (for example the root "/"), no second
        // separator is added, so the prefix stays a valid start of any child path.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return childPath.startsWith(prefix);
    }

    public static PileData getPileDataNISSYA(String path) throws IOException {
        PileData pileData = new PileData();
        BufferedReader brReader = null;

        try {
            int lineCnt = 0;
            String line;
            // The maxima start as "00000", which parses to 0. A negative sample therefore never
            // replaces them, and a log with no samples reports 0.
            String strDepth = "00000";
            String strPressure = "00000";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            String strTorque = "00000";

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {

                int index_1;
                int index_2;

                if (lineCnt == 0) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Quotes are stripped before trimming, so "\" 0012 \"" becomes "0012". The
                    // pile number keeps its leading zeros here.
                    pileData.setmPileNo(line.substring(index_1 + 1, index_2).replace("\"", "").trim());   //杭Noの設定

                    index_1 = index_2;
                    // index_2 jumps two commas ahead, so the substring spans fields 2 and 3
                    // together. After the quotes are removed, the comma between them becomes a
                    // space and "20" is prefixed, so "yy/mm/dd","hh:mm" becomes 20yy/mm/dd hh:mm.
                    index_2 = line.indexOf(",", line.indexOf(",", index_1 + 1) + 1);
                    pileData.setmSekoDate("20" + line.substring(index_1 + 1, index_2).replace("\"", "").replace(",", " "));//施工日時の設定
                } else {
                    // The search starts at index 1, so a comma at position 0 is not taken as the
                    // first separator. The first comma found at index 1 or later counts as the end
                    // of field 0.
                    index_1 = line.indexOf(",", 1);
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Compared as integers but stored as the trimmed text, so "00350" can be the
                    // kept maximum. The final parse further down turns it into "350".
                    if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strTorque) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strTorque = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strPressure) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strPressure = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Parsing and reformatting strips leading zeros, so "000120" becomes "120".
                    // There is no maximum here, only the latest sample.
                    strRotationCnt = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strTotalFlow = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                }
                lineCnt++;
            }
            pileData.setmRotationCount(strRotationCnt);            //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
            // String.valueOf(Integer.parseInt(...)) normalises the kept maxima, so the initial
            // "00000" is reported as "0".
            pileData.setmPressure(String.valueOf(Integer.parseInt(strPressure)));          //最大圧
            pileData.setmTorque(String.valueOf(Integer.parseInt(strTorque)));             //最大トルク
            pileData.setmDepth(String.valueOf(Integer.parseInt(strDepth)));               //最大深度
            brReader.close();
        } catch (IOException e) {
            // The original exception and its message are discarded, so callers see only a bare
            // IOException.
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }

    /**
     * Same field layout and the same max and last-value rules as getPileDataNISSYA, plus a method
     * label derived from the final total flow.
     */
    public static PileData getPileDataNISSYA_new(String path) throws IOException {
        PileData pileData = new PileData();

        BufferedReader brReader = null;
        try {
            int lineCnt = 0;
            String line;
            String strDepth = "00000";
            String strPressure = "00000";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            String strTorque = "00000";

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {

                int index_1;
                int index_2;

                if (lineCnt == 0) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);
                    pileData.setmPileNo(line.substring(index_1 + 1, index_2).replace("\"", "").trim());   //杭Noの設定

                    index_1 = index_2;
                    // Fields 2 and 3 of the header line are joined exactly as in
                    // getPileDataNISSYA.
                    index_2 = line.indexOf(",", line.indexOf(",", index_1 + 1) + 1);
                    pileData.setmSekoDate("20" + line.substring(index_1 + 1, index_2).replace("\"", "").replace(",", " "));//施工日時の設定
                } else {
                    index_1 = line.indexOf(",", 1);
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strTorque) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strTorque = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strPressure) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strPressure = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strRotationCnt = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strTotalFlow = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                }
                lineCnt++;
            }
            String strKouhou = "";
            // strTotalFlow has already been normalised by Integer.parseInt, so a file value of
            // "0000" also equals "0" and selects "鋼管". With no sample lines, the initial "0" does
            // the same.
            if (strTotalFlow.equals("0")) {
                strKouhou = "鋼管";
            } else {
                strKouhou = "柱状";
            }
            pileData.setmRotationCount(strRotationCnt);            //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
            pileData.setmPressure(String.valueOf(Integer.parseInt(strPressure)));          //最大圧
            pileData.setmTorque(String.valueOf(Integer.parseInt(strTorque)));             //最大トルク
            pileData.setmDepth(String.valueOf(Integer.parseInt(strDepth)));               //最大深度
            pileData.setmKouhou(strKouhou);                                                       //工法区分
            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }

    public static PileData getPileDataYBM(String path) throws IOException {
        PileData pileData = new PileData();

        BufferedReader brReader = null;
        try {
            int lineCnt = 0;
            String line;
            String strDepth = "00000";
            String strPressure = "00000";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            String strTorque = "00000";
            StringBuilder stringBuilder = new StringBuilder();

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {

                int index_1;
                int index_2;

                if (lineCnt != 0) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (lineCnt == 1) {
                        pileData.setmPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())));   //杭Noの設定
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (lineCnt == 1) {
                        // The first date part is "20" + field 4 + "/". A field "yy" gives "20yy/".
                        stringBuilder.append("20").append(line.substring(index_1 + 1, index_2).replace("\"", "").trim()).append("/");
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (lineCnt == 1) {
                        // Field 5 is padded to four digits, then a slash is inserted at index 7,
                        // between its two pairs. With "20yy/" already present, 907 becomes "0907"
                        // and the builder reads "20yy/09/07 ". The insert position relies on field
                        // 4 being exactly two characters.
                        stringBuilder.append(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()))).insert(7, "/").append(" ");
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (lineCnt == 1) {
                        // Field 6 is padded to two digits and followed by a colon, so 8 becomes
                        // "08:".
                        stringBuilder.append(String.format("%02d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()))).append(":");
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (lineCnt == 1) {
                        // Field 7 is padded to four digits and only its first two are kept. 3045
                        // contributes "30", and 512 (padded to "0512") contributes "05".
                        stringBuilder.append(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())).substring(0, 2));
                        pileData.setmSekoDate(stringBuilder.toString());
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Total flow and rotation are overwritten on every line, so they end as the
                    // last line's values.
                    strTotalFlow = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));  // 積算時吐出量の設定

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strRotationCnt = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));  //積算時回転数の設定

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strTorque) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strTorque = line.substring(index_1 + 1, index_2).replace("\"", "").trim();    //最大トルクの設定
                    }

                    index_1 = index_2;
                    // The final value has no closing comma, so the substring runs to the end of
                    // the line. The line must end with this value: a trailing comma leaves an
                    // empty string, which Integer.parseInt rejects.
                    if (Integer.parseInt(strPressure) < Integer.parseInt(line.substring(index_1 + 1).replace("\"", "").trim())) {
                        strPressure = line.substring(index_1 + 1).replace("\"", "").trim();        //最大圧の設定
                    }
                }
                lineCnt++;
            }
            pileData.setmRotationCount(strRotationCnt);            //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
            pileData.setmPressure(String.valueOf(Integer.parseInt(strPressure)));          //最大圧
            pileData.setmTorque(String.valueOf(Integer.parseInt(strTorque)));             //最大トルク
            pileData.setmDepth(String.valueOf(Integer.parseInt(strDepth)));               //最大深度
            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }

    /**
     * Decompresses the gzip file at emdatPath into csvPath, then splits the CSV into one PileData
     * per construction run. Records are typed by their first character: H and F are ignored, P
     * carries status and run metadata, and R carries samples. A P record with status "1" starts a
     * run and stamps its method, pile number and start date-time. Status "100" closes the run,
     * copies the accumulated values into the list and resets them. Only closed runs are returned,
     * and samples after the last "100" are discarded.
     */
    public static ArrayList<PileData> getPileDataYBM_Emdat(String emdatPath, String csvPath) throws IOException {

        String line;
        ArrayList<PileData> pileDataList = new ArrayList<PileData>();
        PileData pileData = new PileData();
        String startDate = "";
        String startTime = "";
        String strPileNo = "";
        String strKouhou = "";
        // Starts false, so R records seen before any start status still feed the first run's
        // values. After each stop it stays true until the next start.
        boolean skipFlg = false;

        String strRotationCnt = "0";
        String strTotalFlow = "0";
        BigDecimal decDepth = new BigDecimal(0);
        BigDecimal decPressure = new BigDecimal(0);
        BigDecimal decTorque = new BigDecimal(0);
        BigDecimal decTemp;

        GZIPInputStream gzipInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedReader brReader = null;
        try {
            byte buf[] = new byte[1024];
            gzipInputStream = new GZIPInputStream(new FileInputStream(emdatPath));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(csvPath));
            int len;
            // Copies the whole decompressed stream in 1 KiB chunks. FileOutputStream replaces any
            // existing file at csvPath.
            while ((len = gzipInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, len);
            }

            // Both streams are closed before the CSV is opened, so the buffered output is flushed
            // to disk before it is read back. The finally block closes them again quietly.
            gzipInputStream.close();
            bufferedOutputStream.close();

            //CSV読み込み
            brReader = new BufferedReader(new FileReader(new File(csvPath)));
            while ((line = brReader.readLine()) != null) {
                int index_1;
                int index_2;
                // 先頭のレコードタイプ判断
                if (line.substring(0, 1).equals("H") || line.substring(0, 1).equals("F")) {
                    // ヘッダーは処理しない
                } else if (line.substring(0, 1).equals("P")) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Field 1 of a P record decides the label. This label comes from the record
                    // itself, not from total flow as in the CSV parsers.
                    if (line.substring(index_1 + 1, index_2).replace("\"", "").trim().equals("0")) {
                        strKouhou = "柱状";
                    } else {
                        strKouhou = "鋼管";
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // The start date (field 2) and start time (field 4) are held until a start
                    // status arrives, and then written together.
                    startDate = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    startTime = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // The pile number is field 7 of the P record, with quotes and spaces removed.
                    strPileNo = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // The status is field 13 and is compared with its quotes still on, so it must
                    // be quoted in the file: "1" matches, but an unquoted 1 does not.
                    if (line.substring(index_1 + 1, index_2).equals("\"1\"")) {
                        //工事開始ステータス
                        int endIndex = startTime.lastIndexOf(":");
                        pileData.setmKouhou(strKouhou);
                        pileData.setmPileNo(strPileNo);
                        // The time is cut at its last colon, so "hh:mm:ss" keeps "hh:mm". A time
                        // with no colon gives lastIndexOf -1, and substring then throws.
                        pileData.setmSekoDate(startDate + " " + startTime.substring(0, endIndex));
                        skipFlg = false;//処理する
                    } else if (line.substring(index_1 + 1, index_2).equals("\"100\"")) {
                        //工事停止ステータス
                        pileData.setmRotationCount(strRotationCnt);            //積算時回転数
                        // At a stop, rotation and total flow hold the last R sample's text, and
                        // depth, pressure and torque hold the run's maxima.
                        pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
                        pileData.setmPressure(decPressure.toString());          //最大圧
                        pileData.setmTorque(decTorque.toString());            //最大トルク
                        pileData.setmDepth(decDepth.toString());              //最大深度
                        pileDataList.add(pileData);
                        strRotationCnt = "0";
                        strTotalFlow = "0";
                        decDepth = new BigDecimal(0);
                        decPressure = new BigDecimal(0);
                        decTorque = new BigDecimal(0);
                        // A fresh PileData is needed because the previous object now belongs to
                        // the list. Reusing it would change the stored run.
                        pileData = new PileData();

                        //次の工事開始まで処理しない
                        skipFlg = true;
                    }
                } else if (line.substring(0, 1).equals("R")) {
                    //処理しない旨のステータスでない場合のみ処理
                    if (!skipFlg) {
                        // The R record's fields are located by comma walking, as in the other CSV
                        // parsers. Each value is parsed as BigDecimal, so decimals are kept.
                        index_1 = line.indexOf(",");
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        // Depth is field 4. compareTo returns -1 when the stored maximum is
                        // smaller than the new sample.
                        decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        if (decDepth.compareTo(decTemp) == -1) {
                            // 最大深度
                            decDepth = decTemp;
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        // Total flow (field 7) and rotation (field 9, below) are last-sample
                        // values. BigDecimal.toString normalises the text, so "012.50" becomes
                        // "12.50".
                        strTotalFlow = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim()).toString();

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        strRotationCnt = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim()).toString();

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        // Torque (field 10) and pressure (field 11, below) keep maxima. A
                        // non-numeric value makes the BigDecimal constructor throw
                        // NumberFormatException, which is not caught here.
                        decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        if (decTorque.compareTo(decTemp) == -1) {
                            // 最大トルク
                            decTorque = decTemp;
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        if (decPressure.compareTo(decTemp) == -1) {
                            // 最大圧
                            decPressure = decTemp;
                        }
                    }
                }
            }
            brReader.close();
            // The list is returned from inside try, after the finally block has quietly closed all
            // three streams.
            return pileDataList;
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(gzipInputStream);
            FileAccess.closeQuietly(bufferedOutputStream);
            FileAccess.closeQuietly(brReader);
        }
    }

    public static PileData getPileDataTOUTO(String path) throws IOException {
        PileData pileData = new PileData();
        String line;
        int lineCnt = 0;

        BufferedReader brReader = null;
        try {
            String strDepth = "0";
            String strPressure = "0";
            String strTorque = "0";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            StringBuilder temprary = new StringBuilder();

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {
                int index_1 = line.indexOf(",");
                // Every line must start with an integer id. A line with no comma makes
                // substring(0, -1) throw.
                int id = Integer.parseInt(line.substring(0, index_1).replace("\"", "").trim());
                if (id == 1) {
                    // lineCnt counts all lines, so this branch depends on the id 1 header being
                    // the very first line and the pile-number line being the fourth.
                    if (lineCnt == 0) {
                        int index_2;
                        int theDay;
                        index_2 = line.indexOf(",", index_1 + 1);
                        temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        temprary.append("/");
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        // Month and day are zero-padded, so month 5 and day 7 become "05" and
                        // "07", giving "year/05/07 ".
                        temprary.append(String.format("%02d", theDay));
                        temprary.append("/");
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        temprary.append(String.format("%02d", theDay));
                        temprary.append(" ");
                    } else if (lineCnt == 3) {
                        int index_2 = index_1;
                        index_2 = line.indexOf(",", index_2 + 1);
                        // The pile number is field 1 of the fourth line, padded to four digits, so
                        // 7 becomes "0007".
                        pileData.setmPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())));
                    }
                } else if (id == 2) {
                    int index_2 = index_1;
                    index_2 = line.indexOf(",", index_2 + 1);
                    int theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    temprary.append(String.format("%02d", theDay)).append(":");
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    temprary.append(String.format("%02d", theDay));
                    // The date string is stored when the id 2 record is read, holding whatever the
                    // id 1 header added. An id 2 line that came first would give just "hh:mm".
                    pileData.setmSekoDate(temprary.toString());
                } else {
                    if (id >= 11) {
                        int index_2 = index_1;
                        index_2 = line.indexOf(",", index_2 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        // Pressure is compared as an integer and kept as text. A decimal value
                        // here would throw NumberFormatException.
                        if (Integer.parseInt(strPressure) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                            strPressure = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                            strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (Integer.parseInt(strTorque) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                            strTorque = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                        }
                    }
                }
                lineCnt++;
            }
            pileData.setmRotationCount(strRotationCnt);            //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
            // Integer maxima are scaled down by powers of ten: pressure 153 becomes "15.3", and
            // torque or depth 1234 becomes "12.34". Zero is written as a literal with the same
            // number of decimals.
            if (strPressure.equals("0")) {
                pileData.setmPressure("0.0");              //最大圧
            } else {
                pileData.setmPressure(new BigDecimal(strPressure).scaleByPowerOfTen(-1).toString());//最大圧
            }
            if (strTorque.equals("0")) {
                pileData.setmTorque("0.00");                  //最大トルク
            } else {
                pileData.setmTorque(new BigDecimal(strTorque).scaleByPowerOfTen(-2).toString());//最大トルク
            }
            if (strDepth.equals("0")) {
                pileData.setmDepth("0.00");                    //最大深度
            } else {
                pileData.setmDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-2).toString());//最大深度
            }
            pileData.setmKouhou("鋼管");    //工法区分
            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }

    /**
     * Reads a binary log made of a fixed header followed by repeated fixed-layout records until
     * end of file. The header gives the pile number (characters 8 to 15 of a 22-byte field), a
     * date from the next 22 bytes with dots turned into slashes, the first five characters of an
     * 18-byte time field, and a method code where 0 means "鋼管". Most other header values are read
     * only to move the stream forward. Each record gives a signed depth, rotation, torque,
     * pressure and a three-byte total flow. Depth, torque and pressure keep maxima; rotation and
     * flow keep the last record's value.
     */
    public static PileData getPileDataTRA(String path) throws IOException {
        PileData pileData = new PileData();
        DataInputStream dataInputStream = null;

        try {
            String buf = "";
            String strDepth = "0";
            String strPressure = "0";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            String strTorque = "0";
            int intRetInt = 0;

            StringBuilder temprary = new StringBuilder();
            dataInputStream = new DataInputStream(new FileInputStream(new File(path)));
            {
                // These return values are discarded. The calls only move the stream past the
                // leading header fields.
                BinaryFileAccess.readChar(dataInputStream, 3);
                BinaryFileAccess.readInt(dataInputStream);        //杭ヘッダー配列
                BinaryFileAccess.readInt(dataInputStream);
                BinaryFileAccess.readInt(dataInputStream);
                BinaryFileAccess.readInt(dataInputStream);

                //ナンバリングNo
                byte[] byteTemp = new byte[22];
                // The 22-byte fields are decoded with the platform default charset, and the return
                // value of read is not checked.
                dataInputStream.read(byteTemp, 0, 22);
                String retStr = new String(byteTemp);
                // substring(8, 16) requires the decoded text to have at least 16 characters. NUL
                // padding inside the slice is removed.
                pileData.setmPileNo(retStr.substring(8, 16).replace("\0", ""));

                byteTemp = new byte[22];                    //施工日
                dataInputStream.read(byteTemp, 0, 22);
                String retDate = new String(byteTemp);

                // The date keeps the file's own order and width. Only dots become slashes and NULs
                // are dropped.
                temprary.append(retDate.replace(".", "/").replace("\0", ""));
                temprary.append(" ");

                byteTemp = new byte[18];                //施工時間
                dataInputStream.read(byteTemp, 0, 18);
                String retTime = new String(byteTemp);
                // An all-NUL time field leaves the date followed by a trailing space. Otherwise
                // the time needs at least five characters, or substring throws.
                if (retTime.replace("\0", "").length() > 0) {
                    temprary.append(retTime.replace("\0", "").substring(0, 5));
                } else {
                    temprary.append("");
                }
                pileData.setmSekoDate(temprary.toString());

                // Any nonzero method code gives "柱状". Only exactly 0 gives "鋼管".
                int method = BinaryFileAccess.readInt(dataInputStream);        //工法区分
                if (method == 0) {
                    pileData.setmKouhou("鋼管"); //工法区分
                } else {
                    pileData.setmKouhou("柱状"); //工法区分
                }

                int bankblockcount = BinaryFileAccess.readInt(dataInputStream);
                int machinetip = BinaryFileAccess.readInt(dataInputStream);
                int filltipdist = BinaryFileAccess.readInt(dataInputStream);
                int penetdistcompletion = BinaryFileAccess.readInt(dataInputStream);
                int reservedpileheaderlength = BinaryFileAccess.readInt(dataInputStream);

                // ヘッダー配列数
                int headerPara = BinaryFileAccess.readInt(dataInputStream);
                // Header values from here to the record loop are read into locals that nothing
                // else uses. The reads still matter, because each one moves the stream toward the
                // record area.
                int cemtCont = BinaryFileAccess.readInt(dataInputStream);
                int kijyun01milli = BinaryFileAccess.readInt(dataInputStream);
                int kijyun02milli = BinaryFileAccess.readInt(dataInputStream);
                int kijyun03milli = BinaryFileAccess.readInt(dataInputStream);
                BinaryFileAccess.readInt(dataInputStream);
                // 50×2個の配列読み込み
                for (int i = 0; i < 50; i++) {
                    // Two 50-entry arrays are read and discarded so the stream stays aligned with
                    // the first record.
                    int cemtDensity = BinaryFileAccess.readInt(dataInputStream);  //セメント密度
                }
                for (int i = 0; i < 50; i++) {
                    int soilResist = BinaryFileAccess.readInt(dataInputStream); //土質抵抗力
                }
                BinaryFileAccess.readChar(dataInputStream, 32);  //未定義
                int circumangle = BinaryFileAccess.readInt(dataInputStream);//回転角度
                int createDate = BinaryFileAccess.readInt(dataInputStream);    //作製日数
                int adjustVariation = BinaryFileAccess.readInt(dataInputStream);//調整値変動比(%)
                int rawMixturP1 = BinaryFileAccess.readInt(dataInputStream);   //生原料混合比１

                // 未定義
                byte[] byteProduct = new byte[22];
                int iRetProduct = dataInputStream.read(byteProduct, 0, 22);
                String strProduct = new String(byteProduct);

                int temsavval = BinaryFileAccess.readShort(dataInputStream);   //割増設定（％）
                int tinsavnumb = BinaryFileAccess.readShort(dataInputStream);
                BinaryFileAccess.readChar(dataInputStream, 38);
                int confircadenceprocedure = BinaryFileAccess.readInt(dataInputStream);

                // The record loop ends normally when the one-byte lead read returns -1. Any
                // exception inside a record also ends the loop, and the values gathered from
                // earlier records are kept.
                Label:
                while (true) {
                    try {
                        int rCh = 0;
                        // 先頭１バイトの読み込み（終端なら終了）
                        byte[] byte6 = new byte[1];
                        // This lead byte is read only to detect end of file, and its content is
                        // not used.
                        rCh = dataInputStream.read(byte6, 0, 1);
                        buf = new String(byte6);
                        if (rCh == -1) {
                            break Label;
                        }
                        //各データの読み込み
                        byte[] byte3 = new byte[3];
                        int rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        //深度（３バイト、符号付き）
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte[] intBytes = new byte[4];//16進Byteから10進数Intまで変換

                        // Depth is a three-byte big-endian signed value, and the top bit of the
                        // high byte picks the sign-extension byte. Bytes FF FF 38 become
                        // little-endian 38 FF FF FF, which is -200, and 00 01 F4 becomes 500.
                        if ((byte3[0] & 0xff) > 127) {
                            intBytes[3] = (byte) 0xff;
                        } else {
                            intBytes[3] = 0;
                        }
                        intBytes[2] = (byte) (byte3[0] & 0xff);
                        intBytes[1] = (byte) (byte3[1] & 0xff);
                        intBytes[0] = (byte) (byte3[2] & 0xff);
                        // The bytes are stored low-first in intBytes and read back little-endian,
                        // which undoes the file's big-endian order.
                        ByteBuffer wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();


                        // A negative depth never beats the initial "0", so the reported maximum is
                        // never below zero.
                        if (Integer.parseInt(strDepth) < intRetInt) {
                            strDepth = String.valueOf(intRetInt);
                        }

                        byte[] byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);
                        //回転数（３バイト）
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        intBytes = new byte[4];
                        // Rotation, torque and pressure are unsigned, because the top byte is
                        // always 0. The largest value is therefore 16777215.
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byte3[0] & 0xff);
                        intBytes[1] = (byte) (byte3[1] & 0xff);
                        intBytes[0] = (byte) (byte3[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        // Rotation is overwritten by each record, so the last record's count is
                        // reported.
                        strRotationCnt = String.valueOf(intRetInt);

                        //トルク（３バイト）
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byte3[0] & 0xff);
                        intBytes[1] = (byte) (byte3[1] & 0xff);
                        intBytes[0] = (byte) (byte3[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        if (Integer.parseInt(strTorque) < intRetInt) {
                            strTorque = String.valueOf(intRetInt);
                        }

                        //圧力（３バイト）
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byte3[0] & 0xff);
                        intBytes[1] = (byte) (byte3[1] & 0xff);
                        intBytes[0] = (byte) (byte3[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        if (Integer.parseInt(strPressure) < intRetInt) {
                            strPressure = String.valueOf(intRetInt);
                        }

                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);
                        //積算時吐出量（下位２バイト）
                        byte byte2a[] = new byte[2];
                        // The low and middle bytes of total flow are read here. The high byte
                        // comes 40 bytes later in the same record, and the three are combined
                        // after it.
                        rTrqReturn = dataInputStream.read(byte2a, 0, 2);

                        // These reads until the comment field only keep the record aligned.
                        // Changing any size shifts every later record.
                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);
                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);

                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);

                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);

                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);

                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);

                        byte2 = new byte[2];
                        rTrqReturn = dataInputStream.read(byte2, 0, 2);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte3 = new byte[3];
                        rTrqReturn = dataInputStream.read(byte3, 0, 3);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);

                        //積算時吐出量（上位１バイト）
                        byte[] byte3a = new byte[1];
                        rTrqReturn = dataInputStream.read(byte3a, 0, 1);

                        // Total flow is high << 16 | byte2a[0] << 8 | byte2a[1]. With high 0x01
                        // and byte2a 0x12 0x34, it is 0x011234 = 70196.
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byte3a[0] & 0xff);
                        intBytes[1] = (byte) (byte2a[0] & 0xff);
                        intBytes[0] = (byte) (byte2a[1] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        strTotalFlow = String.valueOf(intRetInt);

                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);

                        //ユーザーコメント
                        byte6 = new byte[64];
                        // The 64-byte comment and the trailing fields are read and discarded so
                        // the next pass starts at the next record.
                        rTrqReturn = dataInputStream.read(byte6, 0, 64);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        intRetInt = BinaryFileAccess.readInt(dataInputStream);
                        byte6 = new byte[1];
                        rTrqReturn = dataInputStream.read(byte6, 0, 1);
                        byte6 = new byte[18];
                        rTrqReturn = dataInputStream.read(byte6, 0, 18);
                    }
                    catch (EOFException ef) {
                        ef.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                //最大深度，回転数を小数点へ調整
                if (strRotationCnt.equals("0")) {
                    // Rotation is scaled by one decimal place, so 1234 becomes "123.4".
                    pileData.setmRotationCount("0.0");        //積算時回転数
                } else {
                    pileData.setmRotationCount(new BigDecimal(strRotationCnt).scaleByPowerOfTen(-1).toString());
                }
                // Total flow is stored unscaled here, unlike in getPileDataNIPPOU_TKK.
                pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量

                //圧設定
                if (strPressure.equals("0")) {
                    pileData.setmPressure("0.000");             //最大圧
                } else {
                    // Pressure, torque and depth are scaled by three decimal places, so 500
                    // becomes "0.500".
                    pileData.setmPressure(new BigDecimal(strPressure).scaleByPowerOfTen(-3).toString());
                }

                //トルク設定
                if (strTorque.equals("0")) {
                    pileData.setmTorque("0.000");             //最大トルク
                } else {
                    pileData.setmTorque(new BigDecimal(strTorque).scaleByPowerOfTen(-3).toString());
                }

                //深度設定
                if (strDepth.equals("0")) {
                    pileData.setmDepth("0.000");                    //最大深度
                } else {
                    pileData.setmDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-3).toString());
                }

            }
        }
        catch (IOException e) {
            throw new IOException();
        } finally {
            try {
                // The stream is closed directly instead of through FileAccess.closeQuietly. A
                // failure to close is printed and otherwise ignored.
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pileData;
    }


    /**
     * Reads the whole CSV first, with quotes removed and each line split on commas, because the
     * record set decides the version: any E or G record marks the old layout. In the second pass,
     * the first T record sets the pile number (field 3), the date (field 4, dots turned into
     * slashes), the first five characters of the time (field 5) and the method (field 6, where "0"
     * means "鋼管"). Old files take depth, rotation, torque, pressure and flow from E records. New
     * files scan D, P, Q, S and V records. Values are stored as the file's own text, unscaled.
     */
    public static PileData getPileDataNIPPOU(String path) throws IOException {
        PileData pileData = new PileData();
        String line;
        BufferedReader reader = null;
        int tCnt = 0;
        try {
            String strMaxDepth = "0";
            String strMaxTorque = "0";
            String strMaxPress = "0";
            String strMaxFlow = "0";
            String strMaxRev = "0";
            StringBuilder temprary = new StringBuilder();
            ArrayList<String[]> dataList = new ArrayList<String[]>();
            boolean bOldVer = false;

            reader = new BufferedReader(new FileReader(new File(path)));

            // csv読み込み
            while ((line = reader.readLine()) != null) {
                String[] ss = new String[line.replace("\"", "").split(",").length];
                // Quotes are removed before splitting, so a quoted value containing a comma would
                // split into two fields.
                String[] strTemp = line.replace("\"", "").split(",");

                //EかGのレコードがあれば旧バージョン
                if (!bOldVer) {
                    // Once set, the flag is never cleared, so a single E or G anywhere in the file
                    // switches every record to the old rules. That is why the decision is made in
                    // a separate pass before any record is interpreted.
                    if (strTemp[0].equals("E") || strTemp[0].equals("G")) {
                        // 旧バージョン
                        bOldVer = true;
                    }
                }

                dataList.add(strTemp);
            }

            for (String[] item : dataList) {

                // Tレコード処理
                if (item[0].equals("T")) {
                    String strSDate;
                    String strSTime;
                    String strKouhou;
                    tCnt = tCnt + 1;
                    // Later T records only increment tCnt. Only the first one sets the header
                    // values.
                    if (tCnt == 1) {
                        pileData.setmPileNo(item[3]);                            // 杭No

                        // Only dots are replaced, so a date already written with slashes passes
                        // through unchanged.
                        strSDate = item[4].replace(".", "/");
                        temprary.append(strSDate);
                        temprary.append(" ");

                        strSTime = item[5];
                        // The time needs at least five characters, so "hh:mm:ss" becomes "hh:mm".
                        temprary.append(strSTime.substring(0, 5));
                        pileData.setmSekoDate(temprary.toString());        //施工日時

                        if (item[6].equals("0")) {
                            strKouhou = "鋼管";
                        } else {
                            strKouhou = "柱状";
                        }

                        pileData.setmKouhou(strKouhou);    //工法区分
                    }
                }

                // 旧バージョンまでの処理
                if (bOldVer) {

                    // Eレコード処理
                    if (item[0].equals("E")) {
                        // Every E record overwrites all five values, so the last E in the file
                        // wins. There is no maximum in the old layout.
                        strMaxDepth = item[3];
                        strMaxRev = item[5];                    //回転数の最大値・積算時の数値
                        strMaxTorque = item[7];
                        strMaxPress = item[8];
                        strMaxFlow = item[10];
                    }

                    // Gレコード処理
                    if (item[0].equals("G")) {
                        String strGValue = item[1];
                    }

                    // 新VERの処理
                } else {

                    // Dレコード処理
                    if (item[0].equals("D") || item[0].equals("P") || item[0].equals("Q") || item[0].equals("S") || item[0].equals("V")) {
                        //深度の最大値
                        if (new BigDecimal(strMaxDepth).compareTo(new BigDecimal(item[3])) < 0) {
                            // BigDecimal compares numerically, so "10.5" beats "9.75" even though
                            // it sorts lower as text. The kept value is the original text.
                            strMaxDepth = item[3];
                        }

                        //回転数の最大値・積算時の数値
                        strMaxRev = item[5];

                        //トルクの最大値
                        if (new BigDecimal(strMaxTorque).compareTo(new BigDecimal(item[7])) < 0) {
                            // Torque and pressure follow the same BigDecimal maximum rule as
                            // depth. Rotation and flow above are simply taken from the last
                            // matching record.
                            strMaxTorque = item[7];
                        }

                        //圧力の最大値
                        if (new BigDecimal(strMaxPress).compareTo(new BigDecimal(item[8])) < 0) {
                            strMaxPress = item[8];
                        }

                        //積算時吐出量
                        strMaxFlow = item[10];
                    }
                }
            }
            // All five values keep the file's text as is, so no decimal scaling or zero formatting
            // is applied, unlike in the binary parsers.
            pileData.setmDepth(strMaxDepth);
            pileData.setmRotationCount(strMaxRev);
            pileData.setmTorque(strMaxTorque);
            pileData.setmPressure(strMaxPress);
            pileData.setmTotalFlow(strMaxFlow);
        } catch (IOException e) {
            throw new IOException();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return pileData;
    }

    /**
     * Parses a Shift-JIS text report with no delimiters by classifying each line on how many
     * digits it contains. Six digits are a yymmdd date, five digits are a pile number of which the
     * first three are kept, more than six are a fixed-column sample, and a blank line closes the
     * current pile if a date has been seen since the last close. After the loop, one more PileData
     * is always appended from the values still pending, with total flow and rotation set to "0".
     */
    public static ArrayList<PileData> getPileDataPADDLER(String path) throws IOException {
        String line = "";//読み込み行

        PileData pileData = new PileData();
        ArrayList<PileData> pileDataList = new ArrayList<PileData>();

        BufferedReader brReader = null;
        try {

            BigDecimal decDepth = new BigDecimal(0);
            BigDecimal decTotalFlow = new BigDecimal(0);
            BigDecimal decTorque = new BigDecimal(0);
            BigDecimal decPressure = new BigDecimal(0);
            BigDecimal decRotationCount = new BigDecimal(0);
            BigDecimal decTemp;

            String strDate = "";
            String strTime = "";
            String strKuiban = "";
            boolean addFlg = false;
            //数字読み替えフラグ（積算時回転数のみ）
            boolean rotationCountFlg = false;

            brReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "Shift-JIS"));
            // For example, a line whose digits are 01234 sets the pile number to 012, and one
            // whose digits form yymmdd is a date. The digit count ignores letters and punctuation.
            while ((line = brReader.readLine()) != null) {
                //行内の数字のみを取り出し、桁数で行の種類を判断する
                String linenum = line.replaceAll("[^0-9]", "");
                // 次の行が積算時回転数の場合、それ以降のものを読み替え
                if (line.indexOf("ｶｲﾃﾝﾘｮｳ") > -1) {
                    // Half-width katakana marker. Once it has been seen, columns 16 to 21 of later
                    // sample lines are read as rotation, until the next date line clears the flag.
                    rotationCountFlg = true;
                }
                if (linenum.length() == 6) {
                    //日付設定
                    String year = linenum.substring(0, 2);
                    String month = linenum.substring(2, 4);
                    String day = linenum.substring(4, 6);
                    String strTemp = "20" + year + "/" + month + "/" + day;
                    // Dates are compared as "20yy/mm/dd" strings, which sort correctly because
                    // every part is zero-padded, so the latest date seen is kept. strDate is not
                    // reset when a pile is closed.
                    if (strDate.equals("") || strDate.compareTo(strTemp) < 0) {
                        strDate = strTemp;
                    }
                    addFlg = true;
                    rotationCountFlg = false;      //日付が変更したらこのフラッグ変更
                } else if (linenum.length() == 5) {
                    //杭番設定
                    strKuiban = linenum.substring(0, 3);
                } else if (linenum.length() > 6) {
                    // Sample columns are fixed by character position: depth 0 to 3, pressure 5 to
                    // 8, torque 10 to 15, rotation 16 to 21 and time 23 to 30. A sample line
                    // shorter than 31 characters throws StringIndexOutOfBoundsException, which is
                    // not caught here.
                    decTemp = new BigDecimal(line.substring(0, 4).trim());
                    if (decDepth.compareTo(decTemp) == -1) {
                        decDepth = decTemp;
                    }

                    decTemp = new BigDecimal(line.substring(5, 9).trim());
                    if (decPressure.compareTo(decTemp) == -1) {
                        decPressure = decTemp;
                    }

                    decTemp = new BigDecimal(line.substring(10, 16).trim());
                    if (decTorque.compareTo(decTemp) == -1) {
                        decTorque = decTemp;
                    }

                    if (rotationCountFlg) {
                        decTemp = new BigDecimal(line.substring(16, 22).trim());
                        if (decRotationCount.compareTo(decTemp) == -1) {
                            decRotationCount = decTemp;
                        }
                    }

                    // The time column holds h:mm:ss text that may be padded with spaces: " 9:
                    // 5:30" becomes "09:05:30". Like dates, the padded times compare as strings,
                    // and the latest one is kept.
                    String hour = line.substring(23, 31).substring(0, 2).trim();
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    String minits = line.substring(23, 31).substring(3, 5).trim();
                    if (minits.length() == 1) {
                        minits = "0" + minits;
                    }
                    String seconds = line.substring(23, 31).substring(6, 8).trim();
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }

                    String strTemp = hour + ":" + minits + ":" + seconds;
                    if (strTime.equals("") || strTime.compareTo(strTemp) < 0) {
                        strTime = strTemp;
                    }

                } else if (line.trim().equals("")) {

                    // The reset leaves out strDate and strKuiban, so a pile without its own date
                    // or number line inherits the previous one.
                    if (addFlg) {
                        pileData.setmPileNo(strKuiban);
                        pileData.setmSekoDate(strDate + " " + strTime);
                        // decTotalFlow is not updated anywhere in this method, so each closed pile
                        // reports its initial 0.
                        pileData.setmTotalFlow(decTotalFlow.toString());
                        pileData.setmTorque(decTorque.toString());        //最大トルク
                        pileData.setmDepth(decDepth.toString());                //最大深度
                        pileData.setmPressure(decPressure.toString());                //最大圧
                        pileData.setmRotationCount(decRotationCount.toString());//積算時回転数の設定
                        pileData.setmKouhou("鋼管");

                        pileDataList.add(pileData);
                        pileData = new PileData();
                        // 次の杭の最大値は新たに求める
                        decDepth = new BigDecimal(0);
                        decTorque = new BigDecimal(0);
                        decPressure = new BigDecimal(0);
                        decRotationCount = new BigDecimal(0);
                        strTime = "";
                        addFlg = false;
                    }

                }
            }
            // This final entry is added even when a blank line has just closed the last pile. In
            // that case it holds the reset zeros together with the last date and pile number.
            pileData.setmPileNo(strKuiban);
            pileData.setmSekoDate(strDate + " " + strTime);
            pileData.setmTotalFlow("0");
            pileData.setmTorque(decTorque.toString());        //最大トルク
            pileData.setmDepth(decDepth.toString());                //最大深度
            pileData.setmPressure(decPressure.toString());                //最大圧
            pileData.setmRotationCount("0");
            pileData.setmKouhou("鋼管");
            pileDataList.add(pileData);
            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileDataList;
    }

    public static PileData getPileDataCAPITAL(String path) throws IOException {
        PileData pileData = new PileData();
        int lineCnt = 0;

        BufferedReader brReader = null;
        try {
            String line;
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            BigDecimal decDepth = new BigDecimal(0);
            BigDecimal decPressure = new BigDecimal(0);
            BigDecimal decTorque = new BigDecimal(0);
            BigDecimal decTemp;
            StringBuilder temprary = new StringBuilder();

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {

                int index_1;
                int index_2;

                if (lineCnt > 0) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);

                    if (lineCnt == 1) {
                        temprary.append("20").append(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        temprary.append(" ");
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    if (lineCnt == 1) {
                        temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        // Removing the last three characters drops the seconds from "hh:mm:ss", so
                        // the date ends with "hh:mm".
                        pileData.setmSekoDate(temprary.toString().substring(0, temprary.length() - 3));
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    if (lineCnt == 1) {
                        pileData.setmPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())));
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    if (decDepth.compareTo(decTemp) == -1) {
                        decDepth = decTemp;
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    if (decTorque.compareTo(decTemp) == -1) {
                        decTorque = decTemp;
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    if (decPressure.compareTo(decTemp) == -1) {
                        decPressure = decTemp;
                    }

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    // Rotation and total flow here are running maxima, not last values as in the
                    // NISSYA parsers. Only a strictly larger value replaces the kept text.
                    if (Integer.parseInt(strRotationCnt) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strRotationCnt = line.substring(index_1 + 1, index_2).replace("\"", "").trim();    //積算時回転数の設定
                    }

                    index_1 = index_2;
                    // The final value runs to the end of the line, so the line must not end with a
                    // comma.
                    if (Integer.parseInt(strTotalFlow) < Integer.parseInt(line.substring(index_1 + 1).replace("\"", "").trim())) {
                        strTotalFlow = line.substring(index_1 + 1).replace("\"", "").trim();    //積算時吐出量の設定
                    }
                }
                lineCnt++;
            }
            pileData.setmRotationCount(strRotationCnt);                                                    //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                                                        //積算時吐出量
            // Zero maxima are written as "0.0" and "0.00". Non-zero BigDecimals keep the scale of
            // the file's text, so "12.5" stays "12.5".
            if (decPressure.compareTo(BigDecimal.ZERO) == 0) {
                pileData.setmPressure("0.0");                //最大圧
            } else {
                pileData.setmPressure(decPressure.toString());                //最大圧
            }
            if (decTorque.compareTo(BigDecimal.ZERO) == 0) {
                pileData.setmTorque("0.00");                  //最大トルク
            } else {
                pileData.setmTorque(decTorque.toString());                  //最大トルク
            }
            if (decDepth.compareTo(BigDecimal.ZERO) == 0) {
                pileData.setmDepth("0.00");                    //最大深度
            } else {
                pileData.setmDepth(decDepth.toString());                    //最大深度
            }
            //工法区分の設定
            String method;
            // Only a strictly larger value replaces the initial "0", so all-zero flow text such as
            // "00" leaves it as "0" and selects "鋼管".
            if (strTotalFlow.equals("0")) {
                method = "鋼管";
            } else {
                method = "柱状";
            }
            pileData.setmKouhou(method);    //工法区分

            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }


    public static PileData getPileDataSHINNIHON(String path) throws IOException {
        PileData pileData = new PileData();

        BufferedReader brReader = null;
        try {
            int lineCnt = 0;
            String line;
            String strDepth = "00000";
            String strPressure = "00000";
            String strRotationCnt = "0";
            String strTotalFlow = "0";
            String strTorque = "00000";

            brReader = new BufferedReader(new FileReader(new File(path)));
            while ((line = brReader.readLine()) != null) {

                int index_1;
                int index_2;

                if (lineCnt == 0) {
                    index_1 = line.indexOf(",");
                    index_2 = line.indexOf(",", index_1 + 1);
                    pileData.setmPileNo(line.substring(index_1 + 1, index_2).replace("\"", "").trim());   //杭Noの設定

                    index_1 = index_2;
                    index_2 = line.indexOf(",", line.indexOf(",", index_1 + 1) + 1);
                    pileData.setmSekoDate("20" + line.substring(index_1 + 1, index_2).replace("\"", "").replace(",", " "));//施工日時の設定
                } else {
                    index_1 = line.indexOf(",", 1);
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strTorque) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strTorque = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    if (Integer.parseInt(strPressure) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                        strPressure = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                    }
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strRotationCnt = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    index_1 = index_2;
                    index_2 = line.indexOf(",", index_1 + 1);
                    strTotalFlow = String.valueOf(Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()));

                }
                lineCnt++;
            }
            pileData.setmRotationCount(strRotationCnt);            //積算時回転数
            pileData.setmTotalFlow(strTotalFlow);                //積算時吐出量
            pileData.setmPressure(String.valueOf(Integer.parseInt(strPressure)));          //最大圧
            pileData.setmTorque(String.valueOf(Integer.parseInt(strTorque)));             //最大トルク
            pileData.setmDepth(String.valueOf(Integer.parseInt(strDepth)));               //最大深度
            brReader.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return pileData;
    }

    /**
     * Binary log: it skips 3 and then 16 bytes; the header then gives a 22-byte pile number
     * (Shift-JIS, NULs removed), a 22-byte date and an 18-byte time, and then skips 1768 more
     * header bytes. Each record pass then asks for 153 bytes: a lead byte whose -1 read ends the
     * loop, a signed depth, rotation, torque, pressure and a total flow split into low bytes and a
     * later high byte. Depth, torque and pressure keep maxima, and rotation and flow keep the last
     * record's value. Total flow is also scaled and decides the method label.
     */
    public static PileData getPileDataNIPPOU_TKK(String path) throws IOException {
        PileData pileData = new PileData();
        DataInputStream dataInputStream = null;

        try {
            String buf = "";
            String strDepth = "0";
            String strTorque = "0";
            String strPressure = "0";
            String strTotalFlow = "0";
            String strRotationCnt = "0";
            int intRetInt = 0;
            StringBuilder temprary = new StringBuilder();
            dataInputStream = new DataInputStream(new FileInputStream(new File(path)));
            {
                byte[] byteReport = new byte[3];
                dataInputStream.read(byteReport, 0, 3);
                byteReport = new byte[16];
                dataInputStream.read(byteReport, 0, 16);
                //10:日報NO
                byteReport = new byte[22];
                dataInputStream.read(byteReport, 0, 22);
                String retReport = new String(byteReport, "shift_jis");
                // The whole 22-byte field is used with NULs removed, unlike the 8-character slice
                // in getPileDataTRA.
                pileData.setmPileNo(retReport.replace("\0", ""));

                byteReport = new byte[22];
                dataInputStream.read(byteReport, 0, 22);
                String retReport2 = new String(byteReport, "shift_jis");
                temprary.append(retReport2.replace(".", "/").replace("\0", ""));
                temprary.append(" ");

                byteReport = new byte[18];//施工時間
                dataInputStream.read(byteReport, 0, 18);
                String retReport3 = new String(byteReport, "shift_jis");
                if (retReport3.replace("\0", "").length() > 0) {
                    temprary.append(retReport3.replace("\0", "").substring(0, 5));
                } else {
                    temprary.append("");
                }
                pileData.setmSekoDate(temprary.toString());

                byteReport = new byte[1768];
                // Skips the rest of the header in one read, which puts the stream at the first
                // record.
                dataInputStream.read(byteReport, 0, 1768);

                Label:
                while (true) {
                    try {
                        int rCh = 0;
                        byte[] byteAry = new byte[1];//先頭１バイト（終端なら終了）
                        rCh = dataInputStream.read(byteAry, 0, 1);
                        buf = new String(byteAry);
                        if (rCh == -1) {
                            break Label;
                        }

                        //各データの読み込み
                        byteAry = new byte[3];
                        int rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        //深度（３バイト、符号付き）
                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        byte[] intBytes = new byte[4];//16進Byteから10進数Intまで変換

                        // Same sign extension as in getPileDataTRA: a high byte of 0x80 or more
                        // fills the top byte with FF.
                        if ((byteAry[0] & 0xff) > 127) {
                            intBytes[3] = (byte) 0xff;
                        } else {
                            intBytes[3] = 0;
                        }
                        intBytes[2] = (byte) (byteAry[0] & 0xff);
                        intBytes[1] = (byte) (byteAry[1] & 0xff);
                        intBytes[0] = (byte) (byteAry[2] & 0xff);
                        ByteBuffer wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();


                        if (Integer.parseInt(strDepth) < intRetInt) {
                            strDepth = String.valueOf(intRetInt);
                        }

                        byteAry = new byte[2];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                        //回転数（３バイト）
                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byteAry[0] & 0xff);
                        intBytes[1] = (byte) (byteAry[1] & 0xff);
                        intBytes[0] = (byte) (byteAry[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        strRotationCnt = String.valueOf(intRetInt);

                        //トルク（３バイト）
                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byteAry[0] & 0xff);
                        intBytes[1] = (byte) (byteAry[1] & 0xff);
                        intBytes[0] = (byte) (byteAry[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        if (Integer.parseInt(strTorque) < intRetInt) {
                            strTorque = String.valueOf(intRetInt);
                        }

                        //圧力（３バイト）
                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byteAry[0] & 0xff);
                        intBytes[1] = (byte) (byteAry[1] & 0xff);
                        intBytes[0] = (byte) (byteAry[2] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        if (Integer.parseInt(strPressure) < intRetInt) {
                            strPressure = String.valueOf(intRetInt);
                        }

                        byteAry = new byte[2];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                        //積算時吐出量（下位２バイト）
                        byte byte2a[] = new byte[2];
                        // The low two bytes of total flow. The high byte follows 40 bytes later in
                        // the record.
                        rTrqReturn = dataInputStream.read(byte2a, 0, 2);

                        byteAry = new byte[2];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                        byteAry = new byte[2];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 2);

                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);

                        byteAry = new byte[14];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 14);

                        byteAry = new byte[3];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                        byteAry = new byte[2];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 2);

                        byteAry = new byte[10];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 10);

                        byteAry = new byte[1];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 1);

                        //積算時吐出量（上位１バイト）
                        byte[] byte3a = new byte[1];
                        rTrqReturn = dataInputStream.read(byte3a, 0, 1);

                        intBytes = new byte[4];
                        intBytes[3] = 0;
                        intBytes[2] = (byte) (byte3a[0] & 0xff);
                        intBytes[1] = (byte) (byte2a[0] & 0xff);
                        intBytes[0] = (byte) (byte2a[1] & 0xff);
                        wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                        intRetInt = wrapped.getInt();
                        strTotalFlow = String.valueOf(intRetInt);

                        byteAry = new byte[1];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 1);
                        byteAry = new byte[1];
                        rTrqReturn = dataInputStream.read(byteAry, 0, 1);

                        byteAry = new byte[88];
                        // The last 88 bytes of each record are discarded, which brings the running
                        // total for one pass to 153 bytes.
                        rTrqReturn = dataInputStream.read(byteAry, 0, 88);
                    }
                    catch (EOFException ef) {
                        ef.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                //最大深度，回転数を小数点へ調整
                if (strRotationCnt.equals("0")) {
                    pileData.setmRotationCount("0.0");        //積算時回転数
                } else {
                    // Scaling matches getPileDataTRA: rotation to one decimal place, and pressure,
                    // torque and depth to three.
                    pileData.setmRotationCount(new BigDecimal(strRotationCnt).scaleByPowerOfTen(-1).toString());
                }

                //圧設定
                if (strPressure.equals("0")) {
                    pileData.setmPressure("0.000");             //最大圧
                } else {
                    pileData.setmPressure(new BigDecimal(strPressure).scaleByPowerOfTen(-3).toString());
                }

                //トルク設定
                if (strTorque.equals("0")) {
                    pileData.setmTorque("0.000");             //最大トルク
                } else {
                    pileData.setmTorque(new BigDecimal(strTorque).scaleByPowerOfTen(-3).toString());
                }

                //深度設定
                if (strDepth.equals("0")) {
                    pileData.setmDepth("0.000");                    //最大深度
                } else {
                    pileData.setmDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-3).toString());
                }

                //積算時吐出量設定/工法設定
                if (strTotalFlow.equals("0")) {
                    pileData.setmTotalFlow("0.000");                //積算時吐出量
                    pileData.setmKouhou("鋼管");    //工法区分
                } else {
                    // A nonzero flow is divided by 1000, so 70196 becomes "70.196", and the label
                    // becomes "柱状".
                    pileData.setmTotalFlow(new BigDecimal(strTotalFlow).scaleByPowerOfTen(-3).toString());                //積算時吐出量
                    pileData.setmKouhou("柱状");    //工法区分
                }

            }
        }
        catch (IOException e) {
            throw new IOException();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pileData;
    }


    public static FlashAirFileInfo getDetailFileNISSYA(FlashAirFileInfo fileInfo, String path) {
        BufferedReader brReader = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("/SDATA", fileInfo.mFileNo + ".csv"),
                    path + fileInfo.mFileNo + ".csv");
            if (httpDownloadStatus) {
                int index_1;
                String line;
                int lineCnt = 0;
                String strDepth = "00000";

                brReader = new BufferedReader(new FileReader(new File(path + fileInfo.mFileNo + ".csv")));
                while ((line = brReader.readLine()) != null) {
                    // On a line with no comma, indexOf returns -1, so the +1 makes substring(0)
                    // keep the whole line instead of failing.
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1).trim();
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1);

                    if (lineCnt == 0) {
                        // Takes the first 14 characters of what remains, with the comma turned
                        // into a space, so "yy/mm/dd,hh:mm" becomes "yy/mm/dd hh:mm".
                        fileInfo.setDate(line.substring(0, 14).replace(",", " "));
                    } else {
                        // Depth has a fixed width: the first five characters are parsed, so
                        // "00350,..." contributes 350. A shorter remainder throws
                        // StringIndexOutOfBoundsException, which is not caught here.
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0, 5))) {
                            strDepth = line.substring(0, 5);
                        }
                    }
                    lineCnt++;
                }
                // Reformatting drops leading zeros, so "00350" is stored as "350" and a file with
                // no samples gives "0".
                fileInfo.setDepth(String.valueOf(Integer.parseInt(strDepth)));
                brReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    /**
     * Same parse as getDetailFileNISSYA, but it reads from /<dirpath>/SDATA and stores the local
     * copy at path + dirpath + "/" + name.
     */
    public static FlashAirFileInfo getDetailFileNISSYA_NEW(FlashAirFileInfo fileInfo, String path, String dirpath) {
        BufferedReader brReader = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("/" + dirpath + "/SDATA", fileInfo.mFileNo + ".csv"),
                    path + dirpath + "/" + fileInfo.mFileNo + ".csv");
            if (httpDownloadStatus) {
                int index_1;
                String line;
                int lineCnt = 0;
                String strDepth = "00000";

                brReader = new BufferedReader(new FileReader(new File(path + dirpath + "/" + fileInfo.mFileNo + ".csv")));
                while ((line = brReader.readLine()) != null) {
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1).trim();
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1);

                    if (lineCnt == 0) {
                        fileInfo.setDate(line.substring(0, 14).replace(",", " "));
                    } else {
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0, 5))) {
                            strDepth = line.substring(0, 5);
                        }
                    }
                    lineCnt++;
                }
                fileInfo.setDepth(String.valueOf(Integer.parseInt(strDepth)));
                brReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    public static FlashAirFileInfo getDetailFileYBM(FlashAirFileInfo fileInfo, String path) {
        BufferedReader brReader = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("/LOG", "ZL" + fileInfo.mFileNo + ".csv"),
                    path + "ZL" + fileInfo.mFileNo + ".csv");
            if (httpDownloadStatus) {
                int index_1;
                int index_2;
                String line;
                int lineCnt = 0;
                String strDepth = "00000";
                int intTotalFlow = 0;
                StringBuilder temprary = new StringBuilder();

                brReader = new BufferedReader(new FileReader(new File(path + "ZL" + fileInfo.mFileNo + ".csv")));
                while ((line = brReader.readLine()) != null) {

                    if (lineCnt != 0) {
                        index_1 = line.indexOf(",");
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        fileInfo.setPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())));

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim()).append("/");
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            // Without the "20" prefix, the slash goes in at index 5: field 4 "yy"
                            // and field 5 907 give "yy/09/07 ".
                            temprary.append(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()))).insert(5, "/").append(" ");
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            temprary.append(String.format("%02d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim()))).append(":");
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);

                        if (lineCnt == 1) {
                            // As in getPileDataYBM, field 7 is padded to four digits and only its
                            // first two are kept.
                            temprary.append(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())).substring(0, 2));
                            fileInfo.setDate(temprary.toString());
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                            strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        intTotalFlow = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                    }
                    lineCnt++;
                }
                fileInfo.setDepth(String.valueOf(Integer.parseInt(strDepth)));
                // intTotalFlow holds the last line's value, and it starts at 0, so a file with
                // only a header line is labelled "鋼管".
                if (intTotalFlow == 0) {
                    fileInfo.setKouhouDisp("鋼管");
                } else {
                    fileInfo.setKouhouDisp("柱状");
                }
                brReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    /**
     * Downloads <fileNo>.csv from the card root and reads the same record-id layout as
     * getPileDataTOUTO. Only the date, the pile number and the maximum depth (field 4) are kept,
     * and the depth is divided by 100, so 1234 becomes "12.34". The method is always "鋼管".
     */
    public static FlashAirFileInfo getDetailFileTOUTO(FlashAirFileInfo fileInfo, String path) {
        BufferedReader brReader = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("", fileInfo.mFileNo + ".csv"),
                    path + fileInfo.mFileNo + ".csv");
            if (httpDownloadStatus) {
                int index_1;
                int index_2;
                String line;
                int lineCnt = 0;
                String strDepth = "0";
                StringBuilder temprary = new StringBuilder();

                brReader = new BufferedReader(new FileReader(new File(path + fileInfo.mFileNo + ".csv")));
                while ((line = brReader.readLine()) != null) {


                    index_1 = line.indexOf(",");
                    int id = Integer.parseInt(line.substring(0, index_1).replace("\"", "").trim());
                    if (id == 1) {
                        if (lineCnt == 0) {
                            int theDay;
                            index_2 = line.indexOf(",", index_1 + 1);
                            // The year is cut to its last characters after the first two, so a
                            // four-digit year becomes two digits. A field shorter than two
                            // characters throws.
                            temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim().substring(2));
                            temprary.append("/");
                            index_1 = index_2;
                            index_2 = line.indexOf(",", index_1 + 1);
                            theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                            temprary.append(String.format("%02d", theDay));
                            temprary.append("/");
                            index_1 = index_2;
                            index_2 = line.indexOf(",", index_1 + 1);
                            theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                            temprary.append(String.format("%02d", theDay));
                            temprary.append(" ");
                        } else if (lineCnt == 3) {
                            int index = index_1;
                            index = line.indexOf(",", index + 1);
                            // The pile number is field 1 of the fourth line, padded to four
                            // digits, as in getPileDataTOUTO.
                            fileInfo.setPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index).replace("\"", "").trim())));
                        }
                    } else if (id == 2) {
                        int theDay;
                        index_2 = line.indexOf(",", index_1 + 1);
                        theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        temprary.append(String.format("%02d", theDay)).append(":");
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        theDay = Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        temprary.append(String.format("%02d", theDay));
                        fileInfo.setDate(temprary.toString());
                    } else if (id >= 11) {
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        // Fields 2 and 3 are passed over on the way to field 4. Nothing after
                        // depth is used.
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())) {
                            strDepth = line.substring(index_1 + 1, index_2).replace("\"", "").trim();
                        }

                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);


                    }
                    lineCnt++;
                }
                if (strDepth.equals("0")) {
                    fileInfo.setDepth("0.00");                    //最大深度
                } else {
                    fileInfo.setDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-2).toString());                    //最大深度
                }
                fileInfo.setKouhouDisp("鋼管");    //工法区分
                brReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    /**
     * Downloads /SECORECO/<dirNm>/<fileNo>.tra to path + dirNm + "/" + name and walks the same
     * header and record layout as getPileDataTRA. It decodes only the pile number, the date
     * without its first two characters, the method and the signed depth of each record. The reads
     * after depth mirror getPileDataTRA byte for byte, so each pass stays aligned. Depth ends as
     * the maximum divided by 1000, so 500 becomes "0.500".
     */
    public static FlashAirFileInfo getDetailFileTRA(FlashAirFileInfo fileInfo, String path) {
        DataInputStream dataInputStream = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("/SECORECO/" + fileInfo.mDirNm, fileInfo.mFileNo + ".tra"),
                    path + fileInfo.mDirNm + "/" + fileInfo.mFileNo + ".tra");
            if (httpDownloadStatus) {
                String buf = "";
                String strDepth = "0";
                int intRetInt = 0;

                StringBuilder temprary = new StringBuilder();
                dataInputStream = new DataInputStream(new FileInputStream(new File(path + fileInfo.mDirNm + "/" + fileInfo.mFileNo + ".tra")));
                {
                    BinaryFileAccess.readChar(dataInputStream, 3);
                    int readhead2 = BinaryFileAccess.readInt(dataInputStream);
                    int readhead3 = BinaryFileAccess.readInt(dataInputStream);
                    int readhead4 = BinaryFileAccess.readInt(dataInputStream);
                    int readhead5 = BinaryFileAccess.readInt(dataInputStream);

                    byte[] byteReport = new byte[22];//10:日報NO
                    dataInputStream.read(byteReport, 0, 22);
                    String retReport = new String(byteReport);
                    // Uses trim instead of removing NULs. String.trim drops leading and trailing
                    // characters up to U+0020, which includes NUL, so padding at either end goes
                    // but NULs in the middle stay.
                    fileInfo.setPileNo(retReport.substring(8, 16).trim());

                    byteReport = new byte[22];
                    dataInputStream.read(byteReport, 0, 22);
                    String retReport2 = new String(byteReport, "UTF-8");
                    // Decoded as UTF-8. After dots become slashes and NULs are removed, the first
                    // two characters are dropped, so "yyyy/mm/dd" becomes "yy/mm/dd".
                    temprary.append(retReport2.replace(".", "/").replace("\0", "").substring(2));
                    temprary.append(" ");
                    byteReport = new byte[18];
                    dataInputStream.read(byteReport, 0, 18);
                    String retReport3 = new String(byteReport);
                    if (retReport3.replace("\0", "").length() > 0) {
                        temprary.append(retReport3.replace("\0", "").substring(0, 5));
                    } else {
                        temprary.append("");
                    }
                    //施工時間
                    fileInfo.setDate(temprary.toString());

                    // Same rule as getPileDataTRA: only code 0 means "鋼管".
                    int method = BinaryFileAccess.readInt(dataInputStream);
                    if (method == 0) {
                        fileInfo.setKouhouDisp("鋼管");    //工法区分
                    } else {
                        fileInfo.setKouhouDisp("柱状");    //工法区分
                    }

                    int bankblockcount = BinaryFileAccess.readInt(dataInputStream);
                    int machinetip = BinaryFileAccess.readInt(dataInputStream);
                    int filltipdist = BinaryFileAccess.readInt(dataInputStream);
                    int penetdistcompletion = BinaryFileAccess.readInt(dataInputStream);
                    int reservedpileheaderlength = BinaryFileAccess.readInt(dataInputStream);

                    int headerPara = BinaryFileAccess.readInt(dataInputStream);
                    int cemtCont = BinaryFileAccess.readInt(dataInputStream);
                    int kijyun01milli = BinaryFileAccess.readInt(dataInputStream);
                    int kijyun02milli = BinaryFileAccess.readInt(dataInputStream);
                    int kijyun03milli = BinaryFileAccess.readInt(dataInputStream);
                    BinaryFileAccess.readInt(dataInputStream);

                    for (int i = 0; i < 50; i++) {
                        int cemtDensity = BinaryFileAccess.readInt(dataInputStream);  //セメント密度
                    }

                    for (int i = 0; i < 50; i++) {
                        int soilResist = BinaryFileAccess.readInt(dataInputStream); //土質抵抗力
                    }

                    BinaryFileAccess.readChar(dataInputStream, 32);  //未定義
                    int circumangle = BinaryFileAccess.readInt(dataInputStream);//回転角度
                    int createDate = BinaryFileAccess.readInt(dataInputStream);    //作製日数
                    int adjustVariation = BinaryFileAccess.readInt(dataInputStream);//調整値変動比(%)
                    int rawMixturP1 = BinaryFileAccess.readInt(dataInputStream);   //生原料混合比１

                    byte[] byteProduct = new byte[22];// 未定義
                    int iRetProduct = dataInputStream.read(byteProduct, 0, 22);
                    String strProduct = new String(byteProduct);

                    int temsavval = BinaryFileAccess.readShort(dataInputStream);   //割増設定（％）
                    int tinsavnumb = BinaryFileAccess.readShort(dataInputStream);
                    BinaryFileAccess.readChar(dataInputStream, 38);
                    int confircadenceprocedure = BinaryFileAccess.readInt(dataInputStream);

                    Label :
                    while (true) {
                        try {
                            int rCh = 0;
                            // 先頭１バイトの読み込み（終端なら終了）
                            byte[] byte6 = new byte[1];
                            rCh = dataInputStream.read(byte6, 0, 1);
                            buf = new String(byte6);
                            // End of file at the lead byte is the normal exit. A partial record at
                            // the end is handled by the catch blocks below.
                            if (rCh == -1) {
                                break Label;
                            }
                            //各データの読み込み
                            byte[] byte3 = new byte[3];
                            int rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            //深度（３バイト、符号付き）
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte[] intBytes = new byte[4];//16進Byteから10進数Intまで変換

                            if ((byte3[0] & 0xff) > 127) {
                                intBytes[3] = (byte) 0xff;
                            } else {
                                intBytes[3] = 0;
                            }
                            intBytes[2] = (byte) (byte3[0] & 0xff);
                            intBytes[1] = (byte) (byte3[1] & 0xff);
                            intBytes[0] = (byte) (byte3[2] & 0xff);
                            ByteBuffer wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                            intRetInt = wrapped.getInt();


                            // Negative depths never replace the initial "0", so the reported value
                            // is zero or positive.
                            if (Integer.parseInt(strDepth) < intRetInt) {
                                strDepth = String.valueOf(intRetInt);
                            }

                            // 以降は読み飛ばし
                            byte[] byte2 = new byte[2];
                            // Everything after depth is skipped with reads of the same sizes as in
                            // getPileDataTRA. Changing any size here shifts every later record.
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);

                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);

                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);

                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);

                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);

                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);

                            byte2 = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2, 0, 2);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte3 = new byte[3];
                            rTrqReturn = dataInputStream.read(byte3, 0, 3);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);

                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);

                            //ユーザーコメント
                            byte6 = new byte[64];
                            rTrqReturn = dataInputStream.read(byte6, 0, 64);

                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);
                            intRetInt = BinaryFileAccess.readInt(dataInputStream);
                            byte6 = new byte[1];
                            rTrqReturn = dataInputStream.read(byte6, 0, 1);

                            byte6 = new byte[18];
                            rTrqReturn = dataInputStream.read(byte6, 0, 18);
                        }
                        catch (EOFException ef) {
                            ef.printStackTrace();
                            break Label;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break Label;
                        }
                    }

                    //深度設定
                    if (strDepth.equals("0")) {
                        fileInfo.setDepth("0.000");                    //最大深度
                    } else {
                        // With no positive sample, the zero literal "0.000" is used instead of a
                        // scaled value.
                        fileInfo.setDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-3).toString());
                    }


                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileInfo;
    }

    public static FlashAirFileInfo getDetailFileCAPITAL(FlashAirFileInfo fileInfo, File newFile, int pConnectKbn) {
        BufferedReader brReader = null;
        try {
            //pConnectKbn 1:ファイル取得済み 2:FlashAirからダウンロード
            boolean httpDownloadStatus = false;
            if (pConnectKbn == 2) {
                httpDownloadStatus = Utils.downloadToFlashAir(
                        getFileURL("/SAMP01", fileInfo.mFileNo + ".csv"),
                        newFile.getAbsolutePath());
            } else if (pConnectKbn == 1) {
                // With mode 1 no request is made. newFile must already hold the CSV, or FileReader
                // throws and fileInfo is returned as it was.
                httpDownloadStatus = true;
            }

            if (httpDownloadStatus) {
                int index_1;
                int index_2;
                String line;
                int lineCnt = 0;
                BigDecimal decDepth = new BigDecimal(0);
                String strFlow = "0";

                BigDecimal decTemp;
                StringBuilder temprary = new StringBuilder();

                brReader = new BufferedReader(new FileReader(newFile));
                while ((line = brReader.readLine()) != null) {

                    if (lineCnt > 0) {
                        index_1 = line.indexOf(",");
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                            temprary.append(" ");
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            temprary.append(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                            // Removing three characters drops the seconds, so "yy/mm/dd hh:mm:ss"
                            // ends as "yy/mm/dd hh:mm". Unlike getPileDataCAPITAL, no "20" is
                            // prefixed.
                            fileInfo.setDate(temprary.toString().substring(0, temprary.length() - 3));
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        if (lineCnt == 1) {
                            fileInfo.setPileNo(String.format("%04d", Integer.parseInt(line.substring(index_1 + 1, index_2).replace("\"", "").trim())));
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        decTemp = new BigDecimal(line.substring(index_1 + 1, index_2).replace("\"", "").trim());
                        if (decDepth.compareTo(decTemp) == -1) {
                            decDepth = decTemp;
                        }
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        index_2 = line.indexOf(",", index_1 + 1);
                        index_1 = index_2;
                        // Flow is a running maximum kept as text, so any nonzero value on any line
                        // selects "柱状".
                        if (Integer.parseInt(strFlow) < Integer.parseInt(line.substring(index_1 + 1).replace("\"", "").trim())) {
                            strFlow = line.substring(index_1 + 1).replace("\"", "").trim();
                        }
                    }
                    lineCnt++;
                }
                // A zero depth is written as "0.00". Otherwise the BigDecimal keeps the file's own
                // scale.
                if (decDepth.compareTo(BigDecimal.ZERO) == 0) {
                    fileInfo.setDepth("0.00");            //最大深度
                } else {
                    fileInfo.setDepth(decDepth.toString());
                }
                if (strFlow.equals("0")) {
                    fileInfo.setKouhouDisp("鋼管");
                } else {
                    fileInfo.setKouhouDisp("柱状");
                }
                brReader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    /**
     * Identical to getDetailFileNISSYA except that the source directory is /Genba/SDATA.
     */
    public static FlashAirFileInfo getDetailFileSHINNIHON(FlashAirFileInfo fileInfo, String path) {
        BufferedReader brReader = null;
        try {
            boolean httpDownloadStatus = Utils.downloadToFlashAir(
                    getFileURL("/Genba/SDATA", fileInfo.mFileNo + ".csv"),
                    path + fileInfo.mFileNo + ".csv");
            if (httpDownloadStatus) {
                int index_1;
                String line;
                int lineCnt = 0;
                String strDepth = "00000";

                brReader = new BufferedReader(new FileReader(new File(path + fileInfo.mFileNo + ".csv")));
                while ((line = brReader.readLine()) != null) {
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1).trim();
                    index_1 = line.indexOf(",") + 1;
                    line = line.substring(index_1);

                    if (lineCnt == 0) {
                        fileInfo.setDate(line.substring(0, 14).replace(",", " "));
                    } else {
                        if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0, 5))) {
                            strDepth = line.substring(0, 5);
                        }
                    }
                    lineCnt++;
                }
                fileInfo.setDepth(String.valueOf(Integer.parseInt(strDepth)));
                brReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileAccess.closeQuietly(brReader);
        }
        return fileInfo;
    }

    /**
     * Downloads the file named by fileNo from the root (used as the full name, with no extension
     * added) and walks the same 153-byte records as getPileDataNIPPOU_TKK. It keeps only the
     * maximum signed depth, divided by 1000, and the last total flow, which selects "鋼管" when it
     * is 0. The pile number and date come from the header, as in that method. If the download
     * fails, fileInfo is returned unchanged.
     */
    public static FlashAirFileInfo getDetailFileNIPPOU_TKK(FlashAirFileInfo fileInfo, String path) {
        DataInputStream dataInputStream = null;
        try {
            String buf = "";
            String strDepth = "0";
            String strTotalFlow = "0";
            int intRetInt = 0;
            StringBuilder temprary = new StringBuilder();
            boolean httpDownloadStatus = Utils.downloadToFlashAir(getFileURL("", fileInfo.mFileNo),
                    path + fileInfo.mFileNo);
            if (httpDownloadStatus) {
                dataInputStream = new DataInputStream(new FileInputStream(new File(path + fileInfo.mFileNo)));
                {
                    byte[] byteReport = new byte[3];
                    dataInputStream.read(byteReport, 0, 3);
                    byteReport = new byte[16];
                    dataInputStream.read(byteReport, 0, 16);
                    //10:日報NO
                    byteReport = new byte[22];
                    dataInputStream.read(byteReport, 0, 22);
                    String retReport = new String(byteReport, "shift_jis");
                    fileInfo.setPileNo(retReport.replace("\0", ""));

                    byteReport = new byte[22];
                    dataInputStream.read(byteReport, 0, 22);
                    String retReport2 = new String(byteReport, "shift_jis");
                    temprary.append(retReport2.replace(".", "/").replace("\0", ""));
                    temprary.append(" ");

                    byteReport = new byte[18];//施工時間
                    dataInputStream.read(byteReport, 0, 18);
                    String retReport3 = new String(byteReport, "shift_jis");
                    if (retReport3.replace("\0", "").length() > 0) {
                        temprary.append(retReport3.replace("\0", "").substring(0, 5));
                    } else {
                        temprary.append("");
                    }
                    fileInfo.setDate(temprary.toString());

                    byteReport = new byte[1768];
                    dataInputStream.read(byteReport, 0, 1768);

                    Label:
                    while (true) {
                        try {
                            int rCh = 0;
                            byte[] byteAry = new byte[1];//先頭１バイト（終端なら終了）
                            rCh = dataInputStream.read(byteAry, 0, 1);
                            buf = new String(byteAry);
                            if (rCh == -1) {
                                break Label;
                            }

                            //各データの読み込み
                            byteAry = new byte[3];
                            int rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            //深度（３バイト、符号付き）
                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            byte[] intBytes = new byte[4];//16進Byteから10進数Intまで変換

                            if ((byteAry[0] & 0xff) > 127) {
                                intBytes[3] = (byte) 0xff;
                            } else {
                                intBytes[3] = 0;
                            }
                            intBytes[2] = (byte) (byteAry[0] & 0xff);
                            intBytes[1] = (byte) (byteAry[1] & 0xff);
                            intBytes[0] = (byte) (byteAry[2] & 0xff);
                            ByteBuffer wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                            intRetInt = wrapped.getInt();

                            if (Integer.parseInt(strDepth) < intRetInt) {
                                strDepth = String.valueOf(intRetInt);
                            }

                            byteAry = new byte[2];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                            //回転数（３バイト）
                            byteAry = new byte[3];
                            // Rotation, torque and pressure are read only to keep the record
                            // aligned. Their values are not decoded here.
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            //トルク（３バイト）
                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            //圧力（３バイト）
                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);

                            byteAry = new byte[2];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                            //積算時吐出量（下位２バイト）
                            byte byte2a[] = new byte[2];
                            rTrqReturn = dataInputStream.read(byte2a, 0, 2);

                            byteAry = new byte[2];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 2);
                            byteAry = new byte[2];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 2);

                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);

                            byteAry = new byte[14];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 14);

                            byteAry = new byte[3];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 3);
                            byteAry = new byte[2];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 2);

                            byteAry = new byte[10];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 10);

                            byteAry = new byte[1];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 1);

                            //積算時吐出量（上位１バイト）
                            byte[] byte3a = new byte[1];
                            // The flow's high byte closes the same 40-byte gap as in
                            // getPileDataNIPPOU_TKK, and the three bytes are combined the same
                            // way.
                            rTrqReturn = dataInputStream.read(byte3a, 0, 1);

                            intBytes = new byte[4];
                            intBytes[3] = 0;
                            intBytes[2] = (byte) (byte3a[0] & 0xff);
                            intBytes[1] = (byte) (byte2a[0] & 0xff);
                            intBytes[0] = (byte) (byte2a[1] & 0xff);
                            wrapped = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
                            intRetInt = wrapped.getInt();
                            strTotalFlow = String.valueOf(intRetInt);

                            byteAry = new byte[1];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 1);
                            byteAry = new byte[1];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 1);

                            byteAry = new byte[88];
                            rTrqReturn = dataInputStream.read(byteAry, 0, 88);
                        }
                        catch (EOFException ef) {
                            ef.printStackTrace();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    //深度設定
                    if (strDepth.equals("0")) {
                        fileInfo.setDepth("0.000");                    //最大深度
                    } else {
                        fileInfo.setDepth(new BigDecimal(strDepth).scaleByPowerOfTen(-3).toString());
                    }

                    //工法設定
                    if (strTotalFlow.equals("0")) {
                        // Only zero flow in the last record gives "鋼管". A file with no records
                        // keeps the initial "0" and also gives "鋼管".
                        fileInfo.setKouhouDisp("鋼管");    //工法区分
                    } else {
                        fileInfo.setKouhouDisp("柱状");    //工法区分
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileInfo;
    }


    /**
     * Downloads the fixed file ba100.dat from the card root to path + "ba100.dat" and scans it
     * with the same digit-count classification as getPileDataPADDLER, but over the whole file at
     * once. Only the latest date and the latest time are stored, as "20yy/mm/dd hh:mm:ss", and the
     * label is always "鋼管". Any exception, including a sample line that is too short, is printed,
     * and fileInfo is returned as far as it was filled.
     */
    private static FlashAirFileInfo getDetailFilePaddler(FlashAirFileInfo fileInfo, String path) {
        try {
            String fileName = "ba100.dat";
            boolean httpDownloadStatus = Utils.downloadToFlashAir(getFileURL("", fileName), path + fileName);

            if (httpDownloadStatus) {
                String line;

                BigDecimal decDepth = new BigDecimal(0);
                BigDecimal decTotalFlow = new BigDecimal(0);
                BigDecimal decTorque = new BigDecimal(0);
                BigDecimal decTemp;

                String strDate = "";
                String strTime = "";

                BufferedReader brReader = new BufferedReader(new FileReader(new File(path + fileName)));
                while ((line = brReader.readLine()) != null) {
                    //行内の数字のみを取り出し、桁数で行の種類を判断する
                    String linenum = line.replaceAll("[^0-9]", "");
                    // Six digits mean a date, and the latest date by string order is kept, with no
                    // per-pile split.
                    if (linenum.length() == 6) {
                        //日付設定
                        String year = linenum.substring(0, 2);
                        String month = linenum.substring(2, 4);
                        String day = linenum.substring(4, 6);
                        String strTemp = "20" + year + "/" + month + "/" + day;
                        if (strDate.equals("") || strDate.compareTo(strTemp) < 0) {
                            strDate = strTemp;
                        }
                    } else if (linenum.length() == 5) {
                        String strKuiban = linenum.substring(0, 3);
                    } else if (linenum.length() > 6) {
                        // Sample columns are the same as in getPileDataPADDLER, except that
                        // columns 16 to 21 are read here on every sample, with no marker flag.
                        decTemp = new BigDecimal(line.substring(0, 4).trim());
                        if (decDepth.compareTo(decTemp) == -1) {
                            decDepth = decTemp;
                        }

                        decTemp = new BigDecimal(line.substring(10, 16).trim());
                        if (decTorque.compareTo(decTemp) == -1) {
                            decTorque = decTemp;
                        }

                        decTemp = new BigDecimal(line.substring(16, 22).trim());
                        if (decTotalFlow.compareTo(decTemp) == -1) {
                            decTotalFlow = decTemp;
                        }

                        String hour = line.substring(23, 31).substring(0, 2).trim();
                        if (hour.length() == 1) {
                            hour = "0" + hour;
                        }
                        String minits = line.substring(23, 31).substring(3, 5).trim();
                        if (minits.length() == 1) {
                            minits = "0" + minits;
                        }
                        String seconds = line.substring(23, 31).substring(6, 8).trim();
                        if (seconds.length() == 1) {
                            seconds = "0" + seconds;
                        }

                        String strTemp = hour + ":" + minits + ":" + seconds;
                        // The time is the latest across the whole file, whatever date it belongs
                        // to.
                        if (strTime.equals("") || strTime.compareTo(strTemp) < 0) {
                            strTime = strTemp;
                        }
                    }
                }
                // With no date or sample lines, both parts stay empty and the stored date is a
                // single space.
                fileInfo.setDate(strDate + " " + strTime);
                fileInfo.setKouhouDisp("鋼管");
                brReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInfo;
    }


    /**
     * 指定したフォルダのファイル数を返します
     * op=101&DIR=/[dir]
     * @param dir
     * @return
     */
    public static int getFileCount(String dir) {
        // Returns the count the card reports, or -1 when the reply is not a plain integer or the
        // request fails. Integer.parseInt rejects surrounding whitespace, so a reply with a
        // newline also gives -1.
        String url = FILE_COUNT + dir;
        try {
            String result = Utils.accessToFlashAir(url);
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * SDカードに変更があったかどうかを返します
     * op=102
     * @return
     */
    public static boolean hasUpdate() {
        try {
            // True only when the reply is exactly "1". Anything else, including an I/O failure,
            // gives false.
            return Utils.accessToFlashAir(HAS_UPDATE).equals("1");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * SSIDを返します
     *
     * op=104
     * @return
     */
    public static String getSSID() {
        String result = null;
        try {
            // Null when the request throws. Otherwise the reply text is returned unparsed, as in
            // the other string getters below.
            result = Utils.accessToFlashAir(GET_SSID);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ネットワークパスワードを返します
     * op=105
     * @return
     */
    public static String getNetworkPassword() {
        String result = null;
        try {
            // The reply is returned as plain text with no masking or trimming.
            result = Utils.accessToFlashAir(GET_NETWORK_PASS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * MACアドレスを返します
     * op=106
     * @return
     */
    public static String getMacAddress() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_MAC_ADDRESS);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ブラウザの言語を返します
     * op=107
     * @return
     */
    public static String getBrowserLang() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_BROWSER_LANG);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ファームウェアバージョンを返します
     * op=108
     * @return
     */
    public static String getFirmwareVersion() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_FIRMWARE_VER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * ControlImagePathを返します
     * op=109
     * @return
     */
    public static String getControlImagePath() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_CONTROL_IMAGE_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 現在の動作モードを返します
     * @return
     */
    public static int getAppMode() {
        try {
            String result = Utils.accessToFlashAir(GET_APPMODE);
            // -1 means failure, so a caller cannot tell it apart from a reply that really is -1.
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 自動タイムアウトを返します
     * @return
     */
    public static long getTimeoutMillis() {
        try {
            String result = Utils.accessToFlashAir(GET_APPAUTOTIME);
            // Parsed as a long and returned unconverted, with -1 on failure.
            return Long.parseLong(result);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * AppInfoを返します
     * @return
     */
    public static String getAppInfo() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_APPINFO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * cardIdentifierを返します
     * @return
     */
    public static String getCardIdentifier() {
        String result = null;
        try {
            result = Utils.accessToFlashAir(GET_CID);
            // Keeps the first 32 characters. A shorter reply makes substring throw
            // StringIndexOutOfBoundsException, which the IOException catch does not handle.
            result = result.substring(0, 32);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * [残り容量][全容量]をバイト数で返します
     * @return
     */
    public static long[] getSize() {
        try {
            // The expected reply shape is "free/total,bytesPerSector". For "1000/2000,512" the
            // result is {512000, 1024000}.
            String[] split = Utils.accessToFlashAir(GET_SIZE).split(",");
            long sectorByte = Long.parseLong(split[1]);
            split = split[0].split("/");
            long remainSector = Long.parseLong(split[0]);
            long allSector = Long.parseLong(split[1]);
            // The products are long, so with 512-byte sectors the counts can reach about 1.8e16
            // sectors before overflow.
            long[] res = {remainSector * sectorByte, allSector * sectorByte};
            return res;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null marks a failed or malformed reply. getSizeWithUnit passes that null on.
        return null;
    }

    /**
     * [残り容量][全容量]を単位付きで返します
     * @return
     */
    public static String[] getSizeWithUnit() {
        long[] size = getSize();
        if (size == null) {
            return null;
        }
        // Both sizes are formatted by Utils.convertByteWithUnit in the same order: free space
        // first, then total.
        String[] result = {Utils.convertByteWithUnit(size[0]), Utils.convertByteWithUnit(size[1])};
        return result;
    }

    /**
     * Constants only, with no behaviour attached. Ordinal values follow the declaration order,
     * which matters to any caller that stores or compares ordinals.
     */
    public enum UploadStatus {
        DOWNLOADING, ANALYSIS, UPLOAD_PREP, UPLOADING, UPLOAD_NG, UPLOAD_OK, BACKUP_UPLOAD_OK, BACKUP_UPLOAD_NG
    }

}
