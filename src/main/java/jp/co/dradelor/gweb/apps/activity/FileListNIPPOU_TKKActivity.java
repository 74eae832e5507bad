/*
 * Lets the user pick data files from one of two sources and then either upload the checked ones as
 * a packaged bundle or delete them. Source 1 is a USB or SD folder; source 2 is a Wi-Fi card
 * reached through FlashAirUtils. Slow steps run on worker threads that write shared fields such as
 * mFlashAirFileList, mStrMsg and mUploadStatus, then post a HANDLER_MESSAGE_TYPE_* code to
 * mSuperProgressbarHandler, which closes the progress dialog and redraws on the UI thread. The
 * inherited initialize_begin reads the intent extras, and initialize_end wires the buttons and
 * opens the folder chooser or starts the Wi-Fi connection. For the card, MyCallback binds the
 * process to a Wi-Fi network and resetDefaultNetwork unbinds it before uploading over mobile data.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.dradelor.gweb.apps.base.GWebBaseActivity;
import jp.co.dradelor.gweb.common.crypt.ComputeHash;
import jp.co.dradelor.gweb.common.flashair.FlashAirFileInfo;
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils;
import jp.co.dradelor.gweb.common.flashair.FlashAirUtils.UploadStatus;
import jp.co.dradelor.gweb.common.flashair.PileData;
import jp.co.dradelor.gweb.common.net.InternetAccess;
import jp.co.dradelor.gweb.common.util.FileAccess;
import jp.co.dradelor.gweb.common.util.MessageDialog;
import jp.co.dradelor.gweb.common.zip.ZipUtil;
import jp.co.dradelor.gweb.crossc.R;
import jp.co.dradelor.gweb.data.access.DataBackupSend;
import jp.co.dradelor.gweb.data.common.DataSystem;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/** ファイルリスト(NIPPOU/TKK)画面を制御します。 */
public class FileListNIPPOU_TKKActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener  {
    /**
     * Opened in a browser by the footer logo tap through an ACTION_VIEW intent; a failure to start
     * it is swallowed by that listener's catch.
     */
    private static final String DRADELOR_HOMEPAGE = "http://www.maker.example/";
    /**
     * Request code for the system folder picker started by FolderDlgDisp on API 21 and later;
     * onActivityResult matches it to run the document-tree branch that lists the .bin files of the
     * chosen tree.
     */
    public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
    /**
     * Key and file name used by checkSetting; the stored int counts how many more starts skip the
     * Wi-Fi sleep dialog, and 0 (also the default when absent) means the dialog may be shown.
     */
    private static final String PREFERENCES_KEY = "startCount";
    private static final String PREFERENCES_NAME = "showDialog";
    /**
     * Request code for WifiSelectActivity launched by wifiConnectDisp; when that screen returns,
     * the Wi-Fi branch of onActivityResult decides whether to list the card or show a connection
     * error.
     */
    private static final int REQUEST_ID_WIFICONNECT = 20;
    /**
     * Written when the user picks the third button of the Wi-Fi sleep dialog. checkSetting then
     * decrements it once per start, so the dialog stays hidden for the next 10 starts and can
     * appear again on the 11th.
     */
    public static final int START_COUNT = 10;

    /**
     * Message codes posted by worker threads to mSuperProgressbarHandler; each one selects a case
     * in handleMessage, which runs on the UI thread and is the only place those results touch
     * views or dialogs.
     */
    protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
    protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
    protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;
    protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;
    protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;
    protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;
    protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;
    protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;
    protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;
    protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND = 11;
    protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 12;
    protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 13;

    /**
     * Working folder from the intent. Derived paths in initialize_begin append folder names to it
     * directly, so it must end with a separator for them to become subfolders.
     */
    private String  mPHOTOPLUS_WORK_PATH = "";
    private String  mPHOTOPLUS_DATA_PATH = "";
    /**
     * Folder that holds the copies of the checked files during an upload; its whole content is
     * zipped, so anything left in it from earlier runs would be packed too.
     */
    private String  mPHOTOPLUS_WORK_FILE_PATH = "";
    /**
     * Receives per-file copies while listing the sources; the card download step copies from here
     * into the work file folder, and readDetailFileUsb copies USB files here before parsing.
     */
    private String  mPHOTOPLUS_DOWNLOAD_PATH = "";
    private String  mPhoto_unique_id;
    private String  mPhoto_userid;
    private String  mPHOTO_PROJECTNO = "";
    private String  mPHOTO_PROJECTNM = "";
    private String  mPHOTO_PROJECTADDRESS = "";

    /**
     * Option menu IDs. onOptionsItemSelected turns each one into a click on the matching button,
     * so menu and button share one code path, except MENU_DELETE which runs its own delete-all
     * confirmation.
     */
    private final int MENU_BACK = Menu.FIRST + 1;
    private final int MENU_DOWNLOAD = Menu.FIRST + 2;
    private final int MENU_DATESELECT = Menu.FIRST + 3;
    private final int MENU_CONNECT = Menu.FIRST + 4;
    private final int MENU_DELETE = Menu.FIRST + 5;

    /** ダウンロードとWIFI接続のウエイトフラグ */
    private boolean mFlag = false;
    /** WiFi起動のウエイトフラグ */
    private boolean mInitFlag = true;
    // キャンセルフラグ
    private boolean mCancelFlg = false;

    // リスト
    private ListView mListView;
    // リストデータ
    private List<ListDetailItem> mDispFileList;
    // 日付リストデータ
    private List<DialogListDetailItem> mDialogList;
    // ダウンロードした送信用リストデータ
    private List<FlashAirFileInfo> mFlashAirFileList;
    // スレッド
    private Thread mListGetThread;
    /**
     * Worker for reading file details. The MENU_DELETE confirmation also reuses this field for its
     * delete-all run, so the field only ever refers to the most recently started thread.
     */
    private Thread mReadDetailThread;
    /**
     * Worker started from onActivityResult that lists the .bin files of a picked document tree and
     * reports through READ_FINISH or READ_FILE_NOTFOUND.
     */
    private Thread mReadThread;
    private Thread mDeleteThread;
    private Thread mwifiConnectThread;
    // プログレスダイアログ関連
    private ProgressDialog  mProgressDlg;
    /**
     * Text shared from worker threads to the UI. It carries the progress wording shown by the
     * CHANGE_MESSAGE case and, after a rejected backup upload, the server message that
     * showErrorDialog displays.
     */
    private String  mStrMsg = "";
    /**
     * Stage of the upload pipeline, advanced by downLoadFileListThread. When that thread fails,
     * the last stage reached picks the error text in showErrorDialog; after a normal end the
     * DOWNLOAD_FINISH case reads it to choose success or failure wording.
     */
    private FlashAirUtils.UploadStatus  mUploadStatus;
    /**
     * Absolute path of the SD folder chosen through FolderSelectDialog. It stays empty unless that
     * folder held at least one .bin file, and a non-empty value selects the SD branch in download
     * and detail reading.
     */
    private String mDirPath = "";
    /**
     * Set to the full listing of the picked document tree only when the tree held .bin files.
     * Later steps only test it for null, and a non-null value makes download, delete and detail
     * reading take the document-tree branch.
     */
    private DocumentFile[] mPickedDir = null;
    /**
     * Document-tree .bin entries, sorted by name in reverse order; each entry carries a read mark
     * so readDetailFileUsb parses it once.
     */
    private List<DocumentList> mDocumentList = null;
    /**
     * SD-folder .bin entries, sorted by name in reverse order; like mDocumentList, each entry is
     * parsed once by readDetailFileUsb.
     */
    private List<DocumentList> mDirFileList = null;
    /**
     * Set by setMobileNetwork; while it is true, MyCallback finishes the activity on the next
     * network event.
     */
    private boolean mFinishFlg = false;
    // 選択したフォルダのURI
    private Uri mTreeUri;
    // ネットワークコールバック
    private MyCallback mCallback;

    /**
     * 1 for the USB or SD source and 2 for the Wi-Fi card, taken from the ConnectKbn extra. Any
     * other extra leaves 0; initialize_end tests only for 1, so it then takes the card branch,
     * while other methods that test for 1 or 2 do nothing.
     */
    private int mConnectKbn;
    /**
     * Turns the download button into a delete button, and switches showErrorDialog from upload
     * stage texts to delete error texts.
     */
    private boolean mDeleteMode = false;

    /**
     * Created only for an upload to the main server; onDestroy deletes its work folder and drops
     * the reference.
     */
    private InternetAccess mInternetAccess = null;
    private DataSystem mDataSystem = null;
    /**
     * Time taken when a download starts. It is passed to getLocationInfo for every record and for
     * resdata.xml, so all of them use one lookup time.
     */
    private long mSekoDateTime;
    /**
     * One entry per checked file, filled by downLoadFileListThread in list order and read by both
     * XML writers.
     */
    private List<PileData> mPileDataList;
    /**
     * Number of checked items counted by downLoadFile, used as the total in the n/total progress
     * text of the download thread.
     */
    private int mSelectCnt = 0;

    /** 戻るボタンが押された時の処理 */
    private OnClickListener OnBtnBackClick = new OnClickListener() {
        // Turns Wi-Fi off, then closes the screen. On API 21 and later it goes through
        // setMobileNetwork, so mFinishFlg is also set and MyCallback can finish on a later network
        // event.
        public void onClick(View v) {
            // WIFIをOFF
            WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            vWifiManager.setWifiEnabled(false);

            // 21 is the API level of LOLLIPOP, the same limit the other network branches test
            // through the named constant.
            if(21 <= Build.VERSION.SDK_INT) {
                // モバイルネットワークに再度接続
                setMobileNetwork();

            } else {
                finish();
            }
        }
    };

    /** ダウンロードボタンが押された時の処理 */
    private OnClickListener OnBtnDownLoadClick = new OnClickListener() {
        // The same button downloads or deletes depending on mDeleteMode. Exceptions are swallowed,
        // so a failure before any dialog opens leaves the screen unchanged.
        public void onClick(View v) {
            if(mDeleteMode) {
                try {
                    deleteFile();
                } catch (Exception e) {}

            } else {
                try {
                    downLoadFile();
                } catch (Exception e) {}
            }
        }
    };

    /** 接続ボタンが押された時の処理 */
    private OnClickListener OnBtnConnectClick = new OnClickListener() {
        // Lets the user reconnect. USB reopens the folder chooser; the card path reopens
        // WifiSelectActivity with KIDO_KBN 0, whose result comes back through onActivityResult and
        // lists the card again.
        public void onClick(View v) {
            try {
                if(mConnectKbn == 1) {
                    // USBの場合
                    FolderDlgDisp();

                } else if(mConnectKbn == 2) {
                    // FlashAirの場合
                    wifiConnectDisp(0);
                }

            } catch(Exception e) {
                // 制御なし
            }
        }
    };

    /** 再読込ボタンが押された時の処理 */
    private OnClickListener OnBtnDetailLoadClick = new OnClickListener() {
        // Reload re-reads details without listing the source again. On USB only entries not yet
        // marked read are parsed; on the card only entries whose pile number is still null are
        // fetched.
        public void onClick(View v) {
            try {
                if(mConnectKbn == 1) {
                    // USBの場合
                    readDetailFileUsb();

                } else if(mConnectKbn == 2) {
                    // FlashAirの場合
                    readDetailFile();
                }

            } catch(Exception e) {
                // 制御なし
            }
        }
    };

    /** 全選択ボタンが押された時の処理 */
    private OnClickListener OnBtnSelectAllClick = new OnClickListener() {
        // Checks every shown item and redraws; the adapter reads the check state from each
        // ListDetailItem in getView, so only the model needs changing.
        public void onClick(View v) {
            try {
                for(int i=0; i<mDispFileList.size(); i++) {
                    ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
                    ldi.setChecked(true);
                }

                ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

            } catch (Exception e) {
                // 制御なし
            }
        }
    };

    /** 全解除ボタンが押された時の処理 */
    private OnClickListener OnBtnReleaseAllClick = new OnClickListener() {
        // Clears every check and redraws; after this a row tap starts a new single selection.
        public void onClick(View v) {
            try {
                for(int i=0; i<mDispFileList.size(); i++) {
                    ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
                    ldi.setChecked(false);
                }

                ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();

            } catch (Exception e) {
                // 制御なし
            }
        }
    };

