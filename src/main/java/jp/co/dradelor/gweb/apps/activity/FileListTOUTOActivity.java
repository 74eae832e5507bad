/*
 * Lists pile-record CSV files from a USB folder or from a card reached over Wi-Fi, lets the user
 * tick rows, then copies and parses the ticked files, writes pilelist.xml and resdata.xml, zips
 * them and uploads the zip over the mobile network. mConnectKbn picks the source (1 USB, 2 Wi-Fi
 * card), and for USB a non-null mPickedDir selects the document-tree copy over the plain-folder
 * mDirPath. Slow work runs on worker threads, which talk to the screen only by posting empty
 * messages to mSuperProgressbarHandler and leaving data in shared fields such as mStrMsg,
 * mUploadStatus, mProgressDlg and the file lists. On API 21 and later MyCallback binds the process
 * to Wi-Fi while the card is read, and resetDefaultNetwork releases that binding before upload and
 * on exit. initialize_begin must read the intent extras and paths before initialize_end wires the
 * buttons and starts listing, and dispFileList must have built mDispFileList before download or
 * delete read its ticks.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

/**
 * ファイルリストアクティビティ.
 *
 */
public class FileListTOUTOActivity extends GWebBaseActivity
    implements FolderSelectDialog.OnFolderSelectDialogListener {

  /** ハンドラーメッセージタイプ: 初期処理完了 */
  protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
  /** ハンドラーメッセージタイプ: ファイルリスト取得完了 */
  protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
  /** ハンドラーメッセージタイプ: ダウンロード完了 */
  protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;
  /** ハンドラーメッセージタイプ: ダウンロードエラー */
  protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;
  /** ハンドラーメッセージタイプ: Wi-Fi接続 */
  protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;
  /** ハンドラーメッセージタイプ: 詳細情報取得完了 */
  protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;
  /** ハンドラーメッセージタイプ: 進行状況再設定 */
  protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;
  /** ハンドラーメッセージタイプ: 読み込み完了 */
  protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;
  /** ハンドラーメッセージタイプ: ファイル未検索メッセージ(読込) */
  protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;
  /** ハンドラーメッセージタイプ: ファイル未検索メッセージ(ダウンロード) */
  protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND = 11;
  /** ハンドラーメッセージタイプ: 削除完了 */
  protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 12;
  /** ハンドラーメッセージタイプ: 削除エラー */
  protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 13;


  /** OPEN_DOCUMENT_REQUESTリクエストコード */
  public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;

  /** 開始回数 */
  public static final int START_COUNT = 10;
  /** Preferencesのキー */
  private static final String PREFERENCES_KEY = "startCount";
  /** Preferences名 */
  private static final String PREFERENCES_NAME = "showDialog";
  
  /** リクエストコード: Wi-Fi接続 */
  private static final int REQUEST_ID_WIFICONNECT = 20;
  /** ホームページのURL */
  private static final String DRADELOR_HOMEPAGE = "http://www.vendor.example/";

  /** ファイルリスト */
  private List<ListDetailItem> mDispFileList;
  /** ダイアログリスト */
  private List<DialogListDetailItem> mDialogList;
  /** リストビュー */
  private ListView mListView;
  /** ファイルリスト	*/
  private List<FlashAirFileInfo> mFlashAirFileList;
  /** 杭データ */
  private List<PileData> mPileDataList;
  /** プログレスダイアログ */
  private ProgressDialog mProgressDlg;

  /** ファイルリスト取得スレッド */
  private Thread mListGetThread;
  /** Wi-Fi接続スレッド */
  private Thread mwifiConnectThread;
  /** 詳細ファイル再読み込みスレッド */
  private Thread mReadDetailThread;
  /** 削除スレッド */
  private Thread mDeleteThread;

  /** 施工日時 */
  private long mSekoDateTime;
  /** ユニークID */
  private String mPhoto_unique_id;
  /** ユーザーID */
  private String mPhoto_userid;

  /** 作業ワークパス	*/
  private String mPHOTOPLUS_WORK_PATH = "";
  /** データパス */
  private String mPHOTOPLUS_DATA_PATH = "";
  /** 作業ワークファイルパス */
  private String mPHOTOPLUS_WORK_FILE_PATH = "";
  /** ダウンロードパス */
  private String mPHOTOPLUS_DOWNLOAD_PATH = "";

  /** 工番	*/
  private String mPHOTO_PROJECTNO = "";
  /** 施工名 */
  private String mPHOTO_PROJECTNM = "";
  /** 施工住所 */
  private String mPHOTO_PROJECTADDRESS = "";

  /** メニューのバックボタン */
  private final int MENU_BACK = 2;
  /** メニューのダウンロードボタン */
  private final int MENU_DOWNLOAD = 3;
  /** メニューの再読込ボタン */
  private final int MENU_RELOAD = 4;
  /** メニューの全選択ボタン */
  private final int MENU_SELECTALL = 5;
  /** メニューのAll選択解除ボタン */
  private final int MENU_AllRELEASEALL = 6;
  /** メニューの日付指定ボタン */
  private final int MENU_DATESELECT = 7;
  /** メニューの接続ボタン */
  private final int MENU_CONNECT = 8;
  /** メニューのファイル削除 */
  private final int MENU_DELETE = 9;

  /** コネクション区分	1:USB 2:Wi-Fi */
  private int mConnectKbn;

  /** Wi-Fiネットワーク待機フラグ	*/
  private boolean mFlag;

  /** 初期化フラグ */
  private boolean mInitFlag = true;
  /** キャンセルフラグ */
  private boolean mCancelFlg;
  /** 削除モードフラグ */
  private boolean mDeleteMode;
  /** 選択カウント*/
  private int mSelectCnt;

  /** 進行状況表示メッセージ */
  private String mStrMsg = "";

  /** USBパス */
  private String mDirPath = "";
  /** 選択のドキュメントリスト*/
  private DocumentFile[] mPickedDir;
  /** フォルダ選択のドキュメントリスト*/
  private List<DocumentList> mDocumentList;
  /** フォルダ選択のファイルリスト*/
  private List<DocumentList> mDirFileList;
  /** OPEN_DOCUMENT_TREE_REQUEST TREEURI */
  private Uri mTreeUri;

  /** モバイルネットワーク終了フラグ */
  private boolean mFinishFlg;

  /** アップロードステータス */
  private FlashAirUtils.UploadStatus mUploadStatus;
  /** インターネットアクセス	*/
  private InternetAccess mInternetAccess;

  /** システムデータ */
  private DataSystem mDataSystem;

  /** 読み込み処理スレッド	*/
  private Thread mReadThread;

  /** ネットワークコールバック */
  private MyCallback mCallback;

  /**
   * 戻るボタンのイベント.
   */
  private OnClickListener OnBtnBackClick = new OnClickListener() {
    // Turns Wi-Fi off before leaving. On API 21 and later setMobileNetwork finishes and raises
    // mFinishFlg, so a later network callback also finishes; older releases just finish.
    public void onClick(View v) {
      WifiManager wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
      wifi.setWifiEnabled(false);
      if (21 <= Build.VERSION.SDK_INT) {
        setMobileNetwork();
      } else {
        finish();
      }
    }
  };

  /**
   * ダウンロードボタンのイベント.
   */
  private OnClickListener OnBtnDownLoadClick = new OnClickListener() {
    public void onClick(View v) {
      // mDeleteMode picks the action: delete when set, otherwise the download-and-upload flow.
      // Each path shows its own confirmation before any thread starts, and exceptions thrown while
      // preparing are swallowed here.
      if (mDeleteMode) {
        try {
          deleteFile();
        } catch (Exception ex) {
          // 処理なし
        }
      } else {
        try {
          downLoadFile();
        } catch (Exception ex) {
          // 処理なし
        }
      }
    }
  };

  /**
   * 接続ボタンのイベント.
   */
  private OnClickListener OnBtnConnectClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        // Reopens the source picker: folder selection for USB (1), or the Wi-Fi selection screen
        // with KIDO_KBN 0 for the card (2). Any other mConnectKbn value does nothing.
        if (mConnectKbn == 1) {
          // USB
          FolderDlgDisp();
        } else if (mConnectKbn == 2) {
          // flashair
          wifiConnectDisp(0);
        }
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };
  
  /**
   * 再読込ボタンのイベント.
   */
  private OnClickListener OnBtnDetailLoadClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        // Reload reads only what is not yet parsed: readDetailFileUsb skips DocumentList entries
        // already marked read, and readDetailFile skips entries whose pile number is already set.
        if (mConnectKbn == 1) {
          // USB
          readDetailFileUsb();
        } else if (mConnectKbn == 2) {
          // flashair
          readDetailFile();
        }
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };

  /**
   * 全選択ボタンのイベント.
   */
  private OnClickListener OnBtnSelectAllClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        // Ticks the model of every displayed row; notifyDataSetInvalidated makes the adapter
        // rebuild its rows, so the checkboxes follow the model.
        for (int i=0; i < mDispFileList.size(); i++) {
          ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
          ldi.setChecked(true);
        }
        // DataSetに変更があった事を通知（これでListViewが更新される）
        ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };

  /**
   * 日付指定ボタンのイベント.
   */
  private OnClickListener OnBtnSelectDateClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        LayoutInflater inflater =(LayoutInflater)getLayoutInflater();
        // Builds a dialog listing each distinct day among the displayed rows, so whole days can be
        // ticked at once.
        final View dialogLayout =(View)inflater.inflate(R.layout.dialog_list_dialog,(ViewGroup)findViewById(R.id.dialog_layout));
        AlertDialog.Builder builder =(AlertDialog.Builder) new AlertDialog.Builder(FileListTOUTOActivity.this);
        builder.setCancelable(false).setTitle(R.string.dialog_title).setView(dialogLayout);
        final AlertDialog dialog =(AlertDialog)builder.show(); //ここでダイアログのonCreateが走る

        // mDialogList is recreated on each open. DialogListViewAdapter keeps the list object it is
        // built with, so the adapter must be created after this list is filled, as it is below.
        mDialogList = new ArrayList<DialogListDetailItem>();
        for (ListDetailItem ldi :mDispFileList) {
          boolean addFlg = true;
          // The day part is everything before the first space of DATE; readFile builds DATE as
          // day, space, time. A date with no space makes substring throw, and the outer catch then
          // drops the whole dialog setup.
          int index =(int)ldi.DATE().indexOf(" ");
          String itemDate = ldi.DATE().substring(0, index);
          // Linear duplicate check: each day is added once, in the order first met, which follows
          // the newest-first sort of mDispFileList.
          for (DialogListDetailItem ddi :mDialogList) {
            if (itemDate.equals(ddi.DATE())) {
              addFlg = false;
            }
          }
          if (addFlg) {
            DialogListDetailItem dataDialogItem = new DialogListDetailItem(itemDate);
            dataDialogItem.setChecked(false);
            mDialogList.add(dataDialogItem);
          }
        }
        ListView dialogListView =(ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
        dialogListView.setAdapter(new DialogListViewAdapter(FileListTOUTOActivity.this));
        ((DialogListViewAdapter)dialogListView.getAdapter()).notifyDataSetInvalidated();
        Button selectBtn =(Button)dialogLayout.findViewById(R.id.dialog_btn_select);
        selectBtn.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            // Worked example: days A and B ticked, A first. Pass A ticks A rows and clears every
            // other row, then records A. Pass B ticks B rows and clears rows whose day is not yet
            // recorded, so A rows stay ticked. The result is exactly the rows of ticked days; with
            // no day ticked nothing changes.
            List<String> chkDateList = new ArrayList<>();
            for (DialogListDetailItem ddi :mDialogList) {
              if (ddi.isChecked()) {
                for (ListDetailItem ldi :mDispFileList) {
                  int index =(int)ldi.DATE().indexOf(" ");
                  String itemDate = ldi.DATE().substring(0, index);
                  if (ddi.DATE().equals(itemDate)) {
                    ldi.setChecked(true);
                  } else {
                    if (!chkDateList.contains(itemDate)) {
                      ldi.setChecked(false);
                    }
                  }
                }
                chkDateList.add(ddi.DATE());
              }
            }
            // DataSetに変更があった事を通知（これでListViewが更新される）
            ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
            dialog.dismiss();
          }
        });
        // Cancel leaves every row tick as it was; ticks made in the dialog live only in
        // mDialogList, which is rebuilt on the next open.
        Button cancelBtn =(Button)dialogLayout.findViewById(R.id.dialog_btn_cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };

  /**
   * 全解除ボタンのイベント.
   */
  private OnClickListener OnBtnReleaseAllClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        // Clears every row tick in the model, then invalidates the adapter so the checkboxes
        // redraw.
        for (int i=0; i < mDispFileList.size(); i++) {
          ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
          ldi.setChecked(false);
        }
        // DataSetに変更があった事を通知（これでListViewが更新される）
        ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };

  /**
   * フッターロゴのイベント.
   */
  private OnClickListener OnImgFooterLogoClick = new OnClickListener() {
    public void onClick(View v) {
      try {
        // Opens the fixed homepage with whatever app handles ACTION_VIEW; if no app can handle it,
        // the exception is swallowed.
        Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
      } catch (Exception ex) {
        // 処理なし
      }
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_list_touto);

    // Keeps the screen on for the whole activity, because listing, copying and uploading can run
    // for many seconds; onDestroy clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // 業務用ワークディレクトリ確認(古いデータが残っている場合削除
    File dir = new File(mPHOTOPLUS_WORK_PATH);
    // Removes a leftover work directory from an earlier run, so stale CSV or XML files are not
    // zipped into a new upload.
    if (dir.exists()) {
      FileAccess.deleteFile(dir);
    }

    // プログレスダイアログ表示
    mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
    // This reading dialog stays up until a later step closes it. HANDLER_MESSAGE_TYPE_CONNECT_WIFI
    // opens Wi-Fi selection only while a progress dialog is showing, so this one gates that path.
    mProgressDlg.setCancelable(false);
  }

  /**
   * レジュームしたときの処理.
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Clearing mInitFlag ends the spin loop in initialize_begin; without it that loop stops itself
    // after 3000 ms.
    mInitFlag = false;
  }

  /**
   * 終了時の処理.
   */
  @Override
  protected void onDestroy() {
    // Releases the process network binding and the callback first, so the app is not left bound to
    // the card's Wi-Fi after the screen closes.
    resetDefaultNetwork();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // 業務用ワークディレクトリ確認(古いデータが残っている場合削除
    File dir = new File(mPHOTOPLUS_WORK_PATH);
    // Work data lives only while the screen is open: both the work directory and any
    // InternetAccess work folder are removed here.
    if (dir.exists()) {
      FileAccess.deleteFile(dir);
    }
    if (mInternetAccess != null && mInternetAccess.getWorkFolder() != null && !mInternetAccess.getWorkFolder().equals("")) {
      FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
      mInternetAccess = null;
    }
    super.onDestroy();
  }

  /**
   * 別のアクティビティを起動して受け取った結果を処理する.
   *
   * @param requestCode 子アクティビティ(呼び出し)を識別するための番号
   * @param resultCode 子アクティビティの処理結果を表すパラメータ
   * @param resultData データ部分
   */
  @SuppressLint("NewApi")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);

    // Any progress dialog still showing is closed on return from a child screen; each branch below
    // opens its own if it needs one.
    if (mProgressDlg != null && mProgressDlg.isShowing()) {
      mProgressDlg.dismiss();
    }

    // Back from the Wi-Fi selection screen: listing is retried with kbn 1, so a second empty
    // result shows an empty list instead of reopening selection.
    if (requestCode == REQUEST_ID_WIFICONNECT) {
      ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      // Android5.0以上(SDKバージョン:21～
      if (21 <= Build.VERSION.SDK_INT) {
        // mFlag is the wait flag read by getFileList's worker. It is raised here and cleared by
        // MyCallback.onAvailable once the process is bound to a Wi-Fi network.
        mFlag = true;
        if (mCallback == null) {
          mCallback = new MyCallback();
        }
        // Unregisters the earlier callback before registering again, so the same callback object
        // is never registered twice.
        resetDefaultNetwork();
        // ネットワークのタイプ、キャパビリティを設定するbuilderクラス
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // ネットワークレイヤーをTRANSPORT_WIFIに設定する
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        //  build メソッドでNetworkRequest が生成される
        NetworkRequest networkRequest = builder.build();
        // 指定された NetworkRequest を満たすネットワークが変更されると、指定された NetworkCallbackのコールバックが呼び出される
        connManager.registerNetworkCallback(networkRequest, mCallback);
        // mCallback is non-null here because it was created above, so the action buttons are
        // enabled and the list is fetched with kbn 1.
        if (mCallback != null) {
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(true);
          getFileList(1);
        } else {
          mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
          mDispFileList = new ArrayList<ListDetailItem>();
          
          MessageDialog.showAlertDialog(FileListTOUTOActivity.this,
              getText(R.string.common_alert_title_error),
              getText(R.string.common_message_wifi_connect_error),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // setResult only records RESULT_CANCELED; the screen stays open, so the user can
                  // try again with Connect.
                  setResult(RESULT_CANCELED);
                  dialog.dismiss();
                }
              });
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
          dispFileList();
        }
      } else {
        // Before API 21 there is no callback binding, so the legacy NetworkInfo connection state
        // decides between listing and the error dialog.
        if (mWifi.isConnected()) {
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(true);
          getFileList(1);
        } else {
          // On failure the lists are emptied and the action buttons disabled, so nothing can be
          // downloaded from a stale list; Back and Connect stay usable.
          mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
          mDispFileList = new ArrayList<ListDetailItem>();
          
          MessageDialog.showAlertDialog(FileListTOUTOActivity.this,
              getText(R.string.common_alert_title_error),
              getText(R.string.common_message_wifi_connect_error),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  setResult(RESULT_CANCELED);
                  dialog.dismiss();
                }
              });
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
          dispFileList();
        }
      }
    } else if (requestCode == OPEN_DOCUMENT_TREE_REQUEST) {
      mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
      mDispFileList = new ArrayList<ListDetailItem>();
      // Any resultCode other than RESULT_OK means the tree picker was cancelled: the buttons are
      // disabled, a toast is shown and an empty list is drawn.
      if (resultCode != RESULT_OK) {
        findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
        Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
        dispFileList();
      } else {
        if (resultCode == RESULT_OK) {
          // プログレスダイアログ表示
          mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
          mProgressDlg.setCancelable(false);

          // URIを取得
          mTreeUri = resultData.getData();
          mReadThread = new Thread(new Runnable() {
            // Listing a document tree can be slow, so it runs on mReadThread and reports back only
            // through READ_FINISH or READ_FILE_NOTFOUND.
            @Override
            public void run() {
              // 実際は、このスレッドで時間のかかる処理を実行する
              mPickedDir = null;
              //ファイル画面側から、URIからDocumentTreeを取得
              DocumentFile dir = DocumentFile.fromTreeUri(FileListTOUTOActivity.this, mTreeUri);
              //CSV以外のものを除いて取得
              DocumentFile[] list = dir.listFiles();
              // mDocumentList is rebuilt with every entry marked unread, so readDetailFileUsb
              // parses each matching file once.
              mDocumentList = new ArrayList<DocumentList>();
              for (DocumentFile f :list) {
                // Keeps regular files whose lowercased name contains .csv anywhere and whose first
                // character is an ASCII letter: A001.CSV passes, while 1001.csv and any subfolder
                // do not.
                if (!f.isDirectory() && f.getName().toLowerCase(Locale.JAPANESE).contains(".csv") &&
                    f.getName().substring(0, 1).matches("[a-zA-Z]")) {
                  DocumentList dList = new DocumentList(f);
                  mDocumentList.add(dList);
                }
              }
              // mPickedDir receives the full listing, not only the CSV entries. The other methods
              // read only whether it is null, to choose the document-tree path.
              if (mDocumentList.size() > 0) {
                mPickedDir = list;
                // Sorts by document name, descending; readDetailFileUsb parses in this order
                // before it re-sorts the parsed list.
                Collections.sort(mDocumentList, new DocumentListComparator());
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
              } else {
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
              }
            }
          });
          // スレッドの実行
          mReadThread.start();
        }
      }
    }
  };

  /**
   * 初期処理を開始する.
   */
  @Override
  protected void initialize_begin() {
    this.mDataSystem = this.getDataSystem();
    // The ConnectKbn extra must be present, or this line throws. The USB value gives 1 and the
    // other recognised value gives 2; anything else leaves 0, which initialize_end handles like
    // the Wi-Fi path.
    String strConKbn = getIntent().getStringExtra("ConnectKbn");
    if (strConKbn.equals("USB")) {
      mConnectKbn = 1;
    } else if (strConKbn.equals("FlashAir")) {
      mConnectKbn = 2;
    }

    // workパス取得
    mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
    // dataパス取得
    mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
    // ユニークID
    mPhoto_unique_id = getIntent().getStringExtra("unique_id");
    // ユーザID
    mPhoto_userid = getIntent().getStringExtra("userid");
    // 工番	工事名 住所
    mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
    mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
    mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

    // ダウンロードフォルダ
    mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
    // DOWNLOAD/ holds raw copies read for the list. file/ holds copies of the ticked files and is
    // the folder zipped for upload. work_path must end with a separator, e.g. work/ gives
    // work/DOWNLOAD/.
    mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

    // mFinishFlg stays false until setMobileNetwork; after that MyCallback finishes on any further
    // network event.
    mFinishFlg = false;

    // 測位　開始
    mBeginLocating = true;
    // Location capture starts here, so that at download time mGpsLocations can answer
    // getLocationInfo for the batch timestamp mSekoDateTime.
    mGpsLocations = new GpsLocations();
    mToUseGpsLocating = true;

    // 3秒経っても処理が終わらない場合は処理スルー
    long start = System.currentTimeMillis();
    // Busy-spins until onResume clears mInitFlag or more than 3000 ms have passed, whichever comes
    // first.
    while (mInitFlag) {
      long end = System.currentTimeMillis();
      if (end - start > 3000) {
        mInitFlag = false;
      }
    }
  };

  /**
   * 初期処理を終了する.
   */
  @SuppressLint("NewApi")
  @Override
  protected void initialize_end() {
    // 画面の設定をする
    String packegeName = getPackageName();
    // The window title becomes the app name followed by [Ver.<versionName>]; if the lookup fails,
    // only the default title remains.
    PackageInfo packageInfo;
    try {
      packageInfo = getPackageManager().getPackageInfo(packegeName,PackageManager.GET_META_DATA);
      // タイトルにバージョンを表示
      setTitle(new StringBuilder().append(getString(R.string.app_name)).append("[Ver.")
          .append(packageInfo.versionName).append("]").toString());
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // 各ボタンを設定する
    Button btn = (Button) findViewById(R.id.FileListTOUTOBtnBack);
    // The menu items reuse these listeners through performClick, so each action is defined only in
    // the listeners.
    btn.setOnClickListener(OnBtnBackClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnDownLoad);
    btn.setOnClickListener(OnBtnDownLoadClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnReLoad);
    btn.setOnClickListener(OnBtnDetailLoadClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnConnect);
    btn.setOnClickListener(OnBtnConnectClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnSelectAll);
    btn.setOnClickListener(OnBtnSelectAllClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnSelectDate);
    btn.setOnClickListener(OnBtnSelectDateClick);
    btn = (Button) findViewById(R.id.FileListTOUTOBtnReleaseAll);
    btn.setOnClickListener(OnBtnReleaseAllClick);
    ImageView image = (ImageView) findViewById(R.id.FileListTOUTOImageFooterLogo);
    image.setOnClickListener(OnImgFooterLogoClick);

    // GPS測位インジケータのセット
    mGpsIndicator =  (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

    // 設定値チェック
    checkSetting();

    // For USB the work and download folders are created with mkdir, which makes only the last
    // level, so the parent of each must already exist.
    if (mConnectKbn == 1) {
      // USBボタンの変更
      btn = (Button) findViewById(R.id.FileListTOUTOBtnConnect);
      btn.setText(R.string.filelist_btn_usb);

      File filepath = new File(mPHOTOPLUS_WORK_PATH);
      if (!filepath.exists()) {
        filepath.mkdir();
      }
      File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
      if (!filepath1.exists()) {
        filepath1.mkdir();
      }
      // フォルダ選択ダイアログの表示
      FolderDlgDisp();
    } else {
      // Card over Wi-Fi: on API 21 and later a callback for any network with Wi-Fi transport is
      // registered, so the process can be bound to it for the card requests.
      ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

      // Android5.0以上(SDKバージョン:21～
      if (21 <= Build.VERSION.SDK_INT) {
        mFlag = true;
        if (mCallback == null) {
          mCallback = new MyCallback();
        }
        resetDefaultNetwork();
        // ネットワークのタイプ、キャパビリティを設定するbuilderクラス
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // ネットワークレイヤーをTRANSPORT_WIFIに設定する
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        //  build メソッドでNetworkRequest が生成される
        NetworkRequest networkRequest = builder.build();
        // 指定された NetworkRequest を満たすネットワークが変更されると、指定された NetworkCallbackのコールバックが呼び出される
        connManager.registerNetworkCallback(networkRequest, mCallback);
      }
      WifiManager wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
      // On API 21 and later mCallback was just created, so this reduces to Wi-Fi being enabled;
      // older releases also need an active Wi-Fi connection.
      if (wifi.isWifiEnabled() && ( mWifi.isConnected() || mCallback != null)) {
        // The initial reading dialog is closed because getFileList opens its own cancellable one.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
        }
        getFileList(0);
      } else {
        // wi-fi設定スレッド
        mwifiConnectThread = new Thread(new Runnable() {
          // Switches Wi-Fi on if needed and allows 3000 ms for it to come up. CONNECT_WIFI is
          // posted from finally, so it is sent even if enabling throws, and the handler then opens
          // Wi-Fi selection while the reading dialog is up.
          public void run() {
            try {
              WifiManager wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
              if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
                try {
                  // 3秒待つ
                  Thread.sleep(3000);
                } catch(InterruptedException e) { }
              }
            } finally {
              mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
            }
          }
        });
        // スレッドの実行
        mwifiConnectThread.start();
      }
    }
  }

  /**
   * Wi-Fi選択画面を起動する.
   *
   * @param pKbn 起動区分
   */
  private void wifiConnectDisp(int pKbn) {
    // pKbn reaches the selection screen as KIDO_KBN: 0 from the Connect button, 1 after a failed
    // listing or once Wi-Fi had to be enabled. The result comes back to onActivityResult under
    // REQUEST_ID_WIFICONNECT.
    Intent wifintent = new Intent(this, WifiSelectActivity.class);
    wifintent.putExtra("KIDO_KBN", pKbn);
    startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
  }

  /**
   * ダウンロード処理.
   */
  private void downLoadFile() {
    // 選択行を判定
    boolean bCheck = false;
    // mSelectCnt counts the ticked rows. The download thread shows progress as n of mSelectCnt, so
    // it must be counted before the thread starts.
    mSelectCnt = 0;
    for (int i=0; i < mDispFileList.size(); i++) {
      ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
      if (ldi.isChecked()) {
        bCheck = true;
        mSelectCnt++;
      }
    }
    // With nothing ticked only a warning is shown. This also ensures mPileDataList gets at least
    // one entry, which saveResDataXML needs for its Kouhou element.
    if (!bCheck) {
      MessageDialog.showAlertDialog(FileListTOUTOActivity.this,
          getText(R.string.common_alert_title_warning),
          getText(R.string.filelist_message_file_notselect),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
    } else {
      String sendMsg;
      // The confirmation text depends on the backup send setting, matching the two upload branches
      // in downLoadFileListThread.
      if (mDataSystem.getBackupSendFllg()) {
        sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
      } else {
        sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
      }
      MessageDialog.showConfirmYesDialog(FileListTOUTOActivity.this,
          getText(R.string.common_alert_title_question),
          sendMsg,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // 業務用ワークディレクトリ確認
              File filepath = new File(mPHOTOPLUS_WORK_FILE_PATH);
              // Folders are created only on confirmation: file/ receives the copies that are
              // zipped, and the data folder receives the kept copy of each upload.
              if (!filepath.exists()) {
                filepath.mkdir();
              }
              // データディレクトリ確認
              File filepath1 = new File(mPHOTOPLUS_DATA_PATH);
              if (!filepath1.exists()) {
                filepath1.mkdir();
              }
              downLoadFileListThread();
            }
          });
    }
  }

  /**
   * ファイル削除処理.
   */
  private void deleteFile() {
    // 選択行を判定
    boolean bCheck = false;
    // Only checks that at least one row is ticked; deleteFileThread walks the ticks again on its
    // own.
    for (int i=0; i < mDispFileList.size(); i++) {
      ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
      if (ldi.isChecked()) {
        bCheck = true;
      }
    }
    if (!bCheck) {
      MessageDialog.showAlertDialog(FileListTOUTOActivity.this,
          getText(R.string.common_alert_title_warning),
          getText(R.string.filelist_message_file_notselect_delete),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
    } else {
      MessageDialog.showConfirmYesDialog(FileListTOUTOActivity.this,
          getText(R.string.common_alert_title_question),
          getText(R.string.filelist_message_send_confirm_file_delete),
          new DialogInterface.OnClickListener() {
            // Deletion runs on a worker only after the user confirms; its outcome comes back as
            // DELETE_FINISH or DELETE_ERROR.
            public void onClick(DialogInterface dialog, int which) {
              deleteFileThread();
            }
          });
    }
  }

  /**
   * キーイベントの処理.
   *
   * @param keyCode キーコード
   * @param event キーイベント
   * @return 処理フラグ
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key leaves the same way as the Back button (Wi-Fi off, then finish) and consumes
    // the event. Other keys return false without calling the superclass.
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if (mProgressDlg != null && mProgressDlg.isShowing()) {
        mProgressDlg.dismiss();
      }
      WifiManager wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
      wifi.setWifiEnabled(false);
      if (21 <= Build.VERSION.SDK_INT) {
        setMobileNetwork();
      } else {
        finish();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * オプションメニューの作成.
   *
   * @param menu メニュー
   * @return 作成したらtrueを返す
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Groups and orders 0 to 7 fix the position of each item; onPrepareOptionsMenu relies on these
    // positions to mirror the button states.
    menu.add(Menu.NONE,
        MENU_BACK,
        Menu.NONE,
        getString(R.string.common_btn_exit)).setIcon(
            android.R.drawable.ic_menu_close_clear_cancel);
    menu.add(1,
        MENU_DOWNLOAD,
        1,
        getString(R.string.filelist_btn_download)).setIcon(
            android.R.drawable.ic_menu_set_as);
    menu.add(2,
        MENU_RELOAD,
        2,
        getString(R.string.filelist_btn_reload)).setIcon(
            android.R.drawable.ic_menu_upload);
    menu.add(3,
        MENU_SELECTALL,
        3,
        getString(R.string.filelist_btn_select_all)).setIcon(
            android.R.drawable.ic_menu_agenda);
    menu.add(4,
        MENU_AllRELEASEALL,
        4,
        getString(R.string.filelist_btn_release_all)).setIcon(
            android.R.drawable.ic_menu_agenda);
    menu.add(5,
        MENU_DATESELECT,
        5,
        getString(R.string.filelist_btn_select_date)).setIcon(
            android.R.drawable.ic_menu_agenda);

    // Only the Wi-Fi card mode gets the delete-all item; with mConnectKbn 0 neither a connect item
    // nor a delete item is added.
    if (mConnectKbn == 1) {
      menu.add(6,
          MENU_CONNECT,
          6,
          getString(R.string.filelist_btn_usb)).setIcon(
              android.R.drawable.ic_menu_add);
    } else if (mConnectKbn == 2) {
      menu.add(6,
          MENU_CONNECT,
          6,
          getString(R.string.filelist_btn_wifi)).setIcon(
              android.R.drawable.ic_menu_add);
      menu.add(7,
          MENU_DELETE,
          7,
          getString(R.string.filelist_btn_file_delete)).setIcon(
              android.R.drawable.ic_menu_agenda);
    }
    return true;
  }

  /**
   * オプションメニューの表示準備処理.
   *
   * @param pMenu メニュー
   * @return 処理フラグ
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu pMenu) {
    super.onPrepareOptionsMenu(pMenu);

    // Positions 0 to 6 copy the enabled state of the matching button. The delete item at position
    // 7 has no case and keeps its default state. Changing the add order in onCreateOptionsMenu
    // would break this mapping.
    for(int i=0; i<pMenu.size(); i++) {
      switch (i) {
      case 0:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnBack).isEnabled());
        break;
      case 1:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnDownLoad).isEnabled());
        break;
      case 2:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnReLoad).isEnabled());
        break;
      case 3:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnSelectAll).isEnabled());
        break;
      case 4:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnReleaseAll).isEnabled());
        break;
      case 5:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnSelectDate).isEnabled());
        break;
      case 6:
        pMenu.getItem(i).setEnabled(findViewById(R.id.FileListTOUTOBtnConnect).isEnabled());
        break;
      }
    }
    return true;
  }

  /**
   * オプションメニューでアイテム選択時の処理.
   *
   * @param item メニューアイテム
   * @return 処理フラグ
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    // Each item except delete-all clicks its matching button, so the button's enabled state and
    // listener decide what happens.
    switch (item.getItemId()) {
    case MENU_BACK:
      Button btn = (Button)findViewById(R.id.FileListTOUTOBtnBack);
      btn.performClick();
      break;
    case MENU_DOWNLOAD:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnDownLoad);
      btn.performClick();
      break;
    case MENU_RELOAD:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnReLoad);
      btn.performClick();
      break;
    case MENU_SELECTALL:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnSelectAll);
      btn.performClick();
      break;
    case MENU_AllRELEASEALL:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnReleaseAll);
      btn.performClick();
      break;
    case MENU_DATESELECT:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnSelectDate);
      btn.performClick();
      break;
    case MENU_CONNECT:
      btn = (Button)findViewById(R.id.FileListTOUTOBtnConnect);
      btn.performClick();
      break;
    case MENU_DELETE:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Delete-all asks first. Only the positive answer starts a worker that deletes everything
      // under the card root and reports DELETE_FINISH or DELETE_ERROR.
      builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
         .setNegativeButton("いいえ", new DialogInterface.OnClickListener () {
              public void onClick(DialogInterface dialog, int id) {
                Toast toast = Toast.makeText(FileListTOUTOActivity.this,
                    R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
                toast.show();
              }
          })
         .setPositiveButton("はい", new DialogInterface.OnClickListener () {
              public void onClick(DialogInterface dialog, int id) {
                // プログレスダイアログ表示
                mProgressDlg = ProgressDialog.show(FileListTOUTOActivity.this, "",
                    getText(R.string.message_deleting), true, false);
                mProgressDlg.setCancelable(false);
                // The worker is stored in mReadDetailThread. Both delete results end by returning
                // RESULT_OK with DELETE_MODE true, then finishing.
                mReadDetailThread = new Thread(new Runnable() {
                  public void run() {
                    Boolean result = FlashAirUtils.deleteAllFiles("/");
                    if (result) {
                      mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
                    } else {
                      mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
                    }
                  }
                });
                // スレッドの実行
                mReadDetailThread.start();
              }
          });
         builder.show();
         break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * ダウンロード成功/失敗時のエラーダイアログ表示処理.
   */
  private void showErrorDialog() {
    // errMsg stays empty in delete mode when mConnectKbn is neither 1 nor 2, and also for
    // BACKUP_UPLOAD_OK.
    String errMsg = "";
    if (mDeleteMode) {
      if (mConnectKbn == 1) {
        errMsg = getText(R.string.message_usb_delete_error).toString();
      } else if (mConnectKbn == 2) {
        errMsg = getText(R.string.message_flashair_delete_error).toString();
      }
    } else {
      // mUploadStatus holds the last stage the download thread entered, so the message names where
      // it stopped: for example, an exception while writing the XML leaves ANALYSIS. The thread
      // sets the status as its first step, before any DOWNLOAD_ERROR can be posted.
      switch (mUploadStatus) {
      case DOWNLOADING:
        errMsg = getText(R.string.message_downloading_error).toString();
        break;
      case ANALYSIS:
        errMsg = getText(R.string.message_analysis_error).toString();
        break;
      case UPLOAD_PREP:
        errMsg = getText(R.string.message_upload_prep_error).toString();
        break;
      case UPLOADING:
        errMsg = getText(R.string.message_uploading_error).toString();
        break;
      case UPLOAD_NG:
        errMsg = getText(R.string.message_upload_ng_error).toString();
        break;
      case UPLOAD_OK:
        errMsg = getText(R.string.message_upload_ok_error).toString();
        break;
      case BACKUP_UPLOAD_NG:
        errMsg = this.mStrMsg;
        break;
      case BACKUP_UPLOAD_OK:
      }
    }
    // Closing the error dialog finishes the screen without setting a result here.
    MessageDialog.showAlertDialog(FileListTOUTOActivity.this,
        getText(R.string.common_alert_title_error),
        errMsg,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
  }

  /**
   * ファイルリスト取得処理.
   */
  private void getFileList(int kbn) {
    // プログレスダイアログを表示する
    mProgressDlg = new ProgressDialog(this);
    // An indeterminate dialog that back or outside taps cannot close; its only exit is the Cancel
    // button, or the worker's finish message.
    mProgressDlg.setMessage(getText(R.string.message_downloading));
    mProgressDlg.setCancelable(false);
    mProgressDlg.setIndeterminate(true);

    // This listener is set before show(). The listener set on the Button after show() replaces the
    // dialog's own handling, so a tap only raises mCancelFlg and the dialog stays up until the
    // worker reports.
    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
        getText(R.string.dialog_btn_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            mCancelFlg = true;
          }
        });
    mProgressDlg.show();

    // キャンセルフラグをオフ
    mCancelFlg = false;

    // ダイアログのキャンセルが押されたときの処理
    Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
    // getButton returns the button only once the dialog is shown, which is why this step comes
    // after show().
    dlgBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        mCancelFlg = true;
      }
    });
    // ファイルリスト取得スレッド
    mListGetThread = new Thread(new Runnable() {
      public void run() {
        try {
          long start = System.currentTimeMillis();
          // Waits up to 10000 ms for MyCallback to bind the process to Wi-Fi and clear mFlag.
          // Before API 21 mFlag is never raised, so there is no wait.
          while (mFlag) {
            long end = System.currentTimeMillis();
            if (end - start > 10000) {
              mFlag = false;
            }
          }
          // 業務用ワークディレクトリ確認(ワークフォルダーが存在しない場合新規に作成)
          File filepath = new File(mPHOTOPLUS_WORK_PATH);
          // Recreates the work and download folders in case they were removed, since every listed
          // file is copied into the download folder.
          if (!filepath.exists()) {
            filepath.mkdir();
          }
          File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
          if (!filepath1.exists()) {
            filepath1.mkdir();
          }
          // ファイル一覧情報取得　(マイコン→スマホ)
          mFlashAirFileList = FlashAirUtils.getTOUTOFileList("/");
        } finally {
          // ファイルが無ければ処理しない
          if(mFlashAirFileList != null) {
            // ファイル名で降順ソート
            Collections.sort(mFlashAirFileList, new NameComparatorInfo());
            // This block is in finally, so it also runs when listing threw. Files are walked in
            // descending file-number order with progress i+1 of total, e.g. 3/12.
            int i = 0;
            for (FlashAirFileInfo info : mFlashAirFileList) {
              mStrMsg = getString(R.string.message_downloading);
              mStrMsg += String.valueOf(i + 1) + "/" +
                  String.valueOf(mFlashAirFileList.size());
              mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
              // Cancel stops before the next file. Files fetched so far stay in the list, and
              // LISTGET_FINISH is still posted.
              if (!mCancelFlg) {
                // 詳細データ取得（ファイル単位にダウンロード）　(マイコン→スマホ)
                FlashAirUtils.getDetailFileTOUTO(info, mPHOTOPLUS_DOWNLOAD_PATH);
              } else {
                break;
              }
              i++;
            }
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
          } else {
            // kbn 0, the first listing: switches Wi-Fi on if needed, waits 3000 ms, then opens
            // Wi-Fi selection with KIDO_KBN 1, all from this worker thread.
            if (kbn == 0) {
              WifiManager wifi =(WifiManager) getSystemService(Context.WIFI_SERVICE);
              if (!wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
                try {
                  // 3秒待つ
                  Thread.sleep(3000);
                } catch(InterruptedException e) { }
              }
              mProgressDlg.dismiss();
              wifiConnectDisp(1);
            } else if (kbn == 1) {
              // kbn 1, after Wi-Fi selection: empties both lists and draws the empty list on the
              // UI thread instead of reopening selection.
              mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
              mDispFileList = new ArrayList<ListDetailItem>();              
              runOnUiThread(new Runnable() {
                public void run() {
                  mProgressDlg.dismiss();
                  dispFileList();
                }
              });
            } else if (kbn == 2) {
              // kbn 2 only closes the dialog and shows nothing else.
              mProgressDlg.dismiss();
            }
          }
        }
      }
    });

    // スレッドの実行
    mListGetThread.start();
  }

  /**
   * ダウンロードスレッド処理.
   */
  @SuppressLint("NewApi")
  private void downLoadFileListThread() {
    // プログレスダイアログを表示する
    mProgressDlg = ProgressDialog.show(this, "",
        getText(R.string.message_downloading), true, false);
    // Once started, the run cannot be cancelled and ends only with DOWNLOAD_FINISH or
    // DOWNLOAD_ERROR.
    mProgressDlg.setCancelable(false);

    // 施工日時初期化
    mSekoDateTime = System.currentTimeMillis();
    // One timestamp serves the whole batch: each pile's GPS fields and resdata.xml look up a
    // location for the same moment. mPileDataList is rebuilt so only this run's piles are written.
    mPileDataList = new ArrayList<PileData>();
    // ダウンロードスレッド
    mListGetThread = new Thread(new Runnable() {
      public void run() {
        boolean bResult = true;
        int cnt = 0;
        try {
          // ダウンロード開始
          mUploadStatus = FlashAirUtils.UploadStatus.DOWNLOADING;
          // Walks the displayed rows in screen order, and each ticked row becomes one PileData.
          // For USB the document-tree copy is used when mPickedDir is set, otherwise the
          // plain-folder copy when mDirPath is set.
          for (int i=0; i < mDispFileList.size(); i++) {
            ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
            PileData data = null;
            if (ldi.isChecked()) {
              cnt++;
              // The progress pattern gets the running count and the total, e.g. the second of five
              // ticked rows passes 2 and 5.
              mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt), cnt, mSelectCnt);
              mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
              if (mConnectKbn == 1) {
                // USB
                if (mPickedDir != null) {
                  data = downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
                } else if (!mDirPath.equals("")) {
                  data = downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
                }
              } else if (mConnectKbn == 2) {
                // flashair
                data = downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_DOWNLOAD_PATH);
              }
              mPileDataList.add(data);
            }
          }
          // 解析
          mUploadStatus = FlashAirUtils.UploadStatus.ANALYSIS;
          mStrMsg = getText(R.string.message_analysis).toString();
          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
          // アップロードファイル名
          Date date = new Date();
          // The 17-digit timestamp (yyyyMMddHHmmssSSS) names both zip files and the data
          // subfolder, and becomes kouban when no project number was passed.
          SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
          String fileNm = f.format(date);

          String kouban = "";
          // The projectno extra must be present; an empty value makes the timestamp stand in as
          // kouban.
          if (mPHOTO_PROJECTNO.equals("")) {
            kouban = fileNm;
          } else {
            kouban = mPHOTO_PROJECTNO;
          }
          // XML生成
          savePileListXML();
          // resdata.xml is first written with SendStatus 0, and rewritten with 1 only after a
          // successful direct upload.
          saveResDataXML(kouban, fileNm + ".zip", false);

          mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_PREP;
          mStrMsg = getText(R.string.message_upload_prep).toString();
          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

          // Before upload the Wi-Fi binding is dropped and Wi-Fi switched off, so traffic goes out
          // over mobile data. The poll below runs for up to 10000 ms and stops early once mobile
          // is connected or the device reports no mobile network (null).
          resetDefaultNetwork();
          WifiManager wifi =(WifiManager)getSystemService(Context.WIFI_SERVICE);
          wifi.setWifiEnabled(false);
          ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
          NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          long start = System.currentTimeMillis();
          while(true) {
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile == null || mobile.isConnected()) {
              break;
            } else {
              long end = System.currentTimeMillis();
              if (end - start > 10000) {
                break;
              }
            }
          }
          // 作業用フォルダにzipファイル作成
          ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH + fileNm + ".zip");
          // At this point work/<name>.zip holds the file/ copies. A random UUID subfolder of the
          // send path gets that zip and both XML files, and is then zipped again as <send
          // path>/<name>.zip, which is the file uploaded.
          File file = new File(mDataSystem.getSendWorkPath());
          if (!file.exists()) {
            file.mkdir();
          }
          String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";

          // 作業用フォルダ作成（zipファイル格納）
          UUID uniqueid = UUID.randomUUID();
          String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();
          File file1 = new File(strWorkPath);
          if (!file1.exists()) {
            file1.mkdir();
          }
          // zipファイルコピー
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", strWorkPath + "/" + fileNm + ".zip");
          // 送信情報ファイルコピー
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", strWorkPath + "/pilelist.xml");
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", strWorkPath + "/resdata.xml");
          // データフォルダにコピー
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm + ".zip");
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
          FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

          // The outer zip wraps the UUID folder; the same UUID is passed to the backup send call.
          ZipUtil.ZipFolder2(strWorkPath, strSendFile);

          mStrMsg = getText(R.string.message_uploading).toString();
          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
          mUploadStatus = FlashAirUtils.UploadStatus.UPLOADING;

          // ファイルアップロード　(スマホ→クラウド)
          if (mDataSystem.getBackupSendFllg()) {
            // Backup mode: the reply is JSON, and resultCd 00 counts as success; otherwise the
            // reply's message is kept in mStrMsg for showErrorDialog. A missing key throws
            // JSONException, which ends the run as DOWNLOAD_ERROR.
            DataBackupSend dataBackupSend = new DataBackupSend();
            // バックアップ送信
            JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(
                uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO));
            if (json.getString("resultCd").equals("00")) {
              bResult = true;
              mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
            } else {
              bResult = false;
              mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;
              mStrMsg = json.getString("message");
            }
          } else{
            // 送信ファイルのハッシュ値を生成
            String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);
            // アップロードパラメータを生成
            HashMap<String, String> paraMapFile = new HashMap<String, String>();
            // Direct upload parameters: mode usdata, the MD5 of the outer zip as hash, dkey 0 and
            // the zip's name. Only a reply of exactly "0" is success; any other value, null
            // included, gives UPLOAD_NG.
            paraMapFile.put("mode", "usdata");
            paraMapFile.put("hash", hashValue);
            paraMapFile.put("dkey", "0");
            paraMapFile.put("upfilenm", fileNm + ".zip");
            mInternetAccess = new InternetAccess(mDataSystem, true);
            if (!"0".equals(
                mInternetAccess.uploadFile(strSendFile, paraMapFile, true))) {
              mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_NG;
            } else {
              mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_OK;
            }
            // On success resdata.xml is rewritten with SendStatus 1 and copied to the data folder
            // again. UPLOAD_NG leaves bResult true, so the handler gets DOWNLOAD_FINISH and shows
            // the finish-with-error text.
            if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK) {
              saveResDataXML(kouban, fileNm + ".zip", true);
              // データフォルダにコピー
              FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");
            }
          }
        } catch (Exception ex) {
          // Any exception from copying, parsing, XML, zipping or upload ends the run as
          // DOWNLOAD_ERROR, and mUploadStatus still names the stage reached.
          ex.printStackTrace();
          bResult = false;
        } finally {
          if (bResult) {
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
          } else {
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
          }
        }
      }
    });
    // スレッドの実行
    mListGetThread.start();
  }

  /**
   * FlashAirダウンロード.
   *
   */
  private PileData downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath, String srcPath) throws IOException {
    PileData data = null;
    // ファイルコピー処理
    try {
      FileAccess.copyFile(srcPath + fileInfo.mFileNo + ".csv", workPath + "/" + fileInfo.mFileNo + ".csv");
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new IOException();
    }
    // データ読込
    data = FlashAirUtils.getPileDataTOUTO(workPath + "/" + fileInfo.mFileNo + ".csv");
    // Kouhou text comes from the file info. The GPS fields come from the fix matched to
    // mSekoDateTime, or are empty strings and 0 satellites when there is no fix.
    data.setmKouhou(fileInfo.mKouhouDisp);

    // 位置情報取得
    if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
      data.setGPS_LATITUDE("");
      data.setGPS_LONGITUDE("");
      data.setGPS_SATELLITECNT(0);
      data.setGPS_DATE("");
    } else {
      data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
      data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
      data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
      data.setGPS_DATE(mGpsLocations.getLOADDATE());
    }
    return data;
  }

  /**
   * USBダウンロード.
   *
   */
  private PileData downLoadFileUsbDocument(FlashAirFileInfo fileInfo, String workPath) throws IOException {
    // Document-tree source: the content URI is copied byte for byte into the work folder, then
    // parsed and given GPS data as in the card path. Every failure, parse errors included, is
    // rethrown as a bare IOException.
    PileData data = null;
    // ファイルコピー処理
    try {
      File destFile = new File(workPath + "/" + fileInfo.mLogFile.getName());
      // The copy keeps the document's own name, and that copy is parsed.
      copyFile(fileInfo.mLogFile.getUri(), destFile);
      // データ読込
      data = FlashAirUtils.getPileDataTOUTO(destFile.getPath());
      data.setmKouhou(fileInfo.mKouhouDisp);

      // 位置情報取得
      if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
        data.setGPS_LATITUDE("");
        data.setGPS_LONGITUDE("");
        data.setGPS_SATELLITECNT(0);
        data.setGPS_DATE("");
      } else {
        data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
        data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
        data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
        data.setGPS_DATE(mGpsLocations.getLOADDATE());
      }
    } catch (Exception ex) {
      throw new IOException();
    }
    return data;
  }

  /**
   * USBダウンロード.
   *
   */
  private PileData downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath) throws IOException {
    PileData data = null;
    // ファイルコピー処理
    try {
      FileAccess.copyFile(mDirPath + "/" + fileInfo.mLogFile.getName(), workPath + "/" + fileInfo.mFileNo + ".csv");
      // データ読込
      data = FlashAirUtils.getPileDataTOUTO(workPath + "/" + fileInfo.mFileNo + ".csv");
      data.setmKouhou(fileInfo.mKouhouDisp);

      // 位置情報取得
      if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
        data.setGPS_LATITUDE("");
        data.setGPS_LONGITUDE("");
        data.setGPS_SATELLITECNT(0);
        data.setGPS_DATE("");
      } else {
        data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
        data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
        data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
        data.setGPS_DATE(mGpsLocations.getLOADDATE());
      }
    } catch (Exception ex) {
      throw new IOException();
    }
    return data;
  }

  /**
   * データを表示する.
   */
  private void dispFileList() {
    // Always builds a new mDispFileList, which drops every tick. Entries with no file number or no
    // date are skipped.
    mDispFileList = new ArrayList<ListDetailItem>();
    if (mFlashAirFileList != null) {
      for (int i=0; i<mFlashAirFileList.size(); i++) {
        ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
        if (dataDetailItem.FILE_NO() != null && dataDetailItem.DATE() != null) {
          dataDetailItem.setChecked(false);
          mDispFileList.add(dataDetailItem);
        }
      }
      // Newest date first. ArrayAdapter keeps the list object it was built with, so each new
      // mDispFileList needs the fresh adapter set below; a null mFlashAirFileList gives an empty
      // screen.
      Collections.sort(mDispFileList, new NameComparatorDisp());
    }
    // layout定義ファイルからListView inflate
    mListView = (ListView) findViewById(R.id.FileListTOUTOViewMain);
    // アダプタ設定
    mListView.setAdapter(new ListViewAdapter(this));
    // DataSetに変更があった事を通知（これでListViewが更新される）
    ((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
  }

  /**
   * pilelist.xmlに情報を保存する.
   */
  private void savePileListXML() throws Exception {
    // Writes work/pilelist.xml with one PileData element per collected pile. Its children come in
    // a fixed order from PileNo to Datetime, and no satellite count is written here.
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder builder = dbFactory.newDocumentBuilder();
      Document document = builder.newDocument();

      Element root = document.createElement("PileDataList");

      for (PileData data : mPileDataList) {
        Element dataPile = document.createElement("PileData");
        Element pileNo = document.createElement("PileNo");
        Text txtPileNo = document.createTextNode(data.getmPileNo());
        pileNo.appendChild(txtPileNo);
        Element depth = document.createElement("Depth");
        Text txtDepth = document.createTextNode(data.getmDepth());
        depth.appendChild(txtDepth);
        Element pressure = document.createElement("Pressure");
        Text txtPressure = document.createTextNode(data.getmPressure());
        pressure.appendChild(txtPressure);
        Element rotationCount = document.createElement("RotationCount");
        Text txtRotationCnt = document.createTextNode(data.getmRotationCount());
        rotationCount.appendChild(txtRotationCnt);
        Element TotalFlow = document.createElement("TotalFlow");
        Text txtTotalFlow = document.createTextNode(data.getmTotalFlow());
        TotalFlow.appendChild(txtTotalFlow);
        Element Torque = document.createElement("Torque");
        Text txtTorque = document.createTextNode(data.getmTorque());
        Torque.appendChild(txtTorque);
        Element sekoDate = document.createElement("SekoDate");
        Text txtSekoDate = document.createTextNode(data.getmSekoDate());
        sekoDate.appendChild(txtSekoDate);
        Element latitude = document.createElement("Latitude");
        Text txtLatitude = document.createTextNode(data.getGPS_LATITUDE());
        latitude.appendChild(txtLatitude);
        Element longitude = document.createElement("Longitude");
        Text txtLongitude = document.createTextNode(data.getGPS_LONGITUDE());
        longitude.appendChild(txtLongitude);
        Element datetime = document.createElement("Datetime");
        Text txtDatetime = document.createTextNode(data.getGPS_DATE());
        datetime.appendChild(txtDatetime);

        dataPile.appendChild(pileNo);
        dataPile.appendChild(depth);
        dataPile.appendChild(pressure);
        dataPile.appendChild(rotationCount);
        dataPile.appendChild(TotalFlow);
        dataPile.appendChild(Torque);
        dataPile.appendChild(sekoDate);
        dataPile.appendChild(latitude);
        dataPile.appendChild(longitude);
        dataPile.appendChild(datetime);
        root.appendChild(dataPile);
      }

      document.appendChild(root);

      TransformerFactory tfFactory = TransformerFactory.newInstance();
      Transformer transformer = tfFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      // The indent-amount key is the Xalan property, so nested elements are indented by two spaces
      // where the transformer supports it.
      transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

      transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

    } catch (Exception ex) {
      // Any failure is replaced by a new Exception with no cause or message; the download thread
      // then reports it at the ANALYSIS stage.
      throw new Exception();
    }
  }

  /**
   * resdata.xmlに情報を保存する.
   */
  private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception {
    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    try {
      // The starting value is far in the future, so any real pile date replaces it. Every
      // getmSekoDate must parse as yyyy/MM/dd HH:mm, or the whole write fails.
      String date = "2999/01/01 00:00";
      DocumentBuilder builder = dbFactory.newDocumentBuilder();
      Document document = builder.newDocument();

      Element root = document.createElement("ResData");

      Element MachineType = document.createElement("MachineType");
      Text txtMachineType = document.createTextNode("01");
      MachineType.appendChild(txtMachineType);
      Element MakerId = document.createElement("MakerId");
      Text txtMakerId = document.createTextNode("TT");
      MakerId.appendChild(txtMakerId);

      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      // 施工日時
      Element sekoDate = document.createElement("SekoDate");
      // Keeps the earliest date: piles at 10:30 and 09:15 on the same day end with 09:15. after()
      // is strict, so on a tie the value seen first is kept.
      for (PileData pileDate :mPileDataList) {
        // 古い方を適用
        if (format.parse(date).after(format.parse(pileDate.getmSekoDate()))) {
          date = pileDate.getmSekoDate();
        }
      }
      Text txtSekoDate = document.createTextNode(date);
      sekoDate.appendChild(txtSekoDate);

      // 撮影日時
      Date now = new Date();
      SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      Element takeDate = document.createElement("TakeDate");
      Text txtTakeDate = document.createTextNode(format2.format(now));
      takeDate.appendChild(txtTakeDate);

      Element PileCount = document.createElement("PileCount");
      // PileCount is the number of list entries, one per ticked row.
      Text txtPileCount = document.createTextNode(String.valueOf(mPileDataList.size()));
      PileCount.appendChild(txtPileCount);

      Element Kouban = document.createElement("Kouban");
      Text txtKouban = document.createTextNode(pKouban);
      Kouban.appendChild(txtKouban);
      Element DataFile = document.createElement("DataFile");
      Text txtDataFile = document.createTextNode(pFileNm);
      DataFile.appendChild(txtDataFile);
      String result = "";
      // SendStatus is 1 only for the rewrite after upload and 0 for the first write.
      if(pResult) {
        result = "1";
      } else {
        result = "0";
      }
      Element SendStatus = document.createElement("SendStatus");
      Text txtSendStatus = document.createTextNode(result);
      SendStatus.appendChild(txtSendStatus);
      Element Kouhou = document.createElement("Kouhou");
      // mPileDataList must not be empty, since get(0) on an empty list throws and the write fails.
      Text txtKouhou = document.createTextNode(mPileDataList.get(0).getmKouhou());
      Kouhou.appendChild(txtKouhou);

      Element unique_id = document.createElement("PhotoUniqueID");
      Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
      unique_id.appendChild(txtUnique_id);
      Element userid = document.createElement("PhotoUserID");
      Text txtUserid = document.createTextNode(mPhoto_userid);
      userid.appendChild(txtUserid);

      Element ProjectNm = document.createElement("PhotoProjectNm");
      Text txtPhotoProjectNm = document.createTextNode(mPHOTO_PROJECTNM);
      ProjectNm.appendChild(txtPhotoProjectNm);
      Element ProjectAddress = document.createElement("PhotoProjectAddress");
      Text txtProjectAddress = document.createTextNode(mPHOTO_PROJECTADDRESS);
      ProjectAddress.appendChild(txtProjectAddress);
      Element ProjectNo = document.createElement("PhotoProjectNo");
      Text txtPhotoProjectNo = document.createTextNode(mPHOTO_PROJECTNO);
      ProjectNo.appendChild(txtPhotoProjectNo);

      Element latitude = document.createElement("Latitude");
      Element longitude = document.createElement("Longitude");
      Element satellitecnt = document.createElement("Satellitecnt");
      Element datetime = document.createElement("Datetime");

      // Uses the same mSekoDateTime lookup as each pile; with no fix the satellite count is
      // written as 0.
      if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
        Text kara = document.createTextNode("");
        Text zero = document.createTextNode("0");
        latitude.appendChild(kara);
        longitude.appendChild(kara);
        satellitecnt.appendChild(zero);
        datetime.appendChild(kara);
      } else {
        Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
        Text txtLongitude = document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
        Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
        Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());
        latitude.appendChild(txtLatitude);
        longitude.appendChild(txtLongitude);
        satellitecnt.appendChild(txtSatellitecnt);
        datetime.appendChild(txtDatetime);
      }

      root.appendChild(MachineType);
      root.appendChild(MakerId);
      root.appendChild(sekoDate);
      root.appendChild(takeDate);
      root.appendChild(PileCount);
      root.appendChild(Kouhou);
      root.appendChild(Kouban);
      root.appendChild(DataFile);
      root.appendChild(SendStatus);

      root.appendChild(unique_id);
      root.appendChild(userid);

      root.appendChild(ProjectNm);
      root.appendChild(ProjectAddress);
      root.appendChild(ProjectNo);

      root.appendChild(latitude);
      root.appendChild(longitude);
      root.appendChild(satellitecnt);
      root.appendChild(datetime);

      document.appendChild(root);

      TransformerFactory tfFactory = TransformerFactory.newInstance();
      Transformer transformer = tfFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

      transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));

    } catch (Exception ex) {
      // Failures surface as a bare Exception. On the rewrite after upload the status is already
      // UPLOAD_OK, so showErrorDialog picks its UPLOAD_OK message.
      throw new Exception();
    }
  }

  /**
   * ファイル削除スレッド処理.
   */
  private void deleteFileThread() {
    // プログレスダイアログを表示する
    mProgressDlg = ProgressDialog.show(this, "",
        getText(R.string.message_deleting), true, false);
    mProgressDlg.setCancelable(false);
    // 削除スレッド
    mDeleteThread = new Thread(new Runnable() {
      public void run() {
        // bResult becomes true only after every ticked file is deleted and the network switch is
        // done. The first file that fails stops the loop and reports DELETE_ERROR.
        boolean bResult = false;
        try {
          // 削除開始
          for (int i=0; i < mDispFileList.size(); i++) {
            ListDetailItem ldi =(ListDetailItem)mDispFileList.get(i);
            if (ldi.isChecked()) {
              if (mConnectKbn == 1) {
                // USB
                if (mPickedDir != null) {
                  deleteFileUsbDocument(ldi.getFlashAirFileInfo());
                } else {
                  deleteFileUsb(ldi.getFlashAirFileInfo());
                }
              } else if (mConnectKbn == 2) {
                // flashair
                deleteFileFlashAir(ldi.getFlashAirFileInfo());
              }
            }
          }
          // Wi-Fiを切りモバイル接続を待つ(最大10秒)
          resetDefaultNetwork();
          // As after a download, Wi-Fi is switched off, and up to 10000 ms is spent waiting for
          // mobile data before success is reported.
          WifiManager wifi =(WifiManager)getSystemService(Context.WIFI_SERVICE);
          wifi.setWifiEnabled(false);
          ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
          NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          long start = System.currentTimeMillis();
          while(true) {
            mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile == null || mobile.isConnected()) {
              break;
            } else {
              long end = System.currentTimeMillis();
              if (end - start > 10000) {
                break;
              }
            }
          }
          bResult = true;
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          if (bResult) {
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
          } else {
            mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
          }
        }
      }
    });
    // スレッドの実行
    mDeleteThread.start();
  }

  /**
   * FlashAirファイル削除処理.
   *
   * @param pfileInfo ファイル情報
   */
  private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {
    if (!FlashAirUtils.deleteFile("", pfileInfo.mFileNo + ".csv")) {
      throw new IOException();
    }
  }

  /**
   * USBファイル削除処理.
   *
   * @param pfileInfo ファイル情報
   */
  private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo) throws IOException {
    try {
      // Deletes through the document's own handle; a thrown exception becomes IOException.
      pfileInfo.mLogFile.delete();
    } catch (Exception ex) {
      throw new IOException();
    }
  }

  /**
   * USBファイル削除処理.
   *
   * @param fileInfo ファイル情報
   */
  private void deleteFileUsb(FlashAirFileInfo fileInfo) throws IOException {
    try {
      File delFile = new File(mDirPath + "/" + fileInfo.mFileNo + ".csv");
      if (delFile.exists()) {
        FileAccess.deleteFile(delFile);
      }
    } catch (Exception ex) {
      throw new IOException();
    }
  }

  /**
   * フォルダー選択ダイアログ表示.
   *
   */
  public void FolderDlgDisp() {

    // API 20 and lower use the in-app folder dialog, starting at the external storage root and
    // answering through onClickFolderSelect. API 21 and later use the system tree picker, answered
    // in onActivityResult under OPEN_DOCUMENT_TREE_REQUEST.
    if (Build.VERSION.SDK_INT <= 20) {
      if (mProgressDlg != null && mProgressDlg.isShowing()) {
        mProgressDlg.dismiss();
      }
      // USB
      FolderSelectDialog dialog = new FolderSelectDialog(this);
      dialog.setOnFolderSelectDialogListener(this);
      String strPath = Environment.getExternalStorageDirectory().getPath();
      dialog.show(strPath);
    } else if (Build.VERSION.SDK_INT >= 21) {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      startActivityForResult(intent, OPEN_DOCUMENT_TREE_REQUEST);
    }
  }

  /**
   * フォルダ選択時の実行内容の実装
   *
   * @param file create folder
   */
  @Override
  public void onClickFolderSelect(File file) {
    // Both lists are reset whatever the outcome; a null file means the dialog was cancelled.
    mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
    mDispFileList = new ArrayList<ListDetailItem>();
    if (file != null) {
      // mDirPath is cleared first and set only when the folder holds matching CSV files, so a
      // failed selection leaves no earlier path behind.
      mDirPath = "";
      File selectDir = new File(file.getAbsolutePath());
      if (selectDir.exists()) {
        mDirFileList = new ArrayList<DocumentList>();
        File[] files = selectDir.listFiles();
        for (File f :files) {
          // Uses the same CSV filter as the document-tree path: a name containing .csv and
          // starting with an ASCII letter.
          if (!f.isDirectory() && f.getName().toLowerCase(Locale.JAPANESE).contains(".csv") &&
              f.getName().substring(0, 1).matches("[a-zA-Z]")) {
            DocumentList dList = new DocumentList(f);
            mDirFileList.add(dList);
          }
        }
        // フォルダパスを変数に保持
        if (mDirFileList.size() > 0) {
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(true);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(true);
          mDirPath = file.getAbsolutePath();
          // Sorts by file name, descending, then readDetailFileUsb parses the files in that order.
          Collections.sort(mDirFileList, new FileComparator());
          // 詳細ファイル再読み込みスレッド
          readDetailFileUsb();
        } else {
          findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
          findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
          Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
          dispFileList();
        }
      } else {
        findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
        Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
        dispFileList();
      }
    } else {
      findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
      findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
      findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
      findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
      findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
      Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
      dispFileList();
    }
  }

  /**
   * 詳細ファイル読み込み処理.
   */
  private void readDetailFile() {
    // プログレスダイアログを表示する
    mProgressDlg = new ProgressDialog(this);
    // The Cancel button is replaced after show(), as in getFileList, so a tap only raises
    // mCancelFlg and the dialog stays up.
    mProgressDlg.setMessage(getText(R.string.message_downloading));
    mProgressDlg.setCancelable(false);
    mProgressDlg.setIndeterminate(true);

    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
        getText(R.string.dialog_btn_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            mCancelFlg = true;
          }
        });
    mProgressDlg.show();

    // キャンセルフラグをオフ
    mCancelFlg = false;

    // ダイアログのキャンセルが押されたときの処理
    Button dlgBtn = mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
    dlgBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        mCancelFlg = true;
      }
    });

    // 詳細ファイル読み込みスレッド
    mReadDetailThread = new Thread(new Runnable() {
      public void run() {
        int i = 0;
        // Fetches details only for entries whose mPileNo is still null. The run ends with
        // LISTGET_FINISH, which redraws the list only while the dialog is still showing.
        for (FlashAirFileInfo info : mFlashAirFileList) {
          mStrMsg = getString(R.string.message_downloading);
          mStrMsg += String.valueOf(i + 1) + "/" +  String.valueOf(mFlashAirFileList.size());
          mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
          if (!mCancelFlg) {
            i++;
            if (info.mPileNo == null) {
              // 詳細データ取得（ファイル単位にダウンロード）　(マイコン→スマホ)
              FlashAirUtils.getDetailFileTOUTO(info, mPHOTOPLUS_DOWNLOAD_PATH);
            }
          } else {
            break;
          }
        }
        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
      }
    });
    // スレッドの実行
    mReadDetailThread.start();
  }

  /**
   * 詳細ファイル読み込み処理.
   */
  private void readDetailFileUsb() {
    // プログレスダイアログを表示する
    mProgressDlg = new ProgressDialog(this);
    // Unlike readDetailFile, Cancel keeps the dialog's default handling here, so a tap also closes
    // the dialog; READDETAIL_FINISH redraws the list anyway.
    mProgressDlg.setMessage(getText(R.string.message_downloading));
    mProgressDlg.setCancelable(false);
    mProgressDlg.setIndeterminate(true);

    mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
        getText(R.string.dialog_btn_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            mCancelFlg = true;
          }
        });
    mProgressDlg.show();

    // キャンセルフラグをオフ
    mCancelFlg = false;

    // mFlashAirFileList is kept across reloads, so parsed entries build up; a new folder or tree
    // selection first resets it to an empty list.
    if (mFlashAirFileList == null) {
      mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
    }

    // 詳細ファイル読み込みスレッド
    mReadDetailThread = new Thread(new Runnable() {
      public void run() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        int i = 0;
        try {
          // mPickedDir selects the document-tree list. Otherwise the plain-folder list is used
          // only when mDirPath is set, and with neither nothing is read.
          if (mPickedDir != null) {
            for (DocumentList item :mDocumentList) {
              mStrMsg = getString(R.string.message_downloading);
              mStrMsg += String.valueOf(i + 1) + "/" +  String.valueOf(mDocumentList.size());
              mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
              if (!mCancelFlg) {
                i++;
                // getReadKbn marks files already parsed, so a reload copies and parses only new
                // files; pressing Reload twice adds nothing the second time.
                if (!item.getReadKbn()) {
                  File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + item.getDIRFile().getName());
                  copyFile(item.getDIRFile().getUri(), destFile);
                  // 読込
                  FlashAirFileInfo info =  new FlashAirFileInfo();
                  // The file number is the name without .csv or .CSV, e.g. A0012.csv gives A0012.
                  // Only those two spellings are removed, so a mixed-case extension such as .Csv
                  // stays.
                  info.setFileNo(item.getDIRFile().getName().replace(".csv", "").replace(".CSV", ""));
                  info.setLogFile(item.getDIRFile());
                  item.setReadKbn(true);
                  // readFile fills in the pile number, date, depth and kouhou before the entry is
                  // added.
                  mFlashAirFileList.add(readFile(info, destFile));
                }
              } else {
                break;
              }
            }
          } else {
            if (!mDirPath.equals("")) {
              for (DocumentList item2 :mDirFileList) {
                mStrMsg = getString(R.string.message_downloading);
                mStrMsg += String.valueOf(i + 1) + "/" +  String.valueOf(mDirFileList.size());
                mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
                if (!mCancelFlg) {
                  i++;
                  if (!item2.getReadKbn()) {
                    File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + item2.getFile().getName());
                    FileAccess.copyFile(item2.getFile(), destFile);
                    // 読込
                    FlashAirFileInfo info =  new FlashAirFileInfo();
                    info.setFileNo(item2.getFile().getName().replace(".csv", "").replace(".CSV", ""));
                    info.setLogFile(DocumentFile.fromFile(item2.getFile()));
                    item2.setReadKbn(true);
                    mFlashAirFileList.add(readFile(info, destFile));
                  }
                } else {
                  break;
                }
              }
            }
          }
          // Sorts by file number, descending, after all additions. The catch swallows any error,
          // including a number error from readFile, and READDETAIL_FINISH is still posted so the
          // dialog closes.
          Collections.sort(mFlashAirFileList, new NameComparatorInfo());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
      }
    });
    // スレッドの実行
    mReadDetailThread.start();
  }

  /**
   * ファイル読み込み処理.
   *
   * @param info ファイル情報
   * @param file USBファイル
   *
   * @return ファイル情報
   */
  private FlashAirFileInfo readFile(FlashAirFileInfo info, File file) {
    // Parses the CSV line by line; the first field, with quotes removed, is a record type. Type 1
    // on the first line gives year, month and day, type 1 on the fourth line gives the pile
    // number, and type 2 gives hour and minute and completes the date. Type 11 and above carry a
    // depth in the fifth field; all other lines are ignored.
    int lineCnt = 0;
    try {
      String strDepth = "0";
      StringBuilder builder = new StringBuilder();

      BufferedReader brReader = new BufferedReader(new FileReader(file));
      String line;
      while ((line =brReader.readLine()) != null) {
        int end = line.indexOf(",");
        // A line with no comma gives end -1 and substring throws, and a non-numeric type throws
        // NumberFormatException. Neither is an IOException, so both leave this method.
        int digit = Integer.parseInt(line.substring(0, end).replace("\"","").trim());
        // 施工日時はファイル冒頭１行のみ
        if (digit == 1) {
          // 年月日
          if (lineCnt == 0) {
            int start = end;
            end = line.indexOf(",", start + 1);
            // The year keeps only the characters after its first two, so a four-digit year yields
            // two digits. Month and day are zero-padded (3 becomes 03), giving yy/MM/dd followed
            // by a space.
            builder.append(line.substring(start + 1, end).replace("\"","").trim().substring(2));
            builder.append("/");
            start = end;
            end = line.indexOf(",", start + 1);
            builder.append(String.format("%02d", Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())));
            builder.append("/");
            start = end;
            end = line.indexOf(",", start + 1);
            builder.append(String.format("%02d", Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())));
            builder.append(" ");
          }
          // 杭No
          else if (lineCnt == 3) {
            int start = end;
            end = line.indexOf(",", start + 1);
            // The pile number is zero-padded to four digits: 7 becomes 0007, and values above 9999
            // keep all their digits.
            info.setPileNo(String.format("%04d", Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())));
          }
        } else if (digit == 2) {
          // 時分
          int start = end;
          end = line.indexOf(",", start + 1);
          // Hour and minute are padded and appended, e.g. 9 and 5 give 09:05. setDate runs on the
          // type 2 line, so the date holds whatever day part was built by then.
          builder.append(String.format("%02d", Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())));
          builder.append(":");
          start = end;
          end = line.indexOf(",", start + 1);
          builder.append(String.format("%02d", Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())));
          info.setDate(builder.toString());
        } else if (digit >= 11) {
          // Four comma hops leave start at the fourth comma and end at the fifth, so the fifth
          // field is read; a further comma must follow that field.
          int start = end;
          end = line.indexOf(",", start + 1);
          start = end;
          end = line.indexOf(",", start + 1);
          start = end;
          end = line.indexOf(",", start + 1);
          start = end;
          end = line.indexOf(",", start + 1);
          // 深さ
          if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(start + 1, end).replace("\"","").trim())) {
            strDepth = line.substring(start + 1, end).replace("\"","").trim();
          }
          start = end;
          end = line.indexOf(",", start + 1);
          start = end;
          end = line.indexOf(",", start + 1);
        }
        lineCnt ++;
      }
      // Depth is in hundredths: 1234 gives 12.34 through float division, 500 gives 5.0 with a
      // single decimal, and no depth or only zeros give the fixed text 0.00.
      if (strDepth.equals("0")) {
        info.setDepth("0.00");
      } else {
        info.setDepth(String.valueOf(Float.parseFloat(strDepth) / 100));
      }
      // Kouhou display text is set to the same fixed value for every file read here.
      info.setKouhouDisp("鋼管");
      brReader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // After an IOException the partly filled info is still returned, and the caller adds it to the
    // list.
    return info;
  }

  /**
   * ファイルコピー処理.
   *
   * @param pUri USBファイル
   * @param pFile ファイル
   */
  private void copyFile(Uri pUri, File pFile) {
    // Reads through the content resolver, so document-tree URIs that have no file path can be
    // copied into a plain File.
    InputStream is =null;
    OutputStream os =null;
    try {
      is =getContentResolver().openInputStream(pUri);
      os =new FileOutputStream(pFile);

      // Copies in 1024-byte chunks until read returns 0 or -1. Exceptions are printed and thrown
      // on to the caller.
      byte[] buffer =new byte[1024];
      int length =is.read(buffer);
      while (length > 0) {
        os.write(buffer, 0, length);
        length =is.read(buffer);
      }

      // The stream is closed here on success and closed again in finally, which also covers the
      // exception path.
      os.flush();
      os.close();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      FileAccess.closeQuietly(os);
      if (is !=null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 設定値チェック.
   */
  private void checkSetting() {
    // -1 stands for a setting that could not be read; it matches no case below, so no prompt
    // appears.
    int wifiSleep = -1;
    try {
      wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);
    // Counter rule: at 0 the prompt may appear, and choosing the third dialog option stores
    // START_COUNT (10). Each later call decreases it by one, so the next 10 starts stay silent and
    // the 11th checks again.
    if (stCount == 0) {
      switch (wifiSleep) {
      // Wi-Fi that never sleeps needs no prompt; the other two policies offer to open the Wi-Fi
      // settings screen.
      case Settings.System.WIFI_SLEEP_POLICY_NEVER:
        break;
      case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
      case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
        MessageDialog.showConfirmAfterDialog(this, 
            getString(R.string.message_setting_title),
            getString(R.string.message_setting),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
              }
            }, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            }, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            //  設定値の保存
                SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = vPreferences.edit();
                editor.putInt(PREFERENCES_KEY, START_COUNT);
                editor.commit();
              }
            });
        break;
      }
    } else {
      //  設定値の保存
      SharedPreferences.Editor editor = vPreferences.edit();
      stCount --;
      editor.putInt(PREFERENCES_KEY, stCount);
      editor.commit();
    }
  }

  /**
   * finish() only schedules the screen's end. Setting mFinishFlg afterwards makes MyCallback also
   * call finish on its next network event.
   */
  @SuppressLint("NewApi")
  public void setMobileNetwork() {
    finish();
    mFinishFlg = true;
  }

  /**
   * Clears any process-wide network binding and unregisters mCallback. The
   * IllegalArgumentException thrown for a callback that is not registered is printed and ignored,
   * so repeated calls do not throw.
   */
  @SuppressLint("NewApi")
  public void resetDefaultNetwork() {
    if (21 <= Build.VERSION.SDK_INT) {
      if (ConnectivityManager.getProcessDefaultNetwork() != null) {
        ConnectivityManager.setProcessDefaultNetwork(null);
      }
      if (mCallback != null) {
        try {
          ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
          connManager.unregisterNetworkCallback(mCallback);
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * One row of the day-selection dialog: a day string and its tick. TAGSTRING is the day itself,
   * used as the row view's tag.
   */
  class DialogListDetailItem {
    private String date;
    private boolean _isChecked = false;

    public DialogListDetailItem(String pStrDate) {
        this.date = pStrDate;
    }

    protected boolean isChecked() {
        return this._isChecked;
    }

    protected void setChecked(boolean pIsChecked) {
        this._isChecked = pIsChecked;
    }

    public String DATE() {
      return  date;
    }

    public String TAGSTRING() {
      return  "" + date;
    }
  }

  /**
   * DialogListViewクラス.
   *
   */
  private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {

    /**
     * DialogListViewクラスのコンストラクタ.
     *
     * @param pContext コンテキスト
     */
    public DialogListViewAdapter(Context pContext) {
      // Binds to the mDialogList object present now; replacing that field later does not reach
      // this adapter.
      super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime, mDialogList);
    }

    /**
     * 行ビューを取得する.
     *
     * @param position ポジション
     * @param convertView 変換先ビュー
     * @param parent 親グループ
     *
     * @return ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // ArrayAdapter inflates a row only when there is no recycled view; recycled rows are fully
      // rebound below, tag and click listener included.
      if (convertView == null) {
        convertView = super.getView(position, convertView, parent);
      }
      //1行を構成するViewを変数に持つ
      DialogListDetailItem dataFlashAir = mDialogList.get(position);
      // TAGの設定
      String tag = dataFlashAir.TAGSTRING();
      convertView.setTag(tag);
      CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.DialogListDtlCheck);
      TextView tvDate =(TextView)convertView.findViewById(R.id.DialogListDtlDateTime);

      // チェックボックスの設定
      ckOutput.setVisibility(View.VISIBLE);
      ckOutput.setEnabled(true);
      ckOutput.setChecked(dataFlashAir.isChecked());
      // The checkbox tag holds the row position, so the click listener can find the model item; a
      // click flips the model first and then copies it to the view.
      ckOutput.setTag(position);
      ckOutput.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          int position = Integer.parseInt(v.getTag().toString()); // getTag()で設定したチェックボックスのポジションを取得
          CheckedTextView chk =(CheckedTextView) v;
          DialogListDetailItem ldi = mDialogList.get(position);
          ldi.setChecked(!ldi.isChecked());
          chk.setChecked(ldi.isChecked());
        }
      });

      // 行号の設定
      tvDate.setText(dataFlashAir.DATE());
      return convertView;
    }
  }

  /**
   * Wraps either a DocumentFile from the tree picker or a File from the plain folder; each
   * constructor sets exactly one. mReadKbn is set by readDetailFileUsb once the file has been
   * parsed.
   */
  class DocumentList {
    private DocumentFile mDIRFile;
    private File mFile;
    private boolean mReadKbn;

    public DocumentList(DocumentFile pDirFile) {
      mDIRFile = pDirFile;
      mFile = null;
      mReadKbn = false;
    }

    public DocumentList(File pDirFile) {
      mDIRFile = null;
      mFile = pDirFile;
      mReadKbn = false;
    }

    public void setDIRFile(DocumentFile pDocumentFile) {
      mDIRFile = pDocumentFile;
    }

    public DocumentFile getDIRFile() {
      return mDIRFile;
    }

    public void setFile(File pFile) {
      mFile = pFile;
    }

    public File getFile() {
      return mFile;
    }

    public void setReadKbn(boolean pReadKbn) {
      mReadKbn = pReadKbn;
    }

    public boolean getReadKbn() {
      return mReadKbn;
    }
  }

  /**
   * Sorts by document name, descending. It works only for entries built from a DocumentFile, since
   * getDIRFile is null otherwise.
   */
  class DocumentListComparator implements Comparator<DocumentList> {
    @Override
    public int compare(DocumentList o1, DocumentList o2) {
      String str1 = o1.getDIRFile().getName();
      String str2 = o2.getDIRFile().getName();
      return str2.compareTo(str1);
    }
  }

  /**
   * Sorts by file name, descending. It works only for entries built from a File, since getFile is
   * null otherwise.
   */
  class FileComparator implements Comparator<DocumentList> {
    @Override
    public int compare(DocumentList o1, DocumentList o2) {
      String str1 = o1.getFile().getName();
      String str2 = o2.getFile().getName();
      return str2.compareTo(str1);
    }
  }

  /**
   * ファイルリスト行データ.
   *
   */
  class ListDetailItem {
    /**
     * A display row that wraps one file info and its tick; the accessors read the info's fields at
     * call time.
     */
    private FlashAirFileInfo mDataFlashAirFileInfo;
    private boolean _isChecked = false;

    public ListDetailItem(FlashAirFileInfo pData) {
        this.mDataFlashAirFileInfo = pData;
    }

    protected boolean isChecked() {
        return this._isChecked;
    }

    protected void setChecked(boolean pIsChecked) {
        this._isChecked = pIsChecked;
    }

    protected FlashAirFileInfo getFlashAirFileInfo() {
      return mDataFlashAirFileInfo;
    }

    public String FILE_NO() {
      return mDataFlashAirFileInfo.mFileNo;
    }

    public String PILE_NO() {
      return mDataFlashAirFileInfo.mPileNo;
    }

    public String DATE() {
      return mDataFlashAirFileInfo.mDate;
    }

    public String KOUHOU() {
      return mDataFlashAirFileInfo.mKouhouDisp;
    }

    public String DEPTH() {
      return mDataFlashAirFileInfo.mDepth;
    }

    public boolean ISDIRECTORY() {
      return mDataFlashAirFileInfo.isDirectory();
    }

    /**
     * Joins pile number, file number, depth and date; a null field appears as the text null.
     */
    public String TAGSTRING() {
      return mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDepth + 
          mDataFlashAirFileInfo.mDate;
    }
  }

  /**
   * ListViewクラス.
   *
   */
  private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

    /**
     * ListViewクラスコンストラクタ.
     *
     * @param pContext コンテキスト
     */
    public ListViewAdapter(Context pContext) {
      // Binds to the mDispFileList object present now, which is why dispFileList creates a new
      // adapter each time it rebuilds the list.
      super(pContext, R.layout.file_list_touto_dtl, R.id.FileListTOUTODtlFileNo, mDispFileList);
    }

    /**
     * 行ビューを取得する.
     *
     * @param position ポジション
     * @param convertView 変換先ビュー
     * @param parent 親グループ
     *
     * @return ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {
        convertView = super.getView(position, convertView, parent);
      }
      //1行を構成するViewを変数に持つ
      ListDetailItem dataFlashAir = mDispFileList.get(position);
      // TAGの設定
      String tag = dataFlashAir.TAGSTRING();
      convertView.setTag(tag);
      CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.FileListTOUTODtlCheck);
      TextView tvFileNo = (TextView)convertView.findViewById(R.id.FileListTOUTODtlFileNo);
      TextView tvPointNo = (TextView)convertView.findViewById(R.id.FileListTOUTODtlPointNo);
      TextView tvKouhou = (TextView)convertView.findViewById(R.id.FileListTOUTODtlKouhou);
      TextView tvDate = (TextView)convertView.findViewById(R.id.FileListTOUTODtlUpdateDate);
      TextView tvDepth = (TextView)convertView.findViewById(R.id.FileListTOUTODtlDepth);

      // チェックボックスの設定
      ckOutput.setVisibility(View.VISIBLE);
      ckOutput.setEnabled(true);
      ckOutput.setChecked(dataFlashAir.isChecked());
      // Same position-tag scheme as the day dialog: a tap flips the ListDetailItem tick, which
      // download, delete and the selection buttons read.
      ckOutput.setTag(position);
      ckOutput.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          int position = Integer.parseInt(v.getTag().toString()); // getTag()で設定したチェックボックスのポジションを取得
          CheckedTextView chk =(CheckedTextView) v;
          ListDetailItem ldi = mDispFileList.get(position);
          ldi.setChecked(!ldi.isChecked());
          chk.setChecked(ldi.isChecked());
        }
      });

      // 行号の設定
      tvFileNo.setText(dataFlashAir.FILE_NO());
      tvPointNo.setText(dataFlashAir.PILE_NO());
      tvKouhou.setText(dataFlashAir.KOUHOU());
      tvDate.setText(dataFlashAir.DATE());
      tvDepth.setText(dataFlashAir.DEPTH());
      return convertView;
    }
  }

  /**
   * メッセージハンドラ(進行状況ダイアログ).
   */
  protected Handler mSuperProgressbarHandler = new Handler() {
    // The handler is created on the main thread when the activity is built, so handleMessage runs
    // there. Worker threads only post empty messages and leave their data in shared fields.
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // Redraws only while the progress dialog is still showing.
      case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
          // ファイルリスト表示
          dispFileList();
        }
        break;
      case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
          String dialogMsg = "";
          // Success is UPLOAD_OK or BACKUP_UPLOAD_OK, and only then is RESULT_OK with DELETE_MODE
          // false set. UPLOAD_NG also ends here with the error text; either way, closing the
          // dialog finishes the screen.
          if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK ||
              mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK) {
            dialogMsg = getText(R.string.message_upload_finish).toString();
              Intent intent = new Intent();
              intent.putExtra("DELETE_MODE", false);
              setResult(RESULT_OK, intent);
          } else {
            dialogMsg = getText(R.string.message_upload_finish_error).toString();
          }
          // 結果ダイアログ表示
          MessageDialog.showInformationDialog(FileListTOUTOActivity.this,
              getText(R.string.common_alert_title_information),
              dialogMsg,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              });
        }
        break;
      case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
          if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
            // エラーダイアログ表示
            showErrorDialog();
          }
         break;
      // Opens Wi-Fi selection only while the initial reading dialog is showing; onActivityResult
      // then closes that dialog.
      case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
          if (mProgressDlg != null && mProgressDlg.isShowing()) {
            // Wi-Fi選択画面表示
            wifiConnectDisp(1);
          }
         break;
      // Unlike LISTGET_FINISH, this redraws even when the dialog is already gone, since Cancel in
      // readDetailFileUsb closes it.
      case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
        }
        // ファイルリスト表示
        dispFileList();
        break;
      // Copies mStrMsg, which the worker writes just before posting; a later write may replace it
      // first, which only skips one progress text.
      case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.setMessage(mStrMsg);
        }
        break;
      // The document tree held matching CSV files, so the actions are enabled and the files are
      // parsed.
      case HANDLER_MESSAGE_TYPE_READ_FINISH:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
        }
        findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(true);
        findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(true);
        findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(true);
        findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(true);
        findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(true);
        // 詳細ファイル再読み込みスレッド
        readDetailFileUsb();
        break;
      case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
        }
        findViewById(R.id.FileListTOUTOBtnDownLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReLoad).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnReleaseAll).setEnabled(false);
        findViewById(R.id.FileListTOUTOBtnSelectDate).setEnabled(false);
        Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
        // ファイルリスト表示
        dispFileList();
        break;
      case HANDLER_MESSAGE_TYPE_DOWNLOAD_FILE_NOTFOUND:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
        }
        Toast.makeText(FileListTOUTOActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
        // ファイルリスト表示
        dispFileList();
        break;
      // Both delete results set RESULT_OK with DELETE_MODE true when their dialog is closed; the
      // error case always uses the card delete-error text.
      case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
          String dialogMsg = "";
          if (mConnectKbn == 1) {
            dialogMsg = getText(R.string.message_delete_finish_usb).toString();
          } else if (mConnectKbn == 2) {
            dialogMsg = getText(R.string.message_delete_finish_flashair).toString();
          }
          // 成功ダイアログ表示
          MessageDialog.showInformationDialog(FileListTOUTOActivity.this,
              getText(R.string.common_alert_title_information),
              dialogMsg,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent();
                  intent.putExtra("DELETE_MODE", true);
                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
        }
        break;
      case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
          mProgressDlg.dismiss();
          String dialogMsg = getText(R.string.message_flashair_delete_error).toString();
          // エラーダイアログ表示
          MessageDialog.showInformationDialog(FileListTOUTOActivity.this,
              getText(R.string.common_alert_title_information),
              dialogMsg,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent();
                  intent.putExtra("DELETE_MODE", true);
                  setResult(RESULT_OK, intent);
                  finish();
                }
              });
        }
        break;
        default:
          break;
      }
    }
  };

  /**
   * 表示用ファイルリスト行コンパレータ（降順）
   */
  class NameComparatorDisp implements Comparator<ListDetailItem> {
    /**
     * Newest first, by comparing date strings as text; for dates built by readFile as yy/MM/dd
     * HH:mm this is chronological within one century.
     */
    @Override
    public int compare(ListDetailItem o1, ListDetailItem o2) {
      String str1 = o1.DATE();
      String str2 = o2.DATE();
      return str2.compareTo(str1);
    }
  }

  /**
   * ファイルリスト用ファイル名(降順)
   */
  class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
    /**
     * Sorts by file-number text, descending, e.g. A9 comes before A10 because 9 is greater than 1.
     */
    @Override
    public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {
      String str1 = o1.mFileNo;
      String str2 = o2.mFileNo;
      return str2.compareTo(str1);
    }
  }
  /**
   * Left empty: this screen redraws through dispFileList instead.
   */
  @Override
  protected void dispDataRefresh() {
    // 処理なし
  }

  /**
   * onAvailable binds the whole process to the Wi-Fi network that appeared, so card requests use
   * it even while mobile data is up, and a successful bind clears mFlag to end getFileList's wait.
   * Once mFinishFlg is set, any availability or loss event finishes the activity.
   */
  class MyCallback extends ConnectivityManager.NetworkCallback {
    @SuppressLint("NewApi")
    @Override
    public void onAvailable(Network network) {
      super.onAvailable(network);
      boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
      if (setNetwork) {
        mFlag = false;
      }
      if (mFinishFlg) {
        finish();
      }
    }
    @Override
    public void onLost(Network network) {
      super.onLost(network);
      if (mFinishFlg) {
        finish();
      }
    }
  }
}