    /** 日付選択ボタンが押された時の処理 */
    private OnClickListener OnBtnSelectDateClick = new OnClickListener() {
        // Builds a dialog listing each distinct date among the shown items and, on Select, checks
        // exactly the items whose date is checked in the dialog.
        public void onClick(View v) {
            try {
                LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog,(ViewGroup)findViewById(R.id.dialog_layout));
                AlertDialog.Builder builder = new AlertDialog.Builder(FileListNIPPOU_TKKActivity.this);
                builder.setCancelable(false).setTitle(R.string.dialog_title).setView(dialogLayout);
                final AlertDialog dialog = builder.show();

                // Rebuilt on every open with all dates unchecked, so earlier date picks are not
                // remembered.
                mDialogList = new ArrayList<DialogListDetailItem>();
                // 日付の取得
                for(ListDetailItem ldi: mDispFileList){
                    boolean addFlg = true;
                    // The date is the text before the first space of DATE(). readFile builds that
                    // value as date, a space, then time, so files parsed there always contain one.
                    // The inner loop skips duplicates, so each date appears once, in first-seen
                    // order, which follows the newest-first sort of the shown list.
                    int index = ldi.DATE().indexOf(" ");
                    String itemDate = ldi.DATE().substring(0, index);

                    for(DialogListDetailItem dli: mDialogList){
                        // すでに登録済みの場合
                        if(itemDate.equals(dli.DATE())) {
                            addFlg = false;
                        }
                    }

                    // 日付を登録
                    if(addFlg) {
                        DialogListDetailItem dataDetailItem = new DialogListDetailItem(itemDate);
                        dataDetailItem.setChecked(false);
                        mDialogList.add(dataDetailItem);
                    }
                }

                ListView vListView = (ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
                // The adapter is backed by mDialogList, so the list must be filled before this
                // line.
                vListView.setAdapter(new DialogListViewAdapter(FileListNIPPOU_TKKActivity.this));
                ((DialogListViewAdapter)vListView.getAdapter()).notifyDataSetInvalidated();

                Button vSelectBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_select);
                vSelectBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Dates already applied; items on those dates are not cleared by later
                        // passes of the loop below.
                        List<String> chkDateList = new ArrayList<String>();

                        // チェックの入っている日付のリストデータチェック状態を変更
                        for(DialogListDetailItem dli: mDialogList){
                            // Trace with dates A and B checked and C unchecked: pass A checks A
                            // items and clears B and C items; pass B checks B items, leaves A
                            // items because A is in chkDateList, and clears C again. Result: A and
                            // B checked, C clear. If no date is checked, nothing changes.
                            if(dli.isChecked()) {
                                for(ListDetailItem ldi: mDispFileList){
                                    int index = ldi.DATE().indexOf(" ");
                                    String itemDate = ldi.DATE().substring(0, index);

                                    if(dli.DATE().equals(itemDate)) {
                                        ldi.setChecked(true);
                                    } else {
                                        // まだチェックをつける対象の日付がリストに無い場合
                                        if(!chkDateList.contains(itemDate)) {
                                            ldi.setChecked(false);
                                        }
                                    }
                                }

                                chkDateList.add(dli.DATE());
                            }
                        }

                        ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
                        dialog.dismiss();
                    }
                });

                Button vCancelBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_cancel);
                vCancelBtn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            } catch (Exception e) {
                // 制御なし
            }
        }
    };

    /** フッター会社名イメージがタップされた時のイベント */
    private OnClickListener OnImgFooterLogoClick = new OnClickListener() {
        // Opens the home page constant through ACTION_VIEW; if no app can handle it, the exception
        // is swallowed.
        public void onClick(View v) {
            try {
                // 会社ＨＰを表示
                Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);

            } catch(Exception e) {
                // 制御なし
            }
        }
    };

    /** プログレスダイアログ用ハンドラ */
    protected Handler mSuperProgressbarHandler = new Handler() {
        // The Handler is created with the activity on the UI thread, so every case here runs there
        // and may touch views. Worker threads post only empty messages and pass their data through
        // fields.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){

            case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:// ダウンロード完了
                // Acts only while the progress dialog is showing, so a message arriving after the
                // dialog was closed is ignored.
                if(mProgressDlg != null && mProgressDlg.isShowing()){
                    mProgressDlg.dismiss();
                    // ステータスチェック
                    String dialogMsg = "";
                    // A run that ends without exception but with UPLOAD_NG also arrives here, so
                    // that status gets the failure wording instead of the error dialog.
                    if(mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK
                    || mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK) {
                        // アップロードがOKの場合
                        dialogMsg = getText(R.string.message_upload_finish).toString();
                        // 削除モードを解除
                        Intent intent = new Intent();
                        // Result extra read by the calling activity: false after an upload, true
                        // after a delete.
                        intent.putExtra("DELETE_MODE", false);
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        // アップロードがNGの場合
                        dialogMsg = getText(R.string.message_upload_finish_error).toString();
                    }
                    // メッセージダイアログを表示
                    MessageDialog.showInformationDialog(FileListNIPPOU_TKKActivity.this,
                            getText(R.string.common_alert_title_information),
                            dialogMsg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }

                break;

            case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR: // ダウンロードエラー
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    // エラーダイアログ表示
                    showErrorDialog();
                }

                break;

            case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE: // メッセージ変更
                // Replaces the progress text with mStrMsg, for example the downloading text
                // followed by 3/10.
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    // 表示メッセージ変更
                    mProgressDlg.setMessage(mStrMsg);
                }

                break;

            case HANDLER_MESSAGE_TYPE_LISTGET_FINISH: // ファイルリスト取得完了
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    // The list is redrawn only when the dialog was still open when the message
                    // arrived.
                    dispFileList(); // リストデータ表示メソッド呼び出し
                }

                break;

            // After a document tree was read, enables the buttons that need data and starts
            // readDetailFileUsb, which parses each new .bin file and ends with READDETAIL_FINISH.
            case HANDLER_MESSAGE_TYPE_READ_FINISH: // USBファイルリスト取得完了
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }

                // 各ボタン使用可
                findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(true);
                findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(true);

                // 再取得
                readDetailFileUsb();
                break;

            case HANDLER_MESSAGE_TYPE_CONNECT_WIFI: // WIFI接続ダイアログ表示
                // Posted by the thread that switched Wi-Fi on; opens WifiSelectActivity with
                // KIDO_KBN 1.
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    // WIFI接続ダイアログ表示
                    wifiConnectDisp(1);
                }

                break;

            case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH: // ファイルリスト詳細読込完了
                // Unlike LISTGET_FINISH, the list is redrawn even when the dialog had already been
                // closed.
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }

                // リストデータ表示メソッド呼び出し
                dispFileList();

                break;

            // Sent by deleteFileThread and by the delete-all menu path. After the user dismisses
            // the message, the result intent carries DELETE_MODE true and the activity finishes.
            case HANDLER_MESSAGE_TYPE_DELETE_FINISH: // ファイルリスト削除完了
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    String dialogMsg = "";
                    // mConnectKbn values other than 1 or 2 leave the message empty.
                    if(mConnectKbn == 1) {
                        // USBの場合
                        dialogMsg = getText(R.string.message_delete_finish_usb).toString();

                    } else if(mConnectKbn == 2) {
                        // FlashAirの場合
                        dialogMsg = getText(R.string.message_delete_finish_flashair).toString();
                    }

                    // メッセージダイアログを表示
                    MessageDialog.showInformationDialog(FileListNIPPOU_TKKActivity.this,
                            getText(R.string.common_alert_title_information),
                            dialogMsg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 削除モードをセットして終了
                                    Intent intent = new Intent();
                                    intent.putExtra("DELETE_MODE", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                }

                break;

            // Unlike the upload error path, this case does not use showErrorDialog. It always uses
            // the card delete-error text and finishes with DELETE_MODE true.
            case HANDLER_MESSAGE_TYPE_DELETE_ERROR: // 削除エラー
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    // 表示メッセージ
                    String dialogMsg = getText(R.string.message_flashair_delete_error).toString();

                    // メッセージダイアログを表示
                    MessageDialog.showInformationDialog(FileListNIPPOU_TKKActivity.this,
                            getText(R.string.common_alert_title_information),
                            dialogMsg,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 削除モードをセットして終了
                                    Intent intent = new Intent();
                                    intent.putExtra("DELETE_MODE", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                }

                break;

            // No .bin file was found in the picked tree. The buttons that need data are disabled,
            // and the empty list is drawn after the alert is dismissed.
            case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND: // ファイル無し
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }

                // 各ボタン使用不可
                findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                // 表示するファイル無しダイアログを表示
                MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                        getText(R.string.common_alert_title_error),
                        getString(R.string.filelist_message_data_notfound),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // リストデータ表示メソッド呼び出し
                                dispFileList();
                            }
                        });

                break;

            case HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND: // ファイル無し
                if (mProgressDlg != null && mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                    // 表示するファイル無しダイアログを表示
                    MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                            getText(R.string.common_alert_title_error),
                            getString(R.string.filelist_message_data_notfound),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // リストデータ表示メソッド呼び出し
                                    dispFileList();
                                }
                            });
                }

                break;
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on, clears any earlier work folder, and shows a non-cancelable reading
        // dialog that stays until a later step dismisses it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_list_nippou_tkk);

        // スクリーンセーバーをOFFにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Uses mPHOTOPLUS_WORK_PATH as it stands at this moment; the intent value is assigned in
        // initialize_begin.
        File f = new File(mPHOTOPLUS_WORK_PATH);
        if (f.exists()) {
            FileAccess.deleteFile(f);
        }

        // Depending on the path taken, this dialog is dismissed by initialize_end,
        // onActivityResult, FolderDlgDisp or a handler case.
        mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
        mProgressDlg.setCancelable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag ends the wait loop in initialize_begin early; otherwise that loop ends
        // only after 3000 ms.
        mInitFlag = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // ネットワーク復帰
        resetDefaultNetwork();

        // スクリーンセーバーをもとに戻す
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs after the network binding is dropped, and removes the whole work folder with the
        // zip and both XML files.
        File f = new File(mPHOTOPLUS_WORK_PATH);
        if (f.exists()) {
            FileAccess.deleteFile(f);
        }

        // 送信ワークフォルダがあれば削除
        if (mInternetAccess != null
                && mInternetAccess.getWorkFolder() != null
                && !mInternetAccess.getWorkFolder().equals("")) {
            // Only an upload to the main server creates mInternetAccess, so backup uploads skip
            // this step.
            FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
            mInternetAccess = null;
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles both WifiSelectActivity (REQUEST_ID_WIFICONNECT) and the folder picker
        // (OPEN_DOCUMENT_TREE_REQUEST). Any open progress dialog is closed first because each
        // branch shows its own.
        super.onActivityResult(requestCode, resultCode, resultData);

        if(mProgressDlg != null && mProgressDlg.isShowing()){
            mProgressDlg.dismiss();
        }

        // WIFIの場合
        if(requestCode == REQUEST_ID_WIFICONNECT) {
            // Used only on the branch below API 21; newer versions rely on the registered network
            // callback.
            final NetworkInfo mWifi = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Sets mFlag so getFileList waits up to 10 s for MyCallback.onAvailable to bind the
            // process to Wi-Fi before listing the card.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                // 5.0以上の場合
                mFlag = true;
                if (mCallback == null) {
                    mCallback = new MyCallback();
                }

                // アクティビティ復帰時には切断
                resetDefaultNetwork();

                // WIFI接続時のコールバック設定
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Only Wi-Fi networks reach the callback, so onAvailable binds the process to
                // Wi-Fi rather than mobile data. Unregistering first in resetDefaultNetwork avoids
                // registering the same callback twice.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest networkRequest = builder.build();
                ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(networkRequest, mCallback);

                if(mCallback != null) {
                    // 各ボタン使用可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(true);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(true);

                    // ファイルリストを取得
                    getFileList(1);

                } else {
                    mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
                    mDispFileList = new ArrayList<ListDetailItem>();

                    // Wifi接続出来なかったときのダイアログ表示
                    MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                            getText(R.string.common_alert_title_error),
                            getText(R.string.common_message_wifi_connect_error),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    dialog.dismiss();
                                }
                            });

                    // 各ボタン使用不可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                    // ファイルリストを表示
                    dispFileList();
                }

            } else {
                // Below API 21 the connection state alone decides. getFileList(1) on an empty
                // listing shows an empty list instead of reopening the Wi-Fi screen.
                if (mWifi.isConnected()) {
                    // WIFIに接続出来ていた場合
                    // 各ボタン使用可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(true);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(true);

                    // ファイルリストを取得
                    getFileList(1);

                } else {
                    mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
                    mDispFileList = new ArrayList<ListDetailItem>();

                    // Wifi接続出来なかったときのダイアログ表示
                    MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                        getText(R.string.common_alert_title_error),
                        getText(R.string.common_message_wifi_connect_error),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(Activity.RESULT_CANCELED);
                                dialog.dismiss();
                            }
                        });

                    // 各ボタン使用不可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                    // ファイルリストを表示
                    dispFileList();
                }
            }
        // USBの場合
        } else if(requestCode == OPEN_DOCUMENT_TREE_REQUEST) {
            // Both picker outcomes start from empty lists, so files from an earlier folder
            // disappear from the screen.
            mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
            mDispFileList = new ArrayList<ListDetailItem>();

            // キャンセルの場合
            if (resultCode != Activity.RESULT_OK) {
                // 各ボタン使用不可
                findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                Toast.makeText(FileListNIPPOU_TKKActivity.this,getString(R.string.filelist_message_cancel),Toast.LENGTH_SHORT).show();

                // ファイルリストを表示
                dispFileList();

            } else {
                // OKの場合
                mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
                mProgressDlg.setCancelable(false);
                // resultData is read only when the picker returned RESULT_OK.
                mTreeUri = resultData.getData();

                // Lists the tree off the UI thread. It keeps non-directory entries whose
                // lower-cased name contains .bin, so a name such as a.bin.bak also matches.
                mReadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that a tree with no .bin files turns the document branch
                    // off.
                    mPickedDir = null;

                    // フォルダを選択後、すべてのファイルを取得する
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(FileListNIPPOU_TKKActivity.this, mTreeUri);
                    DocumentFile[] file = pickedDir.listFiles();
                    mDocumentList = new ArrayList<DocumentList>();

                    // mPickedDir keeps the full listing, directories included, but later steps use
                    // it only as a null test and take the files from mDocumentList.
                    for (DocumentFile value : file) {
                        if(value.isDirectory() == false)
                        {
                            // ファイルの場合
                            if(value.getName().toLowerCase(Locale.JAPANESE).contains(".bin")) {
                                DocumentList dList = new DocumentList(value);
                                mDocumentList.add(dList);
                            }
                        }
                    }

                    // 取得したファイルがある場合
                    if(mDocumentList.size() > 0) {
                        // 選択したフォルダを保持
                        mPickedDir = file;
                        // ファイルリストをファイル名によって並び変える
                        Collections.sort(mDocumentList,new DocumentListComparator());
                        // ファイルの取得完了
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);

                    } else {
                        // ファイルが取得出来なかった場合
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
                    }
                }
                });

                // The result arrives on the handler as READ_FINISH when files were found, or
                // READ_FILE_NOTFOUND otherwise.
                mReadThread.start();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void initialize_begin() {
        // Reads the intent extras into fields that every later step uses, and turns on GPS
        // collection so getLocationInfo can answer during downloads.
        mDataSystem = super.getDataSystem();
        // 接続区分取得
        String strConKbn = getIntent().getStringExtra("ConnectKbn");

        // USBの場合
        if(strConKbn.equals("USB")) {
            // Precondition: the ConnectKbn extra must be present, because equals is called on it.
            mConnectKbn = 1;

        // Wifiの場合
        } else if(strConKbn.equals("FlashAir")) {
            mConnectKbn = 2;
        }

        // 共通引数
        mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
        mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
        mPhoto_unique_id = getIntent().getStringExtra("unique_id");
        mPhoto_userid = getIntent().getStringExtra("userid");
        mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
        mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
        mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

        // With a work path of /x/work/ this gives /x/work/DOWNLOAD/ and /x/work/file/; without a
        // trailing separator the names would be glued onto the last folder name.
        mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
        mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

        mFinishFlg = false;

        // GPS初期設定
        mBeginLocating = true;
        // mGpsLocations, mBeginLocating and mToUseGpsLocating are inherited from GWebBaseActivity;
        // the download steps later call getLocationInfo on this instance.
        mGpsLocations = new GpsLocations();

        // GPSの使用を有効化
        mToUseGpsLocating = true;

        // WIFIが立ち上がるまで待機
        long start = System.currentTimeMillis();
        // Busy-waits on the calling thread until onResume clears mInitFlag or 3000 ms pass,
        // whichever comes first.
        while(mInitFlag) {
            long end = System.currentTimeMillis();
            if(end - start > 3000) {
                mInitFlag = false;
            }
        }
     }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    protected void initialize_end() {

        // バージョン情報を取得してタイトルバーに追加
        String packegeName = this.getPackageName();
        // The title becomes the app name followed by [Ver. and the package versionName]; if the
        // package cannot be found, the title is left as it was.
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        Button BtnBack = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnBack);
        BtnBack.setOnClickListener(OnBtnBackClick);

        Button BtnDownLoad = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad);
        BtnDownLoad.setOnClickListener(OnBtnDownLoadClick);

        Button BtnReLoad = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnReLoad);
        BtnReLoad.setOnClickListener(OnBtnDetailLoadClick);

        Button BtnConnect = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnConnect);
        BtnConnect.setOnClickListener(OnBtnConnectClick);

        Button BtnSelectAll = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnSelectAll);
        BtnSelectAll.setOnClickListener(OnBtnSelectAllClick);

        Button BtnSelectDate = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate);
        BtnSelectDate.setOnClickListener(OnBtnSelectDateClick);

        Button BtnReleaseAll = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnReleaseAll);
        BtnReleaseAll.setOnClickListener(OnBtnReleaseAllClick);

        // フッターロゴ画像とイベントの関連付け
        ImageView vImageFooterLogo = (ImageView)findViewById(R.id.FileListNIPPOU_TKKImageFooterLogo);
        vImageFooterLogo.setOnClickListener(OnImgFooterLogoClick);

        // GPSインジケーターオブジェクトのインスタンス化
        mGpsIndicator = (TextView)findViewById(R.id.PictureTextViewGpsIndicator);
        mListView = (ListView) findViewById(R.id.FileListNIPPOU_TKKViewMain);

        // リスト行クリックの処理
        mListView.setOnItemClickListener(new OnItemClickListener() {
            // A tap on an unchecked row clears all others first, so rows act as a single
            // selection; a tap on a checked row only unchecks it. The row's checkbox, wired in
            // ListViewAdapter, toggles without clearing, which allows several checks.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListDetailItem ldi = (ListDetailItem) mDispFileList.get(position);
                // 現在のステータスがチェックされていない場合
                if(ldi.isChecked() == false) {
                    // すべて未選択状態にセット
                    for(int i=0; i<mDispFileList.size(); i++) {
                        ListDetailItem nIppouTKKDetailItem = (ListDetailItem) mDispFileList.get(i);
                        nIppouTKKDetailItem.setChecked(false);
                    }
                }

                // ステータスを反映
                ldi.setChecked(!ldi.isChecked());
                ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
            }
        });

        // 設定を確認
        checkSetting();

        // USBの場合
        if(mConnectKbn == 1) {
            // ボタンの文字を変更
            Button btn = (Button) findViewById(R.id.FileListNIPPOU_TKKBtnConnect);
            // USB source: relabels the connect button, creates the work and download folders with
            // mkdir, which makes only one level, then opens the folder chooser.
            btn.setText(R.string.filelist_btn_usb);

            // 作業用フォルダを作成
            File filepath = new File(mPHOTOPLUS_WORK_PATH);
            if (!filepath.exists()) {
                filepath.mkdir();
            }

            // ダウンロード用フォルダを作成
            File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
            if (!filepath2.exists()) {
                filepath2.mkdir();
            }

            // フォルダ指定ダイアログを表示
            FolderDlgDisp();
        } else {
            // FlashAirの場合
            final NetworkInfo mWifi = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Card source: registers MyCallback before testing Wi-Fi. resetDefaultNetwork first
            // drops any earlier binding and tries to unregister the new callback; the resulting
            // IllegalArgumentException is caught there.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) { // 5.0以上の場合
                mFlag = true;
                if (mCallback == null) {
                    mCallback = new MyCallback();
                }

                // アクティビティ復帰時には切断
                resetDefaultNetwork();

                // WIFI接続時のコールバック設定
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest networkRequest = builder.build();
                ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(networkRequest, mCallback);
            }

            WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            // WIFIがオンになっている場合
            if (vWifiManager.isWifiEnabled() && (mWifi.isConnected() || mCallback != null)) {

                if(mProgressDlg != null && mProgressDlg.isShowing()){
                    mProgressDlg.dismiss();
                }
                // ファイルリスト取得
                getFileList(0);

            } else {
                // WIFIがオフになっている場合

                // WIFIオンにするスレッドを起動
                mwifiConnectThread = new Thread(new Runnable() {
                // Switches Wi-Fi on and waits 3000 ms for it to come up. The finally block posts
                // CONNECT_WIFI in every case, so the Wi-Fi screen opens even if enabling failed.
                public void run() {
                    try {
                        WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                        if(!vWifiManager.isWifiEnabled()) {
                            vWifiManager.setWifiEnabled(true);

                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                            }
                        }

                    } finally {
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
                    }
                }
                });

                mwifiConnectThread.start();
            }
        }
    }

    /**
     * WifiSelectActivityを起動します。
     */
    private void wifiConnectDisp(int pKbn) {
        // pKbn is passed on as KIDO_KBN: 0 from the connect button, and 1 after start-up found no
        // listing or had to switch Wi-Fi on.
        Intent wifintent = new Intent(FileListNIPPOU_TKKActivity.this,WifiSelectActivity.class);
        wifintent.putExtra("KIDO_KBN",pKbn);
        startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
    }

    /**
     * ダウンロードボタン押下時処理
     */
    private void downLoadFile() {
        // Counts checked items into mSelectCnt for the progress text, warns when none is checked,
        // and otherwise asks for confirmation before downLoadFileListThread runs.
        boolean bCheck = false;
        mSelectCnt = 0;

        // チェックチェック
        for(int i=0; i<mDispFileList.size(); i++) {
            ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
            if(ldi.isChecked()) {
                bCheck = true;
                mSelectCnt++;
            }
        }

        if(!bCheck) {
            // 未選択時アラートの表示
            MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                    getText(R.string.common_alert_title_warning),
                    getText(R.string.filelist_message_folder_notselect),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        } else {
            String sendMsg;
            // Backup mode changes the confirmation wording here and, later, the upload target.
            if(mDataSystem.getBackupSendFllg()) {
                // アップロードの確認メッセージ(バックアップ)
                sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);

            } else {
                // アップロードの確認メッセージ
                sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
            }

            // チェックがあるとき
            MessageDialog.showConfirmYesDialog(FileListNIPPOU_TKKActivity.this,
                getText(R.string.common_alert_title_question),
                sendMsg,
                new DialogInterface.OnClickListener() {
                    // Creates the work file folder before the thread copies into it; mkdir makes
                    // only the last level, so the parents must already exist.
                    public void onClick(DialogInterface dialog, int which) {
                        // ワーク用フォルダを作成
                        File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
                        if (!filepath1.exists()) {
                            filepath1.mkdir();
                        }
                        // The data folder gets one subfolder per upload, named by the timestamp,
                        // when the thread copies into it.
                        File filepath11 = new File(mPHOTOPLUS_DATA_PATH);
                        if (!filepath11.exists()) {
                            filepath11.mkdir();
                        }

                        // チェックしたファイルのダウンロード
                        downLoadFileListThread();
                    }
                });
        }
    }

    /**
     * 削除ボタン押下時処理
     */
    private void deleteFile() {
        // Same check-then-confirm flow as downLoadFile, ending in deleteFileThread instead of the
        // upload.
        boolean bCheck = false;

        // チェックチェック
        for(int i=0; i<mDispFileList.size(); i++) {
            ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
            if(ldi.isChecked()) {
                bCheck = true;
            }
        }

        if(!bCheck) {
            // 未選択時アラートの表示
            MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                    getText(R.string.common_alert_title_warning),
                    getText(R.string.filelist_message_file_notselect_delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        } else {
            // チェックがあるとき
            MessageDialog.showConfirmYesDialog(FileListNIPPOU_TKKActivity.this,
                getText(R.string.common_alert_title_question),
                getText(R.string.filelist_message_send_confirm_file_delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // チェックしたファイルの削除
                        deleteFileThread();
                    }
                });
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key acts like the back button: it closes the progress dialog, turns
        // Wi-Fi off and finishes. Returning true stops the default back handling; other keys
        // return false.
        boolean bReturn = false;

        // イベントキーが「戻る」の場合は、終了とする。
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mProgressDlg != null && mProgressDlg.isShowing()){
                mProgressDlg.dismiss();
            }

            // WIFIをOFF
            WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            vWifiManager.setWifiEnabled(false);

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) { // 5.0以上の場合
                // モバイルネットワークに再度接続
                setMobileNetwork();

            } else {
                finish();
            }

            bReturn = true;
        }

        return bReturn;

     }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Groups and order values place the items as back, download, date, connect, delete.
        // onPrepareOptionsMenu depends on that order because it works by index.
        super.onCreateOptionsMenu(menu);

        // ボタンタップ時の処理と関連付け、アイコン指定、文字列指定を実行します。
        // メニューIDを第2引数、メニュー順を第3引数、メニューの名称を第4引数に指定します。
        menu.add(0, MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        // アップロードボタン
        menu.add(1, MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(android.R.drawable.ic_menu_set_as);
        // 日付選択ボタン
        menu.add(2, MENU_DATESELECT, 2, getString(R.string.filelist_btn_select_date)).setIcon(android.R.drawable.ic_menu_agenda);

        // 接続ボタン
        // USBの場合
        if(mConnectKbn == 1) {
            menu.add(3, MENU_CONNECT, 3, getString(R.string.filelist_btn_usb)).setIcon(android.R.drawable.ic_menu_add);

        // FlashAirの場合
        } else if(mConnectKbn == 2) {
            menu.add(3, MENU_CONNECT, 3, getString(R.string.filelist_btn_wifi)).setIcon(android.R.drawable.ic_menu_add);
            // 削除ボタン
            menu.add(4, MENU_DELETE, 6, getString(R.string.filelist_btn_file_delete)).setIcon(android.R.drawable.ic_menu_agenda);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        super.onPrepareOptionsMenu(pMenu);

        // Items 0 to 3 take the enabled state of their buttons; item 4, delete, is not touched
        // here.
        int menuCount = pMenu.size();

        // 各メニューオプション個別処理
        for (int inx = 0; inx < menuCount; inx++) {
            switch (inx) {
            // 0: 戻るの処理
            case 0:
                pMenu.getItem(inx).setEnabled(findViewById(R.id.FileListNIPPOU_TKKBtnBack).isEnabled());
                break;

            // 1: アップロードの処理
            case 1:
                pMenu.getItem(inx).setEnabled(findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).isEnabled());
                break;

            // 2: 日付選択の処理
            case 2:
                pMenu.getItem(inx).setEnabled(findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).isEnabled());
                break;

            // 3: 接続の処理
            case 3:
                pMenu.getItem(inx).setEnabled(findViewById(R.id.FileListNIPPOU_TKKBtnConnect).isEnabled());
                break;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;

        // 選択されたメニューIDにより処理分岐する。
        // メニューID：戻る
        switch (item.getItemId()) {
        // Menu items click the real buttons, so the menu follows the buttons' handlers and their
        // mDeleteMode and mConnectKbn checks.
        case MENU_BACK:
            ((Button) findViewById(R.id.FileListNIPPOU_TKKBtnBack)).performClick();
            bReturn = true;
            break;

        // メニューID：アップロード
        case MENU_DOWNLOAD:
            ((Button) findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad)).performClick();
            bReturn = true;
            break;

        // メニューID：日付選択
        case MENU_DATESELECT:
            ((Button) findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate)).performClick();
            bReturn = true;
            break;

        // メニューID：接続
        case MENU_CONNECT:
            ((Button) findViewById(R.id.FileListNIPPOU_TKKBtnConnect)).performClick();
            bReturn = true;
            break;

        // メニューID：削除
        case MENU_DELETE:
            // Asks before deleting everything under the card root. Yes runs
            // FlashAirUtils.deleteAllFiles("/") off the UI thread and reports through
            // DELETE_FINISH or DELETE_ERROR; No only shows a cancel toast.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
            .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  Toast toast = Toast.makeText(FileListNIPPOU_TKKActivity.this, R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
                  toast.show();
                }
              }).setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mProgressDlg = ProgressDialog.show(FileListNIPPOU_TKKActivity.this, "", getText(R.string.message_deleting), true, false);
                    mProgressDlg.setCancelable(false);

                    mReadDetailThread = new Thread(new Runnable() {
                    public void run() {
                        Boolean result = FlashAirUtils.deleteAllFiles("/");

                        if(result) {
                            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);

                        } else {
                            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
                        }
                    }
                    });

                    mReadDetailThread.start();
                }
              });
            builder.show();
            bReturn = true;
            break;

        default:
            bReturn = super.onOptionsItemSelected(item);
            break;
        }

        return bReturn;
    }

    /**
     * エラーダイアログ表示処理
     */
    private void showErrorDialog() {
        // 表示メッセージ
        String errMsg = "";
        // 削除モードの場合
        if(mDeleteMode) {
            // USBの場合
            if(mConnectKbn == 1) {
                // In delete mode the source picks the text; other mConnectKbn values leave it
                // empty.
                errMsg = getText(R.string.message_usb_delete_error).toString();

            } else if(mConnectKbn == 2) {
                // FlashAirの場合
                errMsg = getText(R.string.message_flashair_delete_error).toString();
            }

        } else {
            // ステータスにより分岐
            switch(mUploadStatus) {
            // ダウンロードエラー
            case DOWNLOADING:
                // The status names the stage that was running when the worker failed. For example,
                // an exception while zipping leaves UPLOAD_PREP and shows that stage's text.
                errMsg = getText(R.string.message_downloading_error).toString();
                break;
            // 解析エラー
            case ANALYSIS:
                errMsg = getText(R.string.message_analysis_error).toString();
                break;
            // 準備エラー
            case UPLOAD_PREP:
                errMsg = getText(R.string.message_upload_prep_error).toString();
                break;
            // アップロードエラー
            case UPLOADING:
                errMsg = getText(R.string.message_uploading_error).toString();
                break;
            // アップロードNG
            case UPLOAD_NG:
                errMsg = getText(R.string.message_upload_ng_error).toString();
                break;
            // アップロードOK
            case UPLOAD_OK:
                errMsg = getText(R.string.message_upload_ok_error).toString();
                break;
            // バックアップアップロードNG
            case BACKUP_UPLOAD_NG:
                // For a rejected backup upload, the server message saved in mStrMsg is shown as it
                // is.
                errMsg = mStrMsg;
                break;
            }
        }

        // Dismissing the error finishes the activity in every case.
        MessageDialog.showAlertDialog(FileListNIPPOU_TKKActivity.this,
                getText(R.string.common_alert_title_error),
                errMsg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 終了
                        finish();
                    }
                });
    }

    /**
     * ファイルリストを取得します。
     * @param kbn 呼出区分
     */
    private void getFileList(final int kbn) {
        // 進捗状況表示ダイアログ生成
        mProgressDlg = new ProgressDialog(this);

        // 状態表示とキャンセルボタン設置
        mProgressDlg.setMessage(getText(R.string.message_downloading));
        // Cancel only sets mCancelFlg. The worker checks it once per file, so the file in progress
        // completes first and the finish message still follows.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
            getText(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    mCancelFlg = true;
                }
            });
        mProgressDlg.show();

        // Reset after the dialog is shown but before the worker starts, so an earlier cancel does
        // not stop this run.
        mCancelFlg = false;

        // キャンセルボタンの処理定義
        Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        // The button's click listener is replaced after show, so a cancel tap only sets the flag
        // and leaves the dialog open; the worker's finish message closes it.
        dlgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mCancelFlg = true;
            }
        });

        // スレッド実行
        mListGetThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // WIFI接続を待つ
                    long start = System.currentTimeMillis();
                    // Waits up to 10000 ms for MyCallback.onAvailable to clear mFlag. If mFlag was
                    // never set, as below API 21, the loop exits at once.
                    while(mFlag == true) {
                        long end = System.currentTimeMillis();
                        if(end - start > 10000) {
                            mFlag = false;
                        }
                    }

                    // 作業用フォルダを作成
                    File filepath = new File(mPHOTOPLUS_WORK_PATH);
                    if (!filepath.exists()) {
                        filepath.mkdir();
                    }

                    // ダウンロード用フォルダを作成
                    File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
                    if (!filepath1.exists()) {
                        filepath1.mkdir();
                    }

                    // ファイルリスト取得する。
                    mFlashAirFileList = FlashAirUtils.getNIPPOU_TKKFileList("/");

                } finally {
                    // ファイルリストがある場合
                    if(mFlashAirFileList != null) {
                        // ファイルリストを日付によって並び変え
                        Collections.sort(mFlashAirFileList,new NameComparatorInfo());
                        // The list is sorted newest date first before details are fetched.
                        // getDetailFileNIPPOU_TKK is given the download folder for each file, and
                        // the progress reads n/total, for example 1/5 for the first of five.
                        int cnt = 0;
                        for(FlashAirFileInfo value : mFlashAirFileList) {
                            // メッセージ表示
                            mStrMsg = getString(R.string.message_downloading);
                            mStrMsg = mStrMsg + String.valueOf(cnt+1) + "/" + String.valueOf(mFlashAirFileList.size());
                            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                            // キャンセルの場合
                            if(mCancelFlg){
                                break;
                            }

                            // ファイルの個別のリスト取得
                            FlashAirUtils.getDetailFileNIPPOU_TKK(value,mPHOTOPLUS_DOWNLOAD_PATH);
                            cnt++;
                        }

                        // ファイルリスト取得メソッド呼び出し
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);

                    } else {
                        // ファイルリストが無い場合で、初回取得の場合
                        if(kbn == 0) {
                            // WIFI起動
                            WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                            // kbn 0 is the start-up call. No listing means the card was not
                            // reached, so Wi-Fi is switched on if needed and WifiSelectActivity is
                            // opened.
                            if(!vWifiManager.isWifiEnabled()) {
                                vWifiManager.setWifiEnabled(true);

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                }
                            }

                            mProgressDlg.dismiss();

                            // WIFI接続ダイアログ表示
                            wifiConnectDisp(1);

                        } else if(kbn == 1) {
                            // プロセスダイアログを閉じてリストを表示
                            mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
                            // kbn 1 follows WifiSelectActivity. Empty lists are shown on the UI
                            // thread instead of retrying.
                            mDispFileList = new ArrayList<ListDetailItem>();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgressDlg.dismiss();
                                    dispFileList();
                                }});

                        } else if(kbn == 2) {
                            mProgressDlg.dismiss();
                        }
                    }
                 }
            }
        });
       mListGetThread.start();
    }

    /**
     * ファイルリストダウンロードスレッド
     */
    @SuppressLint("NewApi")
    private void downLoadFileListThread() {

        // Runs the whole upload on one worker: copy and parse each checked file, write both XML
        // files, leave Wi-Fi for mobile data, zip, stage copies, upload and record the result.
        // mUploadStatus moves through DOWNLOADING, ANALYSIS, UPLOAD_PREP and UPLOADING to a
        // result, and the finally block reports with one message code.
        mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_downloading), true, false);
        mProgressDlg.setCancelable(false);

        // 現在時刻の取得
        mSekoDateTime = System.currentTimeMillis();
        // Cleared for each run so the XML files hold only this run's records.
        mPileDataList = new ArrayList<PileData>();

        mListGetThread = new Thread(new Runnable() {
        public void run() {
            ListDetailItem ldi = null;
            boolean noDataFlg = false;
            boolean bResult = true;
            int cnt = 0;

            // ステータス：ダウンロード
            mUploadStatus = UploadStatus.DOWNLOADING;

            try {
                // ダウンロードチェックされたファイルを取得する。
                for(int i=0; i<mDispFileList.size(); i++) {
                    ldi = (ListDetailItem) mDispFileList.get(i);
                    PileData mPileData = null;

                    if(ldi.isChecked()) {
                        // cnt counts checked items only, so the text reads 2/3 for the second of
                        // three checked files even when unchecked rows lie between them.
                        cnt++;
                        // 進捗表示
                        mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt), cnt, mSelectCnt);
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                        // USBの場合
                        if(mConnectKbn == 1) {
                            // ドキュメントフォルダを選択した場合
                            if(mPickedDir != null) {
                                // Document tree: copies from the content URI into the work file
                                // folder.
                                mPileData = downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);

                            // SDカードの場合
                            } else if(mDirPath.equals("") == false) {
                                // SD folder: copies mDirPath/name into the work file folder.
                                mPileData = downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
                            }

                        // FlashAirの場合
                        } else if(mConnectKbn == 2) {
                            // Card: copies the file already fetched into the download folder on to
                            // the work file folder.
                            mPileData = downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_DOWNLOAD_PATH);
                        }

                        // One entry per checked row, so PileCount in resdata.xml equals the number
                        // of checked rows.
                        mPileDataList.add(mPileData);
                    }
                }

                // 各データパラメータ設定
                // ステータス変更：解析
                mUploadStatus = UploadStatus.ANALYSIS;
                mStrMsg = getText(R.string.message_analysis).toString();
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                // ユニークファイル名を作成
                Date date = new Date();
                // A 17-digit timestamp to the millisecond. It names the zip and the data
                // subfolder, and becomes the kouban when no project number was passed.
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                String fileNm = f.format(date);

                // 工番が入っていない場合はファイル名を工番として設定
                String kouban;
                // An empty project number falls back to the timestamp, so the Kouban element has a
                // value.
                if(mPHOTO_PROJECTNO.equals("")) {
                    kouban = fileNm;
                } else {
                    kouban = mPHOTO_PROJECTNO;
                }

                // リストデータとしてXMLを保存
                savePileListXML();
                // 送信結果としてXMLを保存(実際の送信ステータスは転送後に再構成)
                saveResDataXML(kouban, fileNm + ".zip", false);
                // ステータス変更：送信準備
                mUploadStatus = UploadStatus.UPLOAD_PREP;
                mStrMsg = getText(R.string.message_upload_prep).toString();
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
                // ネットワーク復帰
                resetDefaultNetwork();

                // WIFIをオフにする
                WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                // Leaves the card network before uploading: the process is unbound, Wi-Fi is
                // turned off, and the loop below waits for mobile data.
                vWifiManager.setWifiEnabled(false);

                // モバイルネットワーク使用
                ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // モバイルネットワークが復帰する時間を待つ
                long start = System.currentTimeMillis();
                // Polls until mobile data is connected, the device reports no mobile network, or
                // 10000 ms pass; the upload is tried in all three cases.
                while(true) {
                    mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if(mobile == null || mobile.isConnected()) {
                        break;
                    }
                    long end = System.currentTimeMillis();
                    if(end - start > 10000) {
                        break;
                    }
                }

                // ファイルリストZip
                ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH + fileNm + ".zip");
                // ワークファイル送信用コピー
                File f1 = new File(mDataSystem.getSendWorkPath());
                // The send work folder gets a fresh UUID subfolder holding the data zip and both
                // XML files. That subfolder is zipped again into strSendFile, so the upload is a
                // zip that contains a zip.
                if (!f1.exists()) {
                    f1.mkdir();
                }
                String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";
                UUID uniqueid = UUID.randomUUID();
                String strWorkPath =  mDataSystem.getSendWorkPath() + uniqueid.toString();
                File f2 = new File(strWorkPath);
                if (!f2.exists()) {
                    f2.mkdir();
                }
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", strWorkPath + "/" + fileNm + ".zip");
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", strWorkPath + "/" + "pilelist.xml");
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", strWorkPath + "/" + "resdata.xml");
                // データフォルダへコピー
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm + ".zip");
                // A second set of copies goes under the data folder in a subfolder named by the
                // timestamp, and stays there whatever the upload result.
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/" + "pilelist.xml");
                FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/" + "resdata.xml");

                // strSendFile sits beside the UUID folder, not inside it, so the outer zip does
                // not contain itself.
                ZipUtil.ZipFolder2(strWorkPath, strSendFile);

                // アップロード
                mStrMsg = getText(R.string.message_uploading).toString();
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
                mUploadStatus = UploadStatus.UPLOADING;

                // バックアップアップロード用のステータスを取得
                if(mDataSystem.getBackupSendFllg()) {
                    // Backup target: the reply is parsed as JSON. resultCd 00 is success; any
                    // other code keeps the reply's message for showErrorDialog and marks the run
                    // failed.
                    DataBackupSend dataBackkupSend = new DataBackupSend();
                    String result = dataBackkupSend.sendBackupSetting(uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO);
                    JSONObject json = new JSONObject(result);

                    if(json.getString("resultCd").equals("00")) {
                        mUploadStatus = UploadStatus.BACKUP_UPLOAD_OK;

                    } else {
                        // エラーメッセージを保持
                        mUploadStatus = UploadStatus.BACKUP_UPLOAD_NG;
                        mStrMsg = json.getString("message");
                        bResult = false;
                    }

                } else {
                    // 本体への送信の場合
                    // アップロードのハッシュ値を取得
                    String Hash = ComputeHash.ComputeFileHashMD5(strSendFile);

                    // Main server: the MD5 of the outer zip is sent with fixed mode and dkey
                    // values and the zip name. uploadFile returning 0 means success; any other
                    // answer sets UPLOAD_NG but the run still ends as DOWNLOAD_FINISH with the
                    // failure wording.
                    HashMap<String, String> paraMapFile = new HashMap<String, String>();
                    paraMapFile.put("mode", "usdata");    // データ種別
                    paraMapFile.put("hash", Hash);        // ハッシュ値
                    paraMapFile.put("dkey", "0");         // D-KEY
                    paraMapFile.put("upfilenm", fileNm + ".zip");

                    // 本体への送信の場合
                    mInternetAccess = new InternetAccess(mDataSystem, true);
                    if(("0").equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))) {
                        mUploadStatus = UploadStatus.UPLOAD_OK;

                    } else {
                        mUploadStatus = UploadStatus.UPLOAD_NG;
                    }
                }

                // 送信結果が成功の場合
                if(mUploadStatus == UploadStatus.UPLOAD_OK) {
                    // 送信結果としてXMLを保存
                    saveResDataXML(kouban, fileNm + ".zip", true);
                    // Only a main-server success rewrites resdata.xml with SendStatus 1 and
                    // refreshes the data-folder copy. The copy inside the uploaded bundle keeps 0,
                    // and a backup success keeps 0 in both.
                    FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/" + "resdata.xml");
                }

            } catch (Exception e) {
                // Any exception, including one from the XML writers, the copies or JSON parsing,
                // ends as DOWNLOAD_ERROR, and showErrorDialog reads the stage from mUploadStatus.
                bResult = false;
                e.printStackTrace();

            } finally {
                if(noDataFlg) {
                    // ダウンロード対象データなし
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND);

                } else if(bResult) {
                    // 成功
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);

                } else {
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
                }
            }
        }});

        mListGetThread.start();
    }

    /**
     * データのダウンロード処理を実行します。
     * @param   fileInfo FlashAir情報（リスト情報）
     * @param   workPath　ワークパス
     * @param   srcPath　コピー元パス
     * @return  PileData
     */
    private PileData downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath, String srcPath) throws IOException {
        // Copies srcPath+name to workPath+name, parses that copy into PileData, and stamps the
        // location found for mSekoDateTime, or empty strings and 0 satellites when none is found.
        // A copy failure becomes an IOException that ends the pipeline.
        try {
            // ダウンロードファイルを転送先フォルダ上にコピー
            FileAccess.copyFile(srcPath + fileInfo.mFileNo,
                    workPath + fileInfo.mFileNo);

        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }

        // 個別ファイルの情報を取得
        PileData mPileData = FlashAirUtils.getPileDataNIPPOU_TKK(workPath + fileInfo.mFileNo);

        // 位置情報取得
        if(!mGpsLocations.getLocationInfo(mSekoDateTime)) {
            mPileData.setGPS_LATITUDE("");
            mPileData.setGPS_LONGITUDE("");
            mPileData.setGPS_SATELLITECNT(0);
            mPileData.setGPS_DATE("");

        } else {
            mPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
            mPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
            mPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
            mPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
        }

        return mPileData;
    }

    /**
     * データのダウンロード処理を実行します。
     * @param   pfileInfo FlashAir情報（リスト情報）
     * @param   workPath　ワークパス
     * @return  PileData
     */
    private PileData downLoadFileUsbDocument(FlashAirFileInfo pfileInfo, String workPath) throws IOException {
        // Copies through the content resolver under the document's own name, then parses workPath
        // + mFileNo. readDetailFileUsb set mFileNo to that same name, so both refer to one file.
        // Any failure, including the RuntimeException from copyFile, becomes an IOException.
        try {
            // ダウンロードファイルを転送先フォルダ上にコピー
            File lDestFile =  new File(workPath + pfileInfo.mLogFile.getName());
            copyFile(pfileInfo.mLogFile.getUri(), lDestFile);

            // 個別ファイルの情報を取得
            PileData mPileData = FlashAirUtils.getPileDataNIPPOU_TKK(workPath + pfileInfo.mFileNo);

            // 位置情報取得
            if(!mGpsLocations.getLocationInfo(mSekoDateTime)) {
                mPileData.setGPS_LATITUDE("");
                mPileData.setGPS_LONGITUDE("");
                mPileData.setGPS_SATELLITECNT(0);
                mPileData.setGPS_DATE("");

            } else {
                mPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
                mPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
                mPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
                mPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
            }

            return mPileData;

        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * データのダウンロード処理を実行します。
     * @param   pfileInfo FlashAir情報（リスト情報）
     * @param   workPath　ワークパス
     * @return  PileData
     */
    private PileData downLoadFileUsb(FlashAirFileInfo pfileInfo, String workPath) throws IOException {
        // Same as the document variant but reads from the SD folder, adding a separator, for
        // example /sd/data + / + a.bin.
        try {
            // ダウンロードファイルを転送先フォルダ上にコピー
            FileAccess.copyFile(mDirPath + "/" + pfileInfo.mFileNo,
                    workPath + pfileInfo.mFileNo);

            // 個別ファイルの情報を取得
            PileData mPileData = FlashAirUtils.getPileDataNIPPOU_TKK(workPath + pfileInfo.mFileNo);

            // 位置情報取得
            if(!mGpsLocations.getLocationInfo(mSekoDateTime)) {
                mPileData.setGPS_LATITUDE("");
                mPileData.setGPS_LONGITUDE("");
                mPileData.setGPS_SATELLITECNT(0);
                mPileData.setGPS_DATE("");

            } else {
                mPileData.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
                mPileData.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
                mPileData.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
                mPileData.setGPS_DATE(mGpsLocations.getLOADDATE());
            }

            return mPileData;

        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * リストデータを表示します。
     */
    private void dispFileList() {

        // Rebuilds the shown list from mFlashAirFileList with every check cleared, drops entries
        // whose file name is null, and sorts newest date first. A new adapter is needed because
        // ArrayAdapter keeps the list object it was given, and this line replaces mDispFileList.
        mDispFileList = new ArrayList<ListDetailItem>();
        if (mFlashAirFileList != null) {
            // リストデータをクラス型にして、リスト表示用データの入れ物に設定
            for (int i = 0; i < mFlashAirFileList.size(); i++) {
                ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
                if(dataDetailItem.FILE_NO() != null) {
                    dataDetailItem.setChecked(false);
                    mDispFileList.add(dataDetailItem);
                }
            }

            // リストデータを日付により並び替え
            Collections.sort(mDispFileList,new NameComparatorDisp());
        }

        // 指定したリストレイアウトの各行1つ分のViewを生成
        mListView.setAdapter(new ListViewAdapter(this));
        // データ変更通知(画面の再表示)
        ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * リストデータを保存します。
     * @throws Exception
     */
    private void savePileListXML() throws Exception {
        // ドキュメントビルダーファクトリを生成
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Writes one PileData element per entry of mPileDataList, with ten child elements, to
        // pilelist.xml in the work folder, indented by 2 spaces. Any failure is rethrown as a
        // plain Exception without the original as its cause.
        DocumentBuilder builder;

        try {
            // ドキュメントビルダーを生成
            builder = dbFactory.newDocumentBuilder();

            // 新規Documentオブジェクトを生成
            Document document = builder.newDocument();

            // ルートエレメント
            Element root = document.createElement("PileDataList");

            // Entries follow the order of the checked rows, which is the shown newest-first order.
            for(PileData dataValue : mPileDataList) {
                // リストデータ:PileData
                // 要素を作成
                Element dataPile = document.createElement("PileData");

                // PileNo
                Element PileNo = document.createElement("PileNo");
                Text txtPileNo = document.createTextNode(dataValue.getmPileNo());
                PileNo.appendChild(txtPileNo);
                // Depth
                Element Depth = document.createElement("Depth");
                Text txtDepth = document.createTextNode(dataValue.getmDepth());
                Depth.appendChild(txtDepth);
                // Pressure
                Element Pressure = document.createElement("Pressure");
                Text txtPressure = document.createTextNode(dataValue.getmPressure());
                Pressure.appendChild(txtPressure);
                // RotationCount
                Element RotationCount = document.createElement("RotationCount");
                Text txtRotationCnt = document.createTextNode(dataValue.getmRotationCount());
                RotationCount.appendChild(txtRotationCnt);
                // TotalFlow
                Element TotalFlow = document.createElement("TotalFlow");
                Text txtTotalFlow = document.createTextNode(dataValue.getmTotalFlow());
                TotalFlow.appendChild(txtTotalFlow);
                // Torque
                Element Torque = document.createElement("Torque");
                Text txtTorque = document.createTextNode(dataValue.getmTorque());
                Torque.appendChild(txtTorque);
                // SekoDate
                Element SekoDate = document.createElement("SekoDate");
                Text txtSekoDate = document.createTextNode(dataValue.getmSekoDate());
                SekoDate.appendChild(txtSekoDate);
                // Latitude
                Element Latitude = document.createElement("Latitude");
                Text txtLatitude = document.createTextNode(dataValue.getGPS_LATITUDE());
                Latitude.appendChild(txtLatitude);
                // Longitude
                Element Longitude = document.createElement("Longitude");
                Text txtLongitude = document.createTextNode(dataValue.getGPS_LONGITUDE());
                Longitude.appendChild(txtLongitude);
                // Datetime
                Element Datetime = document.createElement("Datetime");
                Text txtDatetime = document.createTextNode(dataValue.getGPS_DATE());
                Datetime.appendChild(txtDatetime);

                // ノードを追加
                dataPile.appendChild(PileNo);
                dataPile.appendChild(Depth);
                dataPile.appendChild(Pressure);
                dataPile.appendChild(RotationCount);
                dataPile.appendChild(TotalFlow);
                dataPile.appendChild(Torque);
                dataPile.appendChild(SekoDate);
                dataPile.appendChild(Latitude);
                dataPile.appendChild(Longitude);
                dataPile.appendChild(Datetime);

                root.appendChild(dataPile);
            }
            document.appendChild(root);

            // Documentオブジェクトをファイルに出力
            TransformerFactory tfFactory = TransformerFactory.newInstance();
            Transformer transformer = tfFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            // Sets a 2-space indent through the Xalan-specific output key, in addition to INDENT
            // yes.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

        } catch (Exception e) {
            throw new Exception();
        }
    }

    /**
     * 送信結果を保存します。
     * @param pKouban ID
     * @param pFileNm ファイル名
     * @param pResult 送信結果
     * @throws Exception
     */
    private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception {
        // ドキュメントビルダーファクトリを生成
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Writes one ResData element to resdata.xml in the work folder: fixed machine and maker
        // codes, earliest construction time, current time, record count, kouhou, kouban, zip name,
        // send status, the caller's photo and project fields, and location. On a main-server
        // success it runs twice, and the second file replaces the first.
        DocumentBuilder builder;

        try {
            // 日時の初期値をセット
            String WorkDate = "2999/01/01 00:00";

            // ドキュメントビルダーを生成
            builder = dbFactory.newDocumentBuilder();

            // 新規Documentオブジェクトを生成
            Document document = builder.newDocument();

            // ルートエレメント
            Element root = document.createElement("ResData");

            // 要素を作成
            // MachineType
            Element MachineType = document.createElement("MachineType");
            Text txtMachineType = document.createTextNode("04");
            MachineType.appendChild(txtMachineType);
            // MakerId
            Element MakerId = document.createElement("MakerId");
            Text txtMakerId = document.createTextNode("NP");
            MakerId.appendChild(txtMakerId);

            // Each record's SekoDate must parse as yyyy/MM/dd HH:mm; a value that does not parse
            // throws and fails the whole write.
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            // SekoDate(最も古い施工日時)
            Element SekoDate = document.createElement("SekoDate");
            // Keeps the earliest parsed time: WorkDate starts at the literal set above, and any
            // earlier record replaces it. With one record, that record's time is written.
            // downLoadFile ensures at least one checked row, so get(0) below has an entry.
            for(PileData dataValue : mPileDataList) {
                if (f1.parse(WorkDate).after(f1.parse(dataValue.getmSekoDate()))) {
                    WorkDate = dataValue.getmSekoDate();
                }
            }
            Text txtSekoDate = document.createTextNode(WorkDate);
            SekoDate.appendChild(txtSekoDate);

            // TakeDate
            // 現在日時の取得
            Date date = new Date();
            SimpleDateFormat f2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Element TakeDate = document.createElement("TakeDate");
            Text txtTakeDate = document.createTextNode(f2.format(date));
            TakeDate.appendChild(txtTakeDate);
            // PileCount
            Element PileCount = document.createElement("PileCount");
            Text txtPileCount = document.createTextNode(String.valueOf(mPileDataList.size()));
            PileCount.appendChild(txtPileCount);
            // Kouban
            Element Kouban = document.createElement("Kouban");
            Text txtKouban = document.createTextNode(pKouban);
            Kouban.appendChild(txtKouban);
            // DataFile
            Element DataFile = document.createElement("DataFile");
            Text txtDataFile = document.createTextNode(pFileNm);
            DataFile.appendChild(txtDataFile);
            // SendStatus
            String result = "";
            // SendStatus is 1 only for the second call after a main-server success, and 0
            // otherwise.
            if(pResult) {
                result = "1";
            } else {
                result = "0";
            }

            Element SendStatus = document.createElement("SendStatus");
            Text txtSendStatus = document.createTextNode(result);
            SendStatus.appendChild(txtSendStatus);
            // Kouhou
            Element Kouhou = document.createElement("Kouhou");
            // Kouhou comes from the first record only.
            Text txtKouhou = document.createTextNode(mPileDataList.get(0).getmKouhou());
            Kouhou.appendChild(txtKouhou);
            // 呼出元の写真・工事情報
            Element unique_id = document.createElement("PhotoUniqueID");
            Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
            unique_id.appendChild(txtUnique_id);
            Element userid = document.createElement("PhotoUserID");
            Text txtUserid = document.createTextNode(mPhoto_userid);
            userid.appendChild(txtUserid);
            Element projectnm = document.createElement("PhotoProjectNm");
            Text txtPhotoProjectNm = document.createTextNode(mPHOTO_PROJECTNM);
            projectnm.appendChild(txtPhotoProjectNm);
            Element projectaddress = document.createElement("PhotoProjectAddress");
            Text txtProjectAddress = document.createTextNode(mPHOTO_PROJECTADDRESS);
            projectaddress.appendChild(txtProjectAddress);
            Element projectno = document.createElement("PhotoProjectNo");
            Text txtPhotoProjectNo = document.createTextNode(mPHOTO_PROJECTNO);
            projectno.appendChild(txtPhotoProjectNo);

            // Latitude,Longitude,Satellitecnt,Datetime
            Element Latitude = document.createElement("Latitude");
            Element Longitude = document.createElement("Longitude");
            Element Satellitecnt = document.createElement("Satellitecnt");
            Element Datetime = document.createElement("Datetime");
            // 位置情報取得
            if(!mGpsLocations.getLocationInfo(mSekoDateTime)) {
                Text txtLatitude = document.createTextNode("");
                Text txtLongitude = document.createTextNode("");
                Text txtSatellitecnt = document.createTextNode("0");
                Text txtDatetime = document.createTextNode("");

                Latitude.appendChild(txtLatitude);
                Longitude.appendChild(txtLongitude);
                Satellitecnt.appendChild(txtSatellitecnt);
                Datetime.appendChild(txtDatetime);

            } else {
                Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
                Text txtLongitude = document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
                Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
                Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());

                Latitude.appendChild(txtLatitude);
                Longitude.appendChild(txtLongitude);
                Satellitecnt.appendChild(txtSatellitecnt);
                Datetime.appendChild(txtDatetime);
            }

            // ノードを追加
            root.appendChild(MachineType);
            root.appendChild(MakerId);
            root.appendChild(SekoDate);
            root.appendChild(TakeDate);
            root.appendChild(PileCount);
            root.appendChild(Kouhou);
            root.appendChild(Kouban);
            root.appendChild(DataFile);
            root.appendChild(SendStatus);
            root.appendChild(unique_id);
            root.appendChild(userid);
            root.appendChild(projectnm);
            root.appendChild(projectaddress);
            root.appendChild(projectno);
            root.appendChild(Latitude);
            root.appendChild(Longitude);
            root.appendChild(Satellitecnt);
            root.appendChild(Datetime);

            document.appendChild(root);

            // Documentオブジェクトをファイルに出力
            TransformerFactory tfFactory = TransformerFactory.newInstance();
            Transformer transformer = tfFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));

        } catch (Exception e) {
            throw new Exception();
        }
    }

    /**
     * ファイルリスト削除処理
     */
    private void deleteFileThread() {
        // Deletes each checked file through the branch for the current source, then leaves the
        // card network as the upload does. The first failure stops the loop and reports
        // DELETE_ERROR, and files already deleted stay deleted.
        mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_deleting), true, false);
        mProgressDlg.setCancelable(false);

        mDeleteThread = new Thread(new Runnable() {
        public void run() {
            boolean bResult = false;

            try {
                ListDetailItem ldi = null;

                // チェックされたファイルを削除する。
                for(int i=0; i<mDispFileList.size(); i++) {
                    ldi = (ListDetailItem) mDispFileList.get(i);

                    if(ldi.isChecked()) {
                        // USBの場合
                        if(mConnectKbn == 1) {
                            // ドキュメントフォルダを選択した場合
                            if(mPickedDir != null) {
                                // A document-tree source deletes through the DocumentFile;
                                // otherwise the USB source deletes through the file path.
                                deleteFileUsbDocument(ldi.getFlashAirFileInfo());

                            } else {
                                deleteFileUsb(ldi.getFlashAirFileInfo());
                            }

                        // FlashAirの場合
                        } else if(mConnectKbn == 2) {
                            deleteFileFlashAir(ldi.getFlashAirFileInfo());
                        }
                    }
                }

                // ネットワーク復帰
                resetDefaultNetwork();

                // WIFIをオフにする
                WifiManager vWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                vWifiManager.setWifiEnabled(false);

                // モバイルネットワーク使用
                ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // モバイルネットワークが復帰する時間を待つ
                long start = System.currentTimeMillis();
                // Same 10000 ms wait for mobile data as in the upload.
                while(true) {
                    mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if(mobile == null || mobile.isConnected()) {
                        break;
                    }
                    long end = System.currentTimeMillis();
                    if(end - start > 10000) {
                        break;
                    }
                }

                // Reached only when every checked file was deleted without an exception.
                bResult = true;

            } catch (Exception e) {
                bResult = false;
                e.printStackTrace();

            } finally {
                if(bResult) {
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);

                } else {
                    mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
                }
            }
        }});

        mDeleteThread.start();
    }

    /**
     * データの削除処理をFlashAir上で実行します。
     * @param   pfileInfo FlashAir情報（リスト情報）
     */
    private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {
        // FlashAirUtils.deleteFile is given an empty folder and the file name; a false result
        // becomes an IOException, so the delete loop stops.
        Boolean result = FlashAirUtils.deleteFile("", pfileInfo.mFileNo);

        if(!result) {
            throw new IOException();
        }
    }

    /**
     * データの削除処理をDocumentフォルダにて実行します。
     * @param   pfileInfo FlashAir情報（リスト情報）
     */
    private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo) throws IOException {
        try {
            // Deletes through the DocumentFile kept in mLogFile; only an exception from delete
            // counts as a failure here.
            pfileInfo.mLogFile.delete();

        }catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * データの削除処理を外部フォルダにて実行します。
     * @param   pfileInfo FlashAir情報（リスト情報）
     */
    private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {
        try {
            // The path is mDirPath joined directly to the file name; a file that does not exist is
            // skipped without error.
            File filepath = new File(mDirPath + pfileInfo.mFileNo);
            // 対象ファイルを削除
            if (filepath.exists()) {
                FileAccess.deleteFile(filepath);
            }

        } catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * フォルダ選択ダイアログを表示します。
     */
    public void FolderDlgDisp() {
        // Android5.0未満の場合
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            // Up to API 20, a FolderSelectDialog rooted at external storage is shown and answers
            // through onClickFolderSelect. From API 21, the system tree picker answers through
            // onActivityResult, and the reading dialog stays until that result arrives.
            if(mProgressDlg != null && mProgressDlg.isShowing()){
                mProgressDlg.dismiss();
            }

            FolderSelectDialog dialog = new FolderSelectDialog(this);
            dialog.setOnFolderSelectDialogListener(this);
            String strPath = Environment.getExternalStorageDirectory().getPath();
            dialog.show(strPath);

        // Android5.0以上の場合
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
        }
    }

    /**
     * フォルダ選択ダイアログでフォルダを選択した場合
     */
    @Override
    public void onClickFolderSelect(File file) {
        // Starts from empty lists; a null file means the chooser was cancelled.
        mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
        mDispFileList = new ArrayList<ListDetailItem>();

        if(file != null) {
            mDirPath = "";
            File selectDir = new File(file.getAbsolutePath());

            if (selectDir.exists()) {
                mDirFileList = new ArrayList<DocumentList>();

                // Only ".bin" files directly under the chosen folder are collected, as in the
                // document-tree branch. mDirPath is set only when at least one was found.
                for(final File value : selectDir.listFiles()) {
                    if(value.isDirectory() == false && value.getName().toLowerCase(Locale.JAPANESE).contains(".bin"))
                    {
                        // ファイルの場合
                        DocumentList dList = new DocumentList(value);
                        mDirFileList.add(dList);
                    }
                }

                // 取得したものがある場合
                if(mDirFileList.size() > 0) {
                    // 各ボタン使用可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(true);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(true);

                    // フォルダパスを取得
                    mDirPath = file.getAbsolutePath();
                    // Reverse name order, for example b.bin before a.bin. readDetailFileUsb then
                    // parses the files and sorts them again by date.
                    Collections.sort(mDirFileList,new FileComparator());
                    // 再取得
                    readDetailFileUsb();

                } else {
                    // 取得したものが無い場合
                    // 各ボタン使用不可
                    findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                    findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                    Toast.makeText(FileListNIPPOU_TKKActivity.this,getString(R.string.filelist_message_data_notfound),Toast.LENGTH_SHORT).show();

                    // ファイルリストを表示
                    dispFileList();
                }

            } else {
                // フォルダが存在しない場合
                // 各ボタン使用不可
                findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
                findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

                Toast.makeText(FileListNIPPOU_TKKActivity.this,getString(R.string.filelist_message_data_notfound),Toast.LENGTH_SHORT).show();

                // ファイルリストを表示
                dispFileList();
            }

        } else {
            // フォルダ未選択
            // 各ボタン使用不可
            findViewById(R.id.FileListNIPPOU_TKKBtnDownLoad).setEnabled(false);
            findViewById(R.id.FileListNIPPOU_TKKBtnSelectDate).setEnabled(false);

            Toast.makeText(FileListNIPPOU_TKKActivity.this,getString(R.string.filelist_message_cancel),Toast.LENGTH_SHORT).show();

            // ファイルリストを表示
            dispFileList();
        }
    }

    /**
     * ファイル詳細を取得します。
     */
    private void readDetailFile() {
        // 進捗状況表示ダイアログ生成
        mProgressDlg = new ProgressDialog(this);

        // 状態表示とキャンセルボタン設置
        mProgressDlg.setMessage(getText(R.string.message_downloading));
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
            getText(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    mCancelFlg = true;
                }
            });
        mProgressDlg.show();

        mCancelFlg = false;

        // キャンセルボタンの処理定義
        Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        dlgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mCancelFlg = true;
            }
        });

        // スレッド実行
        mReadDetailThread = new Thread(new Runnable() {
        // Fetches details only for entries still lacking a pile number, so a reload skips those
        // already filled. cnt counts every entry, skipped or not, so the text runs from 1/total to
        // total/total.
        public void run() {
            int cnt = 0;
            // リストファイルから取得
            for(FlashAirFileInfo value : mFlashAirFileList) {
                // メッセージ表示
                mStrMsg = getString(R.string.message_downloading);
                mStrMsg = mStrMsg + String.valueOf(cnt+1) + "/" + String.valueOf(mFlashAirFileList.size());
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                // キャンセルの場合
                if(mCancelFlg){
                    break;
                }

                cnt++;

                if(value.mPileNo == null) {
                    // ファイルの個別のリスト取得
                    FlashAirUtils.getDetailFileNIPPOU_TKK(value,mPHOTOPLUS_DOWNLOAD_PATH);
                }
            }

            // Posts LISTGET_FINISH, whose handler redraws only if the progress dialog is still
            // open.
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
        }});

        mReadDetailThread.start();
    }

    /**
     * ファイル詳細を取得します。
     */
    private void readDetailFileUsb() {
        // 進捗状況表示ダイアログ生成
        mProgressDlg = new ProgressDialog(this);

        // 状態表示とキャンセルボタン設置
        mProgressDlg.setMessage(getText(R.string.message_downloading));
        mProgressDlg.setCancelable(false);
        mProgressDlg.setIndeterminate(true);
        mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
            getText(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    mCancelFlg = true;
                }
            });
        mProgressDlg.show();

        mCancelFlg = false;

        // Kept across calls, so each read appends newly parsed files to the entries already
        // listed.
        if(mFlashAirFileList == null) {
            mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
        }

        // スレッド実行
        mReadDetailThread = new Thread(new Runnable() {
        // Parses each source entry whose read mark is false: copies it into the download folder,
        // reads header and records with readFile, and appends the result. The mark prevents a
        // second parse, so a reload only sorts and redraws.
        public void run() {
            int cnt = 0;

            SimpleDateFormat f1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            try {
                if(mPickedDir != null) {
                    // ドキュメントフォルダを選択した場合
                    // リストファイルから取得
                    for(DocumentList value : mDocumentList) {
                        // メッセージ表示
                        mStrMsg = getString(R.string.message_downloading);
                        mStrMsg = mStrMsg + String.valueOf(cnt+1) + "/" + String.valueOf(mDocumentList.size());
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                        // キャンセルの場合
                        if(mCancelFlg){
                            break;
                        }

                        cnt++;

                        if(value.getReadKbn() == false) {
                            // ダウンロードファイルを転送先フォルダ上にコピー
                            File lDestFile =  new File(mPHOTOPLUS_DOWNLOAD_PATH + value.getDIRFile().getName());
                            // copyFile throws a RuntimeException on failure; the outer catch logs
                            // it and ends the loop early, and READDETAIL_FINISH is still posted.
                            copyFile(value.getDIRFile().getUri(), lDestFile);

                            FlashAirFileInfo mFlashAirFileInfo = new FlashAirFileInfo();
                            mFlashAirFileInfo.setFileNo(value.getDIRFile().getName());
                            // mLogFile keeps the document handle so download and delete can reach
                            // the original through its URI.
                            mFlashAirFileInfo.setLogFile(value.getDIRFile());

                            // Marked before readFile runs, so each file is parsed at most once,
                            // even when readFile returns partial data.
                            value.setReadKbn(true);
                            mFlashAirFileList.add(readFile(mFlashAirFileInfo,lDestFile));
                        }
                    }

                } else if(mDirPath.equals("") == false) {
                    // ＳＤカードの場合
                    // リストファイルから取得
                    for(DocumentList value : mDirFileList) {
                        // メッセージ表示
                        mStrMsg = getString(R.string.message_downloading);
                        mStrMsg = mStrMsg + String.valueOf(cnt+1) + "/" + String.valueOf(mDirFileList.size());
                        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

                        // キャンセルの場合
                        if(mCancelFlg){
                            break;
                        }

                        cnt++;

                        // In the SD card branch the entries are the ".bin" files found directly
                        // under the chosen folder.
                        if(value.getReadKbn() == false) {
                            // ダウンロードファイルを転送先フォルダ上にコピー
                            File lDestFile =  new File(mPHOTOPLUS_DOWNLOAD_PATH + value.getFile().getName());
                            FileAccess.copyFile(value.getFile(), lDestFile);

                            FlashAirFileInfo mFlashAirFileInfo = new FlashAirFileInfo();
                            mFlashAirFileInfo.setFileNo(value.getFile().getName());

                            value.setReadKbn(true);
                            mFlashAirFileList.add(readFile(mFlashAirFileInfo,lDestFile));
                        }
                    }
                }

                // Newest first by the date string readFile built.
                Collections.sort(mFlashAirFileList,new NameComparatorInfo());

            } catch (Exception e) {
                // 読込失敗時の処理
                e.printStackTrace();
            }

            // Posted after success or failure alike, so the list is redrawn with whatever was
            // read.
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);

        }});

        mReadDetailThread.start();
    }

    /**
     * ファイル詳細取得処理
     */
    private FlashAirFileInfo readFile(FlashAirFileInfo pDataFlashAirFileInfo,File pFile) {
        // バイナリファイルオブジェクト
        DataInputStream diStream;

        // Maximums start at 0, so a file whose records hold only zero or negative depths keeps 0,
        // which later becomes depth 0.000.
        String  strDepth = "0";
        String  strTorque = "0";
        String  strPressure = "0";

        // 日時
        StringBuilder sbDate = new StringBuilder();
        // 工法
        String strKouhou;
        // バイナリファイル読込用
        FileInputStream fileInStream;

        // Reads a fixed header of 3+16+22+22+18+1+1767 = 1849 bytes, then records of 153 bytes
        // each until read returns -1. The header gives pile number, date, time and a one-byte
        // kouhou flag; each record updates running maximums of depth, torque and pressure.
        try {
            fileInStream = new FileInputStream(new File(pFile.getPath()));
            diStream = new DataInputStream(fileInStream);

            byte[] buf = new byte[3];

            // OK(アスキー文字列)
            diStream.read(buf,0,3);
            // スキップ
            buf = new byte[16];
            diStream.read(buf,0,16);
            // 杭番号(アスキー文字列)
            buf = new byte[22];
            diStream.read(buf,0,22);


            // The 22 bytes are decoded as Shift_JIS and their NUL padding is dropped.
            String strPileNo = new String(buf,"shift_jis");
            pDataFlashAirFileInfo.setPileNo(strPileNo.replace("\0",""));

            // 日付
            buf = new byte[22];
            // Dots in the date become slashes and NUL padding is dropped, then a space is appended
            // before the time.
            diStream.read(buf,0,22);

            String strRead = new String(buf,"shift_jis");
            sbDate.append(strRead.replace(".","/").replace("\0",""));

            sbDate.append(" ");
            // 時刻
            buf = new byte[18];
            diStream.read(buf,0,18);

            strRead = new String(buf,"shift_jis");
            // Only the first 5 characters of the time are kept after NUL removal; an all-NUL field
            // adds nothing, which leaves a trailing space after the date.
            if(strRead.replace("\0","").length() > 0) {
                sbDate.append(strRead.replace("\0","").substring(0, 5));
            } else {
                sbDate.append("");
            }

            pDataFlashAirFileInfo.setDate(sbDate.toString());

            // 工法
            buf = new byte[1];
            diStream.read(buf,0,1);

            strRead = new String(buf,"shift_jis");
            // A byte reading "0" selects the first label; any other value selects the second.
            if (strRead.equals("0")) {
                strKouhou = "\u92fc\u7ba1"; // 鋼管
            } else {
                strKouhou = "\u67f1\u72b6"; // 柱状
            }

            pDataFlashAirFileInfo.setKouhouDisp(strKouhou);

            // スキップ
            buf = new byte[1767];
            // Skips the rest of the header so the stream is positioned at the first record.
            diStream.read(buf,0,1767);

            while(true) {
                try {
                    // スキップ
                    buf = new byte[1];
                    // The first byte of a record only serves as the end test: -1 from read ends
                    // the loop.
                    int rByte = diStream.read(buf,0,1);

                    String strA = new String(buf);

                    // データ終端判断
                    if(rByte == -1) {
                        break;
                    }

                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);
                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);

                    // 深さ
                    byte[]  baDepth = new byte[4];

                    // Depth is a signed 24-bit big-endian value. The bytes are reversed into a
                    // little-endian int, and the high byte becomes 0xFF when the top bit is set.
                    // Example: 00 01 02 gives 0x000102 = 258, and FF FF FE gives -2.
                    if((buf[0] & 0xFF) > 0x7F) {
                        baDepth[3] = (byte)0xFF;

                    } else {
                        baDepth[3] = (byte)0x00;
                    }
                    baDepth[2] = (byte)(buf[0] & 0xFF);
                    baDepth[1] = (byte)(buf[1] & 0xFF);
                    baDepth[0] = (byte)(buf[2] & 0xFF);
                    int iRetVal = ByteBuffer.wrap(baDepth).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Keeps the largest depth as text; each comparison parses it again, so
                    // strDepth must stay a decimal integer.
                    if(Integer.parseInt(strDepth) < iRetVal) {
                        strDepth = String.valueOf(iRetVal);
                    }

                    // スキップ
                    buf = new byte[2];
                    diStream.read(buf,0,2);

                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);
                    // 未使用の値
                    byte[]  ba1 = new byte[4];
                    ba1[3] = 0x00;
                    ba1[2] = (byte)(buf[0] & 0xFF);
                    ba1[1] = (byte)(buf[1] & 0xFF);
                    ba1[0] = (byte)(buf[2] & 0xFF);
                    int iFlow =(int)ByteBuffer.wrap(ba1).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    strRead = String.valueOf(iFlow);

                    // トルク
                    buf = new byte[3];
                    diStream.read(buf,0,3);

                    // Torque is read the same way but without sign extension, so its range is 0 to
                    // 16777215; for example 01 00 00 gives 65536.
                    byte[]  ba2 = new byte[4];
                    ba2[3] = 0x00;
                    ba2[2] = (byte)(buf[0] & 0xFF);
                    ba2[1] = (byte)(buf[1] & 0xFF);
                    ba2[0] = (byte)(buf[2] & 0xFF);
                    int iRetVal2 = ByteBuffer.wrap(ba2).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if(Integer.parseInt(strTorque) < iRetVal2) {
                        strTorque = String.valueOf(iRetVal2);
                    }

                    // 圧力
                    buf = new byte[3];
                    diStream.read(buf,0,3);

                    byte[]  ba3 = new byte[4];
                    ba3[3] = 0x00;
                    ba3[2] = (byte)(buf[0] & 0xFF);
                    ba3[1] = (byte)(buf[1] & 0xFF);
                    ba3[0] = (byte)(buf[2] & 0xFF);
                    int iRetVal3 =(int)ByteBuffer.wrap(ba3).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // Pressure keeps its running maximum the same way as torque.
                    if(Integer.parseInt(strPressure) < iRetVal3) {
                        strPressure = String.valueOf(iRetVal3);
                    }

                    // スキップ
                    buf = new byte[2];
                    diStream.read(buf,0,2);

                    // 流量(下位2バイト)
                    byte[] buf2 = new byte[2];
                    diStream.read(buf2,0,2);

                    // スキップ
                    buf = new byte[2];
                    diStream.read(buf,0,2);
                    // スキップ
                    buf = new byte[2];
                    diStream.read(buf,0,2);
                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);
                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);
                    // スキップ
                    buf = new byte[14];
                    diStream.read(buf,0,14);
                    // スキップ
                    buf = new byte[3];
                    diStream.read(buf,0,3);
                    // スキップ
                    buf = new byte[2];
                    diStream.read(buf,0,2);
                    // スキップ
                    buf = new byte[10];
                    diStream.read(buf,0,10);
                    // スキップ
                    buf = new byte[1];
                    diStream.read(buf,0,1);

                    // 流量(上位1バイト)
                    buf = new byte[1];
                    diStream.read(buf,0,1);
                    // 積算流量
                    byte[]  ba4 = new byte[4];
                    ba4[3] = 0x00;
                    ba4[2] = (byte)(buf[0] & 0xFF);
                    ba4[1] = (byte)(buf2[0] & 0xFF);
                    ba4[0] = (byte)(buf2[1] & 0xFF);
                    int iRetVal4 =(int)ByteBuffer.wrap(ba4).order(ByteOrder.LITTLE_ENDIAN).getInt();

                    // スキップ
                    buf = new byte[1];
                    diStream.read(buf,0,1);
                    // スキップ
                    buf = new byte[1];
                    diStream.read(buf,0,1);
                    // スキップ
                    buf = new byte[88];
                    diStream.read(buf,0,88);

                } catch (EOFException e) {
                    // ファイルの終端
                    e.printStackTrace();
                    break;

                } catch (Exception e) {
                    // 読込失敗時の処理
                    e.printStackTrace();
                    break;
                }
            }

            // The text 0 means no larger depth was seen. Otherwise the maximum is read as
            // thousandths: 12345 becomes 12.345 and 500 becomes 0.500.
            if(strDepth.equals("0")) {
                // データなしの場合
                pDataFlashAirFileInfo.setDepth("0.000");

            } else {
                // 深さ
                BigDecimal bi = new BigDecimal(strDepth);
                BigDecimal bd = bi.scaleByPowerOfTen(-3);
                pDataFlashAirFileInfo.setDepth(bd.toString());
            }

            diStream.close();

        } catch (NumberFormatException e) {
            // 数値変換に失敗した場合の処理
            e.printStackTrace();
        }
        catch (IOException e) {
            // データ読込に失敗した場合の処理
            e.printStackTrace();
        }

        // Returns the same info object it was given, filled as far as reading got; an IOException
        // or NumberFormatException leaves the remaining fields as they were.
        return pDataFlashAirFileInfo;
    }

    /**
     * URIのファイルを指定ファイルへコピーします。
     * @param   pUri　コピー元URI
     * @param   pFile　コピー先ファイルオブジェクト
     */
    private void copyFile(Uri pUri,File pFile) {
        // Copies the content at pUri into pFile in 1 KB chunks. Any failure is logged and thrown
        // on to the caller.
        InputStream is = null;
        OutputStream os = null;
        try {
            // URIから端末内へファイルをコピーする
            is = getContentResolver().openInputStream(pUri);
            os = new FileOutputStream(pFile);
            // The loop ends when read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                 os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            FileAccess.closeQuietly(os);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 設定を確認します。
     */
    private void checkSetting() {
        // 変数宣言
        int intStayon = -1;

        // Wifiスリープ設定を取得
         try {
             // Reads the platform Wi-Fi sleep policy; if it cannot be found, -1 remains and no
             // dialog is shown.
             intStayon = Settings.System.getInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
         } catch (SettingNotFoundException e) {
             // 除外
            e.printStackTrace();
        }

        //ActivityStart実行回数を取得
        SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // 0 means the dialog may be shown this time; a positive count is decremented instead.
        int vIntActPlusStartCount = vPreferences.getInt(PREFERENCES_KEY, 0);

        if(vIntActPlusStartCount == 0){
            // 表示するメッセージを変更
            switch(intStayon) {
                // 画面OFFになるとWifiはOFF
                case 0:
                    // Policies 0 and 1 show the same three-button dialog: open Wi-Fi settings, do
                    // nothing, or store START_COUNT to skip the next 10 starts. Other policies
                    // show nothing and leave the count at 0, so the check repeats on every start.
                    MessageDialog.showConfirmAfterDialog(FileListNIPPOU_TKKActivity.this,
                        getString(R.string.message_setting_title),
                        getString(R.string.message_setting),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                                }
                            },
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    //Nothing
                                }
                            },
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                                    Editor vEditor = vPreferences.edit();
                                    vEditor.putInt(PREFERENCES_KEY, START_COUNT);
                                    vEditor.commit();
                                }
                            }
                        );
                    break;
                // 充電中のみWifiはOFF
                case 1:
                    MessageDialog.showConfirmAfterDialog(FileListNIPPOU_TKKActivity.this,
                        getString(R.string.message_setting_title),
                        getString(R.string.message_setting),
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                                }
                            },
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    //Nothing
                                }
                            },
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog,int which){
                                    SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                                    Editor vEditor = vPreferences.edit();
                                    vEditor.putInt(PREFERENCES_KEY, START_COUNT);
                                    vEditor.commit();
                                }
                            }
                        );
                    break;
            }
        }else{
            // ダイアログ表示回数を１つ減らす。
            Editor vEditor = vPreferences.edit();
            // Example: a stored 10 becomes 9; after ten starts it reaches 0, and the dialog can
            // show again.
            vEditor.putInt(PREFERENCES_KEY, vIntActPlusStartCount - 1);
            vEditor.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispDataRefresh() {
    }

    /**
     * 画面を終了し、終了フラグを立てます。
     */
    @SuppressLint("NewApi")
    public void setMobileNetwork() {
        // finish is requested first; mFinishFlg then lets MyCallback call finish again if a
        // network event arrives, and onDestroy drops the network binding.
        finish();
        mFinishFlg = true;
    }

    /**
     * プロセスのデフォルトネットワークを解除し、コールバックを解除します。
     */
    @SuppressLint("NewApi")
    public void resetDefaultNetwork() {
        // Unbinds the process so new connections use the system default network again, then
        // unregisters mCallback. Unregistering a callback that is not registered throws
        // IllegalArgumentException, which happens on the first call from initialize_end and is
        // caught below.
        if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {// 5.0以上の場合
            if(ConnectivityManager.getProcessDefaultNetwork() != null) {
                 //ホワイトリストを削除する
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            //ネットワークコールバックをunregisterする
            if(mCallback != null) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.unregisterNetworkCallback(mCallback);

                } catch (IllegalArgumentException e) {
                    // noop
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * フォルダ内のファイル情報を管理するリストデータ(JavaBeans)
     */
    class DocumentList {
        /**
         * Each constructor sets exactly one of mDIRFile and mFile: the document-tree path uses the
         * DocumentFile form, the SD path the File form. mReadKbn marks an entry once
         * readDetailFileUsb has parsed it.
         */
        private DocumentFile mDIRFile = null;
        private File mFile = null;
        private boolean mReadKbn = false;

        public DocumentList(DocumentFile pDirFile){
            this.mDIRFile = pDirFile;
            this.mFile = null;
            this.mReadKbn = false;
        }

        public DocumentList(File pDirFile){
            this.mDIRFile = null;
            this.mFile = pDirFile;
            this.mReadKbn = false;
        }

        public void setDIRFile(DocumentFile pDIRFile){
            this.mDIRFile = pDIRFile;
        }

        public DocumentFile getDIRFile(){
            return this.mDIRFile;
        }

        public void setFile(File pFile){
            this.mFile = pFile;
        }

        public File getFile(){
            return this.mFile;
        }

        public void setReadKbn(boolean pReadKbn){
            this.mReadKbn = pReadKbn;
        }

        public boolean getReadKbn(){
            return this.mReadKbn;
        }
    }

    /**
     * ファイルの情報を管理するリストデータ(JavaBeans)
     */
    class ListDetailItem {
        // チェック状態保持用の変数
        private boolean _isChecked = false;
        /**
         * Wraps one FlashAirFileInfo for display. The check flag lives here, so rebuilding the
         * list in dispFileList clears every check.
         */
        private FlashAirFileInfo mDataFlashAirFileInfo;

        public ListDetailItem(FlashAirFileInfo pData){
            mDataFlashAirFileInfo = pData;
        }

        // チェック状態を取得
        protected boolean isChecked(){
            return _isChecked;
        }

        // チェック状態の変更
        protected void setChecked(boolean pIsChecked){
            _isChecked = pIsChecked;
        }

        // FlashAir情報の取得
        protected FlashAirFileInfo getFlashAirFileInfo(){
            return mDataFlashAirFileInfo;
        }

        // ファイル名取得
        public String FILE_NO(){
            return mDataFlashAirFileInfo.mFileNo;
        }

        // 杭番号取得
        public String PILE_NO(){
            return mDataFlashAirFileInfo.mPileNo;
        }

        // 日付取得
        public String DATE(){
            return mDataFlashAirFileInfo.mDate;
        }

        // 工法取得
        public String KOUHOU(){
            return mDataFlashAirFileInfo.mKouhouDisp;
        }

        // 深さ取得
        public String DEPTH(){
            return mDataFlashAirFileInfo.mDepth;
        }

        // ディレクトリかファイルかの判定
        public boolean ISDIRECTORY(){
            return mDataFlashAirFileInfo.isDirectory();
        }

        // タグの取得
        public String TAGSTRING(){
            // Joins pile number, file name, depth and date into the row tag; a null field appears
            // as the text null.
            return mDataFlashAirFileInfo.mPileNo +
                    mDataFlashAirFileInfo.mFileNo +
                    mDataFlashAirFileInfo.mDepth +
                    mDataFlashAirFileInfo.mDate;
        }
    }

    /**
     * ドキュメントファイル名の降順コンパレータ
     */
    class DocumentListComparator implements Comparator<DocumentList> {
        /**
         * Reverse string order of document names. Both entries must come from a document tree,
         * because getDIRFile is null for SD entries.
         */
        public int compare(DocumentList o1, DocumentList o2) {
            String str1 = o1.getDIRFile().getName();
            String str2 = o2.getDIRFile().getName();
            return str2.compareTo(str1);
        }
     }

    /**
     * ファイル名の降順コンパレータ
     */
    class FileComparator implements Comparator<DocumentList> {
        /**
         * Reverse string order of File names; only SD entries carry a File.
         */
        public int compare(DocumentList o1, DocumentList o2) {
            String str1 = o1.getFile().getName();
            String str2 = o2.getFile().getName();
            return str2.compareTo(str1);
        }
     }

    /**
    * FlashAir情報の日付の降順コンパレータ
    */
    class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
        /**
         * Reverse string order of mDate, so dates in a fixed zero-padded layout come out newest
         * first. Collections.sort is stable, so entries with equal dates keep their previous
         * order.
         */
        public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {
            String str1 = o1.mDate;
            String str2 = o2.mDate;
            return str2.compareTo(str1);
        }
     }

    /**
     * 表示リストデータの日付の降順コンパレータ
     */
    class NameComparatorDisp implements Comparator<ListDetailItem> {
        /**
         * Same reverse date order for the shown items, used by dispFileList after each rebuild.
         */
        public int compare(ListDetailItem o1, ListDetailItem o2) {
            String str1 = o1.DATE();
            String str2 = o2.DATE();
            return str2.compareTo(str1);
        }
    }

    /**
     * 日付の情報を管理するリストデータ(JavaBeans)
     */
    class DialogListDetailItem {
        // チェック状態保持用の変数
        private boolean _isChecked = false;
        private String date ="";

        public DialogListDetailItem(String pStrDate){
            date = pStrDate;
        }

        // チェック状態を取得
        protected boolean isChecked(){
            return _isChecked;
        }

        // チェック状態の変更
        protected void setChecked(boolean pIsChecked){
            _isChecked = pIsChecked;
        }

        // 日付取得
        public String DATE(){
            return date;
        }

        // タグの取得
        public String TAGSTRING(){
            return "" + date;
        }
    }

    /** ListViewを管理するためのアダプタクラス */
    private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {
        public ListViewAdapter(Context pContext) {
            // Backed directly by mDispFileList as it is when the adapter is made, which is why
            // dispFileList builds a new adapter after replacing the list.
            super(pContext, R.layout.file_list_nippou_tkk_dtl, R.id.FileListNIPPOU_TKKDtlPointNo,mDispFileList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row only when none is recycled. super.getView puts the item's toString
            // into the pile number view, which is overwritten below.
            if(convertView==null){
                convertView=super.getView(position, convertView, parent);
            }

            ListDetailItem dataFlashAir = (ListDetailItem) mDispFileList.get(position);

            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);

            CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.FileListNIPPOU_TKKDtlCheck);
            TextView tvPointNo = (TextView) convertView.findViewById(R.id.FileListNIPPOU_TKKDtlPointNo);
            TextView tvDate = (TextView) convertView.findViewById(R.id.FileListNIPPOU_TKKDtlUpdateDate);
            TextView tvDepth = (TextView) convertView.findViewById(R.id.FileListNIPPOU_TKKDtlDepth);

            ckOutput.setVisibility(View.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            // The position tag lets the shared listener find its item; it is set on every bind, so
            // a recycled row points at its new position.
            ckOutput.setTag(Integer.valueOf(position));

            // チェックのクリック処理
            ckOutput.setOnClickListener(new OnClickListener() {
                // Toggles only this item, so several rows can be checked this way, unlike a row
                // tap.
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());

                    CheckedTextView chk = (CheckedTextView) v;
                    ListDetailItem ldi = (ListDetailItem) mDispFileList.get(position);
                    ldi.setChecked(!ldi.isChecked());
                    chk.setChecked(ldi.isChecked());
                }
            });

            // 杭番号
            tvPointNo.setText(dataFlashAir.PILE_NO());

            // 更新日時
            tvDate.setText(dataFlashAir.DATE());

            // 深さ
            tvDepth.setText(dataFlashAir.DEPTH());

            return convertView;
        }
    }

    /** ListViewを管理するためのアダプタクラス */
    private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {
        public DialogListViewAdapter(Context pContext) {
            // Backed by mDialogList, which is rebuilt each time the date dialog opens.
            super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime,mDialogList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=super.getView(position, convertView, parent);
            }

            DialogListDetailItem dataFlashAir = (DialogListDetailItem) mDialogList.get(position);

            String tag = dataFlashAir.TAGSTRING();
            convertView.setTag(tag);

            CheckedTextView ckOutput = (CheckedTextView) convertView.findViewById(R.id.DialogListDtlCheck);
            TextView tvDate = (TextView) convertView.findViewById(R.id.DialogListDtlDateTime);

            ckOutput.setVisibility(View.VISIBLE);
            ckOutput.setEnabled(true);
            ckOutput.setChecked(dataFlashAir.isChecked());
            ckOutput.setTag(Integer.valueOf(position));

            // チェックのクリック処理
            ckOutput.setOnClickListener(new OnClickListener() {
                // Toggles the date in place; the choice is applied to the file list only when
                // Select is pressed.
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());

                    CheckedTextView chk = (CheckedTextView) v;
                    DialogListDetailItem ldi = (DialogListDetailItem) mDialogList.get(position);
                    ldi.setChecked(!ldi.isChecked());
                    chk.setChecked(ldi.isChecked());
                }
            });

            // 日付
            tvDate.setText(dataFlashAir.DATE());

            return convertView;
        }
    }

    /**
     * ネットワークコールバッククラス<br>
     * 5.0以降のモバイルネットワーク制御　アプリーケーション単位のアクセス制御
     */
    @SuppressLint("NewApi")
    class MyCallback extends ConnectivityManager.NetworkCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onAvailable(Network network) {
            // Called for each Wi-Fi network that matches the request. Binding the process sends
            // FlashAirUtils requests over that network; on success mFlag is cleared, which ends
            // the wait in getFileList.
            super.onAvailable(network);
            // 指定したネットワークをプロセスのデフォルトネットワークにする
            boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
            if(setNetwork) {
                mFlag = false;
            }

            // Activityを終了する場合
            if(mFinishFlg) {
                finish();
            }
        }

        @Override
        public void onLost(Network network) {
            // onLost matters only while closing: it finishes the activity if setMobileNetwork has
            // set mFinishFlg.
            super.onLost(network);

            // Activityを終了する場合
            if(mFinishFlg) {
                finish();
            }
        }
    }
}
