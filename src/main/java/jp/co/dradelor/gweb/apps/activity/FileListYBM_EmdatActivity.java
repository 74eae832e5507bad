/*
 * Lists construction log files (names containing "emdat" and "_") from a LOG folder on USB
 * storage, picked through a folder dialog or a document tree, or read over Wi-Fi through
 * FlashAirUtils. The user checks entries, which are then downloaded and uploaded, or deleted.
 * initialize_begin must run before initialize_end, because it loads the intent extras and paths
 * that everything else uses. Background threads fill shared fields such as mFlashAirFileList,
 * mStrMsg and mUploadStatus, then post message codes to mSuperProgressbarHandler, which updates
 * the dialog, buttons and list on the main thread. A download copies each checked file to a work
 * folder, parses it, writes two XML files, and zips and sends them.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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
 * ファイル一覧画面Activity(YBM杭施工機器)
 *
 */
public class FileListYBM_EmdatActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener {

	// ホームページ・起動回数関連
	private static final String DRADELOR_HOMEPAGE="http://www.vendor-homepage.example/";
	/**
	 * Stored under PREFERENCES_KEY when the user picks the third button of the Wi-Fi sleep prompt
	 * in checkSetting. Each later checkSetting call with a non-zero count stores one less. Stored
	 * as 10, the count falls through 9 … 0 over ten calls, and the eleventh call shows the prompt
	 * again.
	 */
	public static final int START_COUNT=10;

	//SharedPreferencesの格納ファイル名
	private static  final String PREFERENCES_NAME="showDialog";
	//SharedPreferencesの保存したい値に対するキーの定数
	private static final String PREFERENCES_KEY="startCount";

	//Intent関連
	private static final int REQUEST_ID_WIFICONNECT = 20;

	// ハンドラメッセージ種別定義
	/** ハンドラメッセージ種別（初期化完了） */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
	/** ハンドラメッセージ種別（ファイル一覧取得完了） */
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
	/** ハンドラメッセージ種別（ダウンロード完了） */
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;
	/** ハンドラメッセージ種別（ダウンロードエラー） */
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;
	/** ハンドラメッセージ種別（Wi-Fi接続） */
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;
	/** ハンドラメッセージ種別（ファイル詳細取得完了） */
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;
	/** ハンドラメッセージ種別（メッセージ変更） */
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;
	/** ハンドラメッセージ種別（フォルダ読取完了） */
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;
	/** ハンドラメッセージ種別（ファイル無し） */
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;
	/** ハンドラメッセージ種別（ファイル削除完了） */
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 11;
	/** ハンドラメッセージ種別（ファイル削除エラー） */
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 12;

	/** PhotoPlusで使用するディレクトリパス */
	private String mPHOTOPLUS_WORK_PATH = "";
	/**
	 * Target folder for finished uploads. Each upload gets a subfolder named after its timestamp
	 * file name, holding the zip, pilelist.xml and resdata.xml.
	 */
	private String mPHOTOPLUS_DATA_PATH = "";
	/**
	 * Derived in initialize_begin as the work path plus "file/". Downloaded logs land in its
	 * "LOG/" subfolder, and the upload loop reads every file there.
	 */
	private String mPHOTOPLUS_WORK_FILE_PATH = "";
	/**
	 * Derived as the work path plus "DOWNLOAD/". The parser writes one CSV per log file here.
	 */
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";
	/**
	 * Copied into resdata.xml as PhotoUniqueID and passed to DataBackupSend when backup sending is
	 * on.
	 */
	private String mPhoto_unique_id;
	private String mPhoto_userid;

	/**
	 * Taken at the moment a download starts. Both the per-pile GPS stamping and resdata.xml ask
	 * mGpsLocations for a fix against this same instant, so every pile in one run gets the same
	 * coordinates.
	 */
	private long mSekoDateTime;
	
	//get file list information
	private ProgressDialog mProgressDlg = null;
	/**
	 * Holds the thread of the latest Wi-Fi listing or download. Both getFileList and
	 * downLoadFileListThread overwrite it.
	 */
	private Thread mListGetThread;
	/**
	 * Holds the thread of readDetailFileUsb, and also the thread of the delete-all menu action.
	 */
	private Thread mReadDetailThread;
	private Thread mDeleteThread;

	/**
	 * Thread that scans the picked document tree for the LOG folder after
	 * OPEN_DOCUMENT_TREE_REQUEST returns.
	 */
	private Thread mReadThread;
	/**
	 * Thread that turns Wi-Fi on, waits 3 s, then asks the handler to open the Wi-Fi selection
	 * screen.
	 */
	private Thread mwifiConnectThread;

	/**
	 * Raw entries from the device or USB folder. It is null when FlashAirUtils.getEmdatFileList
	 * returns null. dispFileList rebuilds the displayed list from it.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;
	/**
	 * Rows currently shown. The checked flags live here, and the download and delete threads walk
	 * it by index. dispFileList replaces the whole list and attaches a fresh adapter, so old check
	 * states are dropped.
	 */
	private List<ListDetailItem> mDispFileList;
	/**
	 * Pile records of the log file currently being processed, rebuilt per file in the download
	 * loop. savePileListXML and saveResDataXML read it, so they must run after it is filled.
	 */
	private List<PileData> mPileDataList;

	// ListView関連
	private ListView mListView;

	// 接続区分（1:USB、2:FlashAir）
	private int mConnectKbn;

	// Dig関連
	private static final String YBM_LOG_DIR = "/LOG";
	/**
	 * Request code for ACTION_OPEN_DOCUMENT_TREE, matched in onActivityResult.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
	/**
	 * Tree URI returned by the document picker. The read thread lists its top level to find LOG.
	 */
	private Uri mTreeUri;
	/**
	 * Stage reached by the download thread. On failure showErrorDialog picks its message from
	 * this, so each stage change must be written before work that can throw.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;

	// OSバージョン関連
	private MyCallback mCallback;

	// メニュー項目
	private final int MENU_BACK = 2;
	/**
	 * Menu item ids, dispatched in onOptionsItemSelected. Each id forwards to the matching
	 * button's performClick, so the button listeners hold the real logic.
	 */
	private final int MENU_DOWNLOAD = 3;
	private final int MENU_SELECTALL = 4;
	private final int MENU_AllRELEASEALL = 5;
	private final int MENU_DATESELECT = 6;
	private final int MENU_CONNECT = 7;
	private final int MENU_DELETE = 8;

	// その他
	private boolean mFlag = false;
	/**
	 * Starts true. onResume clears it, which ends the wait loop in initialize_begin; otherwise
	 * that loop ends after 3 s.
	 */
	private boolean mInitFlag = true;
	/**
	 * Set by the cancel button of the listing progress dialog. readDetailFileUsb's loops check it
	 * between entries and stop early.
	 */
	private boolean mCancelFlg = false;

	/**
	 * Text handed from worker threads to the UI: a worker writes it, then sends
	 * HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE, and the handler copies it into the progress dialog. It
	 * also carries the server message for BACKUP_UPLOAD_NG.
	 */
	private String mStrMsg = "";

	/**
	 * Absolute path of the folder picked in the legacy folder dialog. An empty string means none,
	 * and download then copies nothing. USB file paths are built as this plus "/LOG/" plus the
	 * file name.
	 */
	private String mDirPath = "";

	// Dig関連
	private DocumentFile[] mPickedDir = null;
	/**
	 * LOG entries from the document tree, sorted by DocumentListComparator. When mPickedDir is
	 * non-null, download and delete fetch the entry at the same index as the checked display row.
	 */
	private List<DocumentList> mDocumentList = null;

	/** フォルダ選択時のファイル一覧 */
	private List<DocumentList> mDirFileList = null;

	//終了判定Flg
	private boolean mFinishFlg = false;

	//PhotoPlus関連
	private String mPHOTO_PROJECTNO = "";
	/**
	 * Project name and address extras, written verbatim into resdata.xml.
	 */
	private String mPHOTO_PROJECTNM = "";
	private String mPHOTO_PROJECTADDRESS = "";

	//バックアップ送信関連
	private InternetAccess mInternetAccess = null;
	/**
	 * Supplies the backup-send flag, send work folder and connection settings for uploads. It is
	 * filled by initialize_begin from getDataSystem.
	 */
	private DataSystem mDataSystem = null;

	// ダイアログファイル一覧リスト
	private List<DialogListDetailItem> mDialogList;

	// 削除モード
	private boolean mDeleteMode = false;

	// 送信件数
	private int mSelectCnt = 0;

	/** 戻るボタン押下時のイベントリスナハンドラ */
	private View.OnClickListener OnBtnBackClick = new View.OnClickListener() {
		// Turns Wi-Fi off before leaving. On Lollipop and later, setMobileNetwork finishes and
		// sets mFinishFlg, so a later network callback also calls finish; older versions just
		// finish.
		public void onClick(View v)	{
			// Wi-Fiを切断
			WifiManager wifi;
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			// モバイルネットワークへ切り替え
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				//画面遷移
				finish();
			}
		}
	};

	/**
	 * One button serves two modes. With mDeleteMode set it deletes the checked files, otherwise it
	 * downloads them. Exceptions from either path are swallowed, so a failure before a dialog
	 * opens leaves no trace.
	 */
	private View.OnClickListener OnBtnDownLoadClick = new View.OnClickListener() {
		public void onClick(View v)	{
			if (mDeleteMode) {
				try {
					deleteFile(); // 施工データ削除
				} catch (Exception e) {
				}
			} else {
				try {
					downLoadFile(); // 施工データダウンロード
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Connection kind 1 reopens the USB folder picker. Kind 2 opens the Wi-Fi selection screen
	 * with launch kind 0, whose result arrives in onActivityResult under REQUEST_ID_WIFICONNECT.
	 */
	private View.OnClickListener OnBtnConnectClick = new View.OnClickListener() {
		public void onClick(View v)	{
			try {
				if (mConnectKbn == 1) {
					FolderDlgDisp();
				} else if (mConnectKbn == 2) {
					wifiConnectDisp(0);
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Checks every displayed row. notifyDataSetInvalidated makes the adapter redraw from
	 * mDispFileList, where the check state is kept.
	 */
	private View.OnClickListener OnBtnSelectAllClick = new View.OnClickListener() {
		public void onClick(View v)	{

			try{
				for (int i=0; i<mDispFileList.size(); i++) {
					ListDetailItem ldi = mDispFileList.get(i);
					ldi.setChecked(true);
				}
				ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
				adapter.notifyDataSetInvalidated();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Builds a dialog of distinct days taken from the displayed rows; choosing days then checks
	 * exactly the rows of those days. Each row's DATE must contain a space, since the day key is
	 * the text before the first space.
	 */
	private View.OnClickListener OnBtnSelectDateClick = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog, (ViewGroup)findViewById(R.id.dialog_layout));

				//AlertDialog作成開始
				AlertDialog.Builder builder = new AlertDialog.Builder(FileListYBM_EmdatActivity.this);

				//アラートダイアログのタイトルを設定します
				builder.setCancelable(false).setTitle(R.string.dialog_title).setView(dialogLayout);

				//アラートダイアログを表示します
				final AlertDialog dialog = builder.show();

				// ダイアログリスト作成
				mDialogList = new ArrayList<DialogListDetailItem>();

				// ダイアログリスト作成
				for (ListDetailItem item : mDispFileList) {
					// Cleared when the day is already listed, so each day appears once, in the
					// order first met. Rows "X 10:00" and "X 11:30" give one entry "X".
					boolean addFlg = true;
					// 先頭からスペースの箇所までの文字列を取得
					int index = item.DATE().indexOf(" ");
					// 一覧の日付部分のみ抜き出す
					String itemDate = item.DATE().substring(0, index);
					// Linear scan over the days collected so far; fine for the short lists shown
					// here.
					for (DialogListDetailItem dialogItem : mDialogList) {
						// 日付が同じものがあれば登録しない
						if (itemDate.equals(dialogItem.DATE())) {
							addFlg = false;
						}
					}
					// 新しい日付だったら登録
					if (addFlg) {
						// Dialog entries start unchecked on every opening, whatever was chosen
						// last time.
						DialogListDetailItem dialogListDetailItem = new DialogListDetailItem(itemDate);
						dialogListDetailItem.setChecked(false);
						mDialogList.add(dialogListDetailItem);
					}
				}

				// The dialog adapter is built on mDialogList, so that list must be filled before
				// this point.
				ListView dialogListView = (ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
				dialogListView.setAdapter(new DialogListViewAdapter(FileListYBM_EmdatActivity.this));
				DialogListViewAdapter adapter = (DialogListViewAdapter)dialogListView.getAdapter();
				adapter.notifyDataSetInvalidated();

				// For each checked day, every row is revisited. Rows of that day are checked, rows
				// of days already handled keep their state, and the rest are unchecked. With days
				// A and B checked and rows a, b, c: pass A checks a and unchecks b, c; pass B
				// checks b, keeps a, unchecks c. If no day is checked, the rows are left as they
				// were.
				Button selectBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_select);
				selectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						List<String> chkDateList = new ArrayList<String>();

						for (DialogListDetailItem dialogItem : mDialogList) {
							if (dialogItem.isChecked()) {
								for (ListDetailItem item : mDispFileList) {
									// 先頭からスペースの箇所までの文字列を取得
									int index = item.DATE().indexOf(" ");
									// 一覧の日付部分のみ抜き出す
									String itemDate = item.DATE().substring(0, index);

									if(dialogItem.DATE().equals(itemDate)) {
										// チェック済みの日は一覧もチェック
										item.setChecked(true);
									} else if(chkDateList.contains(itemDate)){

									} else {
										// チェック済みの日付ではない場合は未チェック
										item.setChecked(false);
									}
								}
								// Recorded after its pass so later days don't uncheck this day's
								// rows.
								chkDateList.add(dialogItem.DATE());
							}
						}
						// Redraws the main list so the new check states show before the dialog
						// closes.
						ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
						adapter.notifyDataSetInvalidated();
						dialog.dismiss();
					}
				});

				// Cancel closes the dialog without touching the main list's checks.
				Button cancelBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Unchecks every displayed row and redraws, the mirror of select-all.
	 */
	private View.OnClickListener OnBtnReleaseAllClick = new View.OnClickListener() {
		public void onClick(View v)	{

			try{
				for (int i=0; i<mDispFileList.size(); i++) {
					ListDetailItem ldi = mDispFileList.get(i);
					ldi.setChecked(false);
				}
				ListViewAdapter adapter = (ListViewAdapter) mListView.getAdapter();
				adapter.notifyDataSetInvalidated();
			} catch (Exception e) {
			}
		}
	};

	/** フッターロゴ押下時のイベントリスナハンドラ */
	private View.OnClickListener OnImgFooterLogoClick = new View.OnClickListener() {
		// Opens the homepage constant in a viewing activity. Failures such as no handler app are
		// swallowed.
		public void onClick(View v)	{
			try {
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent intent = new Intent (Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Sets the layout and keeps the screen on. It clears any leftover work folder and shows a
	 * non-cancellable progress dialog, which later listing or picker steps dismiss.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//スーパークラスのonCreateメソッドを呼び出す
		super.onCreate(savedInstanceState);
		//レイアウトを設定
		setContentView(R.layout.file_list_ybm_emdat);
		//スリープしない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ワークフォルダが存在する場合削除（ごみ残り防止）
		File file = new File(mPHOTOPLUS_WORK_PATH);
		// Uses the field as it stands at this moment; initialize_begin fills the path from the
		// intent.
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}
		// 読み込み中表示
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
		// キャンセルさせないようにする
		mProgressDlg.setCancelable(false);

	}

	/**
	 * Clearing the flag here releases the wait loop in initialize_begin once the activity is
	 * visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mInitFlag = false;
	}

	/**
	 * Drops the Wi-Fi process binding and the network callback first, then clears the
	 * keep-screen-on flag and removes both work folders.
	 */
	@Override
	protected void onDestroy() {

		// モバイルネットワークへ切り替え
		resetDefaultNetwork();

		// Undoes the flag set in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ワークフォルダが存在する場合削除
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// バックアップ送信用メンバ変数のワークフォルダがある場合削除
		if (mInternetAccess != null) {
			// Only an InternetAccess made by a non-backup upload has a work folder. It is deleted,
			// and the reference is dropped.
			if (mInternetAccess.getWorkFolder() != null && !mInternetAccess.getWorkFolder().equals("")) {
				FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
				mInternetAccess = null;
			}
		}

		super.onDestroy();

	}

	/**
	 * Handles two returns: the Wi-Fi selection screen (REQUEST_ID_WIFICONNECT) and the document
	 * tree picker (OPEN_DOCUMENT_TREE_REQUEST). Any progress dialog still showing is closed first.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		super.onActivityResult(requestCode, resultCode, resultData);

		// The dialog from onCreate or from the Wi-Fi start-up step may still be up.
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}

		// After the Wi-Fi screen, the list is fetched again with kind 1, so a failed fetch shows
		// an empty list instead of reopening the Wi-Fi screen.
		if (requestCode == REQUEST_ID_WIFICONNECT) {
			//Wi-Fi接続チェック判定
			ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// On Lollipop and later, the process is bound to Wi-Fi through a callback. Earlier
			// versions just test whether Wi-Fi is connected.
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {

				// Makes the listing thread wait up to 10 s for MyCallback.onAvailable to bind the
				// process to Wi-Fi and clear this flag.
				mFlag = true;
				//Callback登録
				if(mCallback == null){
					mCallback = new MyCallback();
				}
				// モバイルネットワークへ切り替え
				resetDefaultNetwork();
				//Request登録
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				// Requests only Wi-Fi transport, so the callback fires for the device's network
				// and not for mobile data.
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				// The callback registered here is removed again by resetDefaultNetwork.
				connManager.registerNetworkCallback(networkRequest, mCallback);

				// Enables the list buttons and starts the Wi-Fi listing with kind 1.
				if(mCallback != null){

					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(true);

					// ファイル読み取り処理を行う
					getFileList(1);

				}else{
					//機器側リスト初期化
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					//表示リスト作成
					mDispFileList = new ArrayList<ListDetailItem>();

					// エラーメッセージ
					MessageDialog.showAlertDialog(
							this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 閉じる
									FileListYBM_EmdatActivity.this.setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							}
					);

					//ボタンを押下できなくする
					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);
					dispFileList();
				}

			} else {
				// Pre-Lollipop path: a connected Wi-Fi enables the buttons and starts listing.
				// Otherwise both lists are emptied, an error is shown and the buttons are
				// disabled.
				if (mWifi.isConnected()) {

					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(true);

					// ファイル読み取り処理を行う
					getFileList(1);

				} else {

					//機器側リスト初期化
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					//表示リスト作成
					mDispFileList = new ArrayList<ListDetailItem>();

					// エラーメッセージ
					MessageDialog.showAlertDialog(
							this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 閉じる
									FileListYBM_EmdatActivity.this.setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							}
					);

					//ボタンを押下できなくする
					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);
					// Shows the emptied list so no stale rows stay selectable.
					dispFileList();
				}
			}

		} else if (requestCode == OPEN_DOCUMENT_TREE_REQUEST) {

			//機器側リスト初期化
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			//表示リスト作成
			mDispFileList = new ArrayList<ListDetailItem>();
			//キャンセル処理判定
			if (resultCode != RESULT_OK) {

				// Picker cancelled: the buttons are disabled, a cancel toast is shown and the list
				// is redrawn empty.
				findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);
				Toast toast = Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT);
				toast.show();
				dispFileList();
			} else {

				// 読み込み中表示
				mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_reading), true, false);
				// キャンセルさせないようにする
				mProgressDlg.setCancelable(false);

				// tree uri取得
				mTreeUri = resultData.getData();

				// Scans the picked tree off the main thread. It finds the top-level directory
				// named LOG, collects files whose lower-cased name contains "emdat" and whose name
				// contains "_", sorts them, and posts READ_FINISH or READ_FILE_NOTFOUND.
				mReadThread = new Thread(new Runnable() {

					@Override
					public void run() {

						// フラグ初期化
						mPickedDir = null;
						boolean logFlg = false;

						//DocumentFileのリスト
						DocumentFile logDir = null;

						// Dig選択後のLOGファイルの取得のため、TreeUriからファイル一覧を取得
						DocumentFile[] dir = DocumentFile.fromTreeUri(FileListYBM_EmdatActivity.this, mTreeUri).listFiles();

						// LOGフォルダが存在するかの判定
						for (DocumentFile documentFile : dir) {
							// YBM_LOG_DIR starts with "/", so substring(1) yields the bare folder
							// name compared against tree entries.
							if (documentFile.isDirectory() && documentFile.getName().equals(YBM_LOG_DIR.substring(1))) {
								logFlg = true;
								logDir = documentFile;
							}
							// Stops at the first matching LOG directory.
							if (logFlg) {
								break;
							}
						}

						if (logFlg) {

							// Set only when LOG exists. A non-null mPickedDir later tells download
							// and delete to use the document entries instead of mDirPath.
							mPickedDir = dir;

							// DocumentListに登録
							mDocumentList = new ArrayList<DocumentList>();

							// Filter matches the legacy folder dialog's FilenameFilter, so both
							// USB paths accept the same names.
							for (DocumentFile log : logDir.listFiles()) {
								if (log.getName().toLowerCase(Locale.JAPANESE).contains("emdat")
										&& log.getName().contains("_")) {
									// リスト登録
									DocumentList dList = new DocumentList(log);
									mDocumentList.add(dList);
								}
							}

							// An empty LOG folder is reported the same way as a missing one.
							if (mDocumentList.size() == 0) {
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
							} else {
								//日付降順にソート
								Collections.sort(mDocumentList, new DocumentListComparator());
								// ファイル一覧取得完了
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
							}
						} else {

							// LOGフォルダがない場合
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}

					}
				});
				mReadThread.start();
			}
		}
	}

	/**
	 * Reads the launch intent into fields before initialize_end runs. ConnectKbn "USB" gives kind
	 * 1 and "FlashAir" gives kind 2. Any other value leaves 0, which initialize_end treats like
	 * the Wi-Fi path because it only tests for 1.
	 */
	protected void initialize_begin() {

		//親クラス初期化
		mDataSystem = getDataSystem();

		//接続区分設定
		String strConKbn = getIntent().getStringExtra("ConnectKbn");

		// A missing ConnectKbn extra makes this equals call throw.
		if (strConKbn.equals("USB")) {
			mConnectKbn = 1;
		} else if (strConKbn.equals("FlashAir")) {
			mConnectKbn = 2;
		}

		//ディレクトリパスをメンバー変数に設定
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");

		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

		// Appends subfolder names to the work path, so it must end with a separator: "/w/" gives
		// "/w/DOWNLOAD/" and "/w/file/".
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

		// 終了判定初期化
		mFinishFlg = false;


		// Sets inherited GPS state; mGpsLocations is later queried with mSekoDateTime during
		// download.
		mBeginLocating = true;
		// GPS関係初期化
		mGpsLocations = new GpsLocations();
		mToUseGpsLocating = true;

		//初期化処理
		long start = System.currentTimeMillis();
		// Busy-waits until onResume clears mInitFlag, or until more than 3000 ms have passed,
		// whichever comes first.
		while (mInitFlag) {
			long end = System.currentTimeMillis();
			if (end -start > 3000){
				mInitFlag  = false;
			}
		}
	}

	/**
	 * Puts the app version in the title, wires every button, runs the Wi-Fi sleep check, then
	 * starts the first listing. Kind 1 opens the USB picker; any other kind goes down the Wi-Fi
	 * path.
	 */
	@SuppressLint("NewApi")
	protected void initialize_end() {
		// タイトル設定
		// アプリケーションVer
		String packegeName = getPackageName();
		// A missing package name only skips the title; the rest still runs.
		try {
			PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			setTitle(getString(R.string.app_name) + "[Ver."
					+ packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//ボタン押下処理
		((Button)findViewById(R.id.FileListYBM_EMDATBtnBack)).setOnClickListener(OnBtnBackClick);
		((Button)findViewById(R.id.FileListYBM_EMDATBtnDownLoad)).setOnClickListener(OnBtnDownLoadClick);
		((Button)findViewById(R.id.FileListYBM_EMDATBtnConnect)).setOnClickListener(OnBtnConnectClick);
		((Button)findViewById(R.id.FileListYBM_EMDATBtnSelectAll)).setOnClickListener(OnBtnSelectAllClick);
		((Button)findViewById(R.id.FileListYBM_EMDATBtnSelectDate)).setOnClickListener(OnBtnSelectDateClick);
		((Button)findViewById(R.id.FileListYBM_EMDATBtnReleaseAll)).setOnClickListener(OnBtnReleaseAllClick);
		((ImageView)findViewById(R.id.FileListYBM_EMDATImageFooterLogo)).setOnClickListener(OnImgFooterLogoClick);
		// GPSステータス
		mGpsIndicator = (TextView) findViewById(R.id.PictureTextViewGpsIndicator);
		// Runs before listing so the sleep-policy prompt can show on this screen.
		checkSetting();
		// USB mode creates the work and download folders up front, because the picker may return
		// before any download.
		if (mConnectKbn == 1) {
			// USB接続表示
			((Button)findViewById(R.id.FileListYBM_EMDATBtnConnect)).setText(R.string.filelist_btn_usb);
			// ワークフォルダ作成
			File workDir = new File(mPHOTOPLUS_WORK_PATH);
			if (!workDir.exists()) {
				workDir.mkdir();
			}
			File downloadDir = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if (!downloadDir.exists()) {
				downloadDir.mkdir();
			}
			// Opens the legacy folder dialog or the document tree, depending on API level.
			FolderDlgDisp(); // USB Flash File一覧表示
		} else {
			//Wi-Fi接続チェック判定
			ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Same callback set-up as after the Wi-Fi screen. It must happen before getFileList so
			// the listing thread's wait on mFlag can be ended by onAvailable.
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {

				mFlag = true;
				//Callback登録
				if (mCallback == null) {
					mCallback = new MyCallback();
				}
				// モバイルネットワークへ切り替え
				resetDefaultNetwork();
				//Request登録
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
			}

			// Below Lollipop mCallback stays null, so a disconnected Wi-Fi also leads to the Wi-Fi
			// screen. On newer versions only a disabled Wi-Fi does.
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			//wifiが無効の場合wifiを有効にします
			if(!wifi.isWifiEnabled() || (!mWifi.isConnected() && mCallback == null)){
				// Enabling Wi-Fi and the 3 s pause run off the main thread. The finally block
				// posts CONNECT_WIFI even if enabling throws.
				mwifiConnectThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							if (!wifi.isWifiEnabled()) {
								wifi.setWifiEnabled(true);
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}
						}finally{
							// Wi-Fi接続画面へ移動
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}
					}
				});
				mwifiConnectThread.start();
			}else{
				// Wi-Fi is usable, so the start-up dialog is closed. getFileList opens its own
				// cancellable dialog, and kind 0 lets a failed fetch fall back to the Wi-Fi
				// screen.
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
				// ファイル読み取り処理を行う
				getFileList(0);
			}
		}
	}

	/**
	 * Opens WifiSelectActivity. pKbn is passed as KIDO_KBN: 0 from the connect button, 1 from
	 * automatic start-up or a failed fetch. The result returns to onActivityResult under
	 * REQUEST_ID_WIFICONNECT.
	 */
	private void wifiConnectDisp(int pKbn) {
		Intent wifintent = new Intent(FileListYBM_EmdatActivity.this,WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN", pKbn); //引数機動ステータスを渡す
		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT); // REQUEST_ID_CONNECTをセット
	}


	/**
	 * 「施工データダウンロード」ボタン押下時の処理
	 */
	private void downLoadFile() {
		// Counts the checked rows into mSelectCnt; the download thread shows progress as "n of
		// mSelectCnt".
		boolean bCheck = false;
		mSelectCnt = 0;

		//チェック状態確認
		for (int i=0; i<mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked() == true) {
				bCheck = true;
				mSelectCnt++;
			}
		}

		//確認結果
		if (bCheck == false) {
			// 選択されていない場合、メッセージを表示
			MessageDialog.showAlertDialog(
					this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);
		} else {
			//確認ダイアログ表示し、判定結果

			String sendMsg;

			// The confirmation text differs when the system settings send backups.
			if (mDataSystem.getBackupSendFllg()) {
				// バックアップを行う場合はメッセージを変える
				sendMsg = (String)getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else {
				// バックアップを行わない場合
				sendMsg = (String)getText(R.string.filelist_message_send_confirm_file_download);
			}

			// On confirmation, creates the work file, LOG, SAMP02 and data folders, then starts
			// the download thread. Each mkdir is single-level, so the work folder itself must
			// already exist.
			MessageDialog.showConfirmYesDialog(
					this,
					getText(R.string.common_alert_title_question),
					sendMsg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//確認結果がＯＫの場合
							//ディレクトリ確認、なければ作成
							File workFileDir = new File(mPHOTOPLUS_WORK_FILE_PATH);
							// The LOG subfolder below is where the download thread both writes and
							// reads the logs.
							if (!workFileDir.exists()) {
								workFileDir.mkdir();
							}
							File logDir = new File(mPHOTOPLUS_WORK_FILE_PATH + "LOG/");
							if (!logDir.exists()) {
								logDir.mkdir();
							}
							File samp02Dir = new File(mPHOTOPLUS_WORK_FILE_PATH + "SAMP02/");
							if (!samp02Dir.exists()) {
								samp02Dir.mkdir();
							}
							File dataDir = new File(mPHOTOPLUS_DATA_PATH);
							if (!dataDir.exists()) {
								dataDir.mkdir();
							}

							// ファイルダウンロード処理（非同期）
							downLoadFileListThread();

						}
					}
			);
		}
	}


	/**
	 * Same checked-row test as download, but it only needs to know whether any row is checked. It
	 * then confirms and runs deleteFileThread.
	 */
	private void deleteFile() {

		boolean bCheck = false;

		//チェック状態確認
		for (int i=0; i<mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked() == true) {
				bCheck = true;
			}
		}

		//確認結果
		if (bCheck == false) {
			// 選択されていない場合、メッセージを表示
			MessageDialog.showAlertDialog(
					this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);
		} else {
			// 選択されている場合ダイアログを表示
			MessageDialog.showConfirmYesDialog(
					this,
					getText(R.string.common_alert_title_question),
					getText(R.string.filelist_message_send_confirm_file_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// 確認結果がＯＫの場合
							deleteFileThread();

						}
					}
			);
		}

	}


	/**
	 * キー押下時のイベントリスナハンドラ.
	 * （キーが押された場合の処理）
	 * @param keyCode int キーコード
	 * @return boolean 処理結果（true:処理終了、false:処理未実施）
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed: it closes any progress dialog, turns Wi-Fi off and leaves the same way
		// as the back button. Other keys return false without calling super.
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 読み込み中ならキャンセル
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}

			// Wi-Fiを切断
			WifiManager wifi;
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			// モバイルネットワークへ切り替え
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				//画面遷移
				finish();
			}

			handled = true;
		}

		return handled;

	}

	/**
	 * オプションメニュー初期化イベントリスナハンドラ.<br>
	 * @param menu Menu メニューオブジェクト
	 * @return boolean 処理結果（true:正常、false:異常）
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Items use groups and orders 0–5 in the same order as onPrepareOptionsMenu's switch. Kind
		// 2 adds a seventh delete item.
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(2, MENU_SELECTALL, 2, getString(R.string.filelist_btn_select_all)).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(3, MENU_AllRELEASEALL, 3, getString(R.string.filelist_btn_release_all)).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(4, MENU_DATESELECT, 4, getString(R.string.filelist_btn_select_date)).setIcon(android.R.drawable.ic_menu_agenda);
		// The connect item's label follows the connection kind; only Wi-Fi mode gets delete-all.
		if (mConnectKbn == 1) {
			menu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_usb)).setIcon(android.R.drawable.ic_menu_add);
		} else if (mConnectKbn == 2) {
			menu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_wifi)).setIcon(android.R.drawable.ic_menu_add);
			menu.add(6, MENU_DELETE, 6, getString(R.string.filelist_btn_file_delete)).setIcon(android.R.drawable.ic_menu_agenda);
		}
		return true;

	}

	/**
	 * オプションメニュー制御イベントリスナハンドラ.
	 * （メニュー表示前の有効状態制御）
	 * @param pMenu Menu メニューオブジェクト
	 * @return boolean 処理結果（true:正常）
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {

		// Mirrors each button's enabled state onto the menu item at the same index: 0 back, 1
		// download, 2 select all, 3 release all, 4 date select, 5 connect. Index 6, delete-all, is
		// not in the switch and keeps its default state.
		super.onPrepareOptionsMenu(pMenu);

		// メニュー制御
		for (int i=0; i<pMenu.size(); i++)
		{
			switch (i)
			{
			case 0:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnBack).isEnabled());
				break;
			case 1:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnDownLoad).isEnabled());
				break;
			case 2:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnSelectAll).isEnabled());
				break;
			case 3:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).isEnabled());
				break;
			case 4:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnSelectDate).isEnabled());
				break;
			case 5:
				pMenu.getItem(i).setEnabled((boolean)findViewById(R.id.FileListYBM_EMDATBtnConnect).isEnabled());
				break;
			}
		}
		return true;

	}

	/**
	 * オプションメニューが押下された場合の処理イベントリスナハンドラ.<br>
	 * ＜メニュー構成＞<br>
	 * 【ファイル】戻るボタン<br>
	 * 【施工データ】送信ボタン<br>
	 * 【施工データ】項目をすべて選択<br>
	 * 【施工データ】項目すべてを非選択<br>
	 * 【施工データ】日付選択<br>
	 * 【施工データ】接続ボタン<br>
	 * 【施工データ】FlashAirデータ削除<br>
	 * @param item MenuItem メニューアイテムオブジェクト
	 * @return boolean 処理結果（true:正常、false:異常）
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each id forwards to the matching button's performClick, so menu and buttons share one
		// code path. Delete-all is handled here and goes through its own dialog.
		boolean handled = false;

		// メニュー制御
		switch (item.getItemId()) {
		case MENU_BACK: {
			// 戻るボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnBack)).performClick();
			handled = true;
			break;
		}
		case MENU_DOWNLOAD: {
			// 送信ボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnDownLoad)).performClick();
			handled = true;
			break;
		}
		case MENU_SELECTALL: {
			// チェックボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnSelectAll)).performClick();
			handled = true;
			break;
		}
		case MENU_AllRELEASEALL: {
			// チェック解除ボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnReleaseAll)).performClick();
			handled = true;
			break;
		}
		case MENU_DATESELECT: {
			// 日付チェックボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnSelectDate)).performClick();
			handled = true;
			break;
		}
		case MENU_CONNECT: {
			// 接続ボタン押下時の処理を実行
			((Button)findViewById(R.id.FileListYBM_EMDATBtnConnect)).performClick();
			handled = true;
			break;
		}
		// Asks for confirmation, then calls FlashAirUtils.deleteAllFiles("/") off the main thread
		// and reports through DELETE_FINISH or DELETE_ERROR. It bypasses the checked rows
		// entirely.
		case MENU_DELETE: {
			// FlashAir削除ボタン押下時の処理を実行
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
			.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// キャンセル処理
					Toast toast = Toast.makeText(FileListYBM_EmdatActivity.this, R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
					toast.show();
				}
			})
			.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//FlashAirデータを削除
					mProgressDlg = ProgressDialog.show(FileListYBM_EmdatActivity.this, "", getText(R.string.message_deleting), true, false);
					mProgressDlg.setCancelable(false);

					/**
					 * スレッド処理1
					 */
					mReadDetailThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// ファイル削除
							Boolean result = FlashAirUtils.deleteAllFiles("/");

							if (result) {
								// 削除完了
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
							} else {
								// 削除エラー
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
							}
						}//スレッド処理終了
					});
					mReadDetailThread.start();
				}
			});
			// ダイアログ表示
			builder.show();
			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}

		return handled;
	}

	/**
	 * 処理状態通知用のハンドラー.
	 * 各スレッドから送られたメッセージ種別に応じて画面を更新する。
	 */
	protected Handler mSuperProgressbarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created as a field while the activity is built on the main thread, so
			// every case runs there and may touch views. Most cases act only while the progress
			// dialog is showing; this keeps a late message from acting on a screen that has moved
			// on.
			switch (msg.what) {
			case HANDLER_MESSAGE_TYPE_INIT_FINISH:
				break;
			// The list is rebuilt only if the dialog was still up; a listing whose dialog is
			// already gone leaves the list as is.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
					dispFileList();
				}
				break;

			// After the user confirms, it returns RESULT_OK with DELETE_MODE false and finishes.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					// ダウンロード完了
					MessageDialog.showInformationDialog(
							FileListYBM_EmdatActivity.this,
							getText(R.string.common_alert_title_information),
							getText(R.string.message_upload_finish),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//画面遷移
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", false);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
					);
				}
				break;
			// The error text is chosen by showErrorDialog from mUploadStatus.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					showErrorDialog();
				}
				break;
			// Opens the Wi-Fi screen only while the start-up dialog still shows; onActivityResult
			// then dismisses it.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					// Wi-Fi接続画面へ移動
					wifiConnectDisp(1);
				}
				break;
			// Unlike the other cases, this redraws the list even when the dialog is already gone.
			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
				dispFileList();
				break;

			// Copies the text a worker stored in mStrMsg into the dialog.
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					//メッセージを変更する
					mProgressDlg.setMessage(mStrMsg);
				}
				break;
			// The document tree was read. It enables the list buttons and starts readDetailFileUsb
			// to turn entries into rows.
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					//読取完了
					mProgressDlg.dismiss();
				}

				//ボタン状態制御
				findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(true);
				findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(true);
				findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(true);
				findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(true);
				// ファイル情報を参照、リストに表示
				readDetailFileUsb();
				break;
			// Used for a missing LOG folder, an empty one, or a Wi-Fi listing with zero files. It
			// disables the buttons, toasts and draws an empty list.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					//読取完了
					mProgressDlg.dismiss();
				}
				//ボタン状態制御
				findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);

				Toast toast = Toast.makeText(
						FileListYBM_EmdatActivity.this,
						getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT);
				toast.show();
				dispFileList();
				break;

			// The message depends on the kind: the USB text for 1, the Wi-Fi text for 2, empty
			// otherwise. The screen then returns RESULT_OK with DELETE_MODE true.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					String errMsg = "";
					if (mConnectKbn == 1) {
						errMsg = getText(R.string.message_delete_finish_usb).toString();
					} else if (mConnectKbn == 2) {
						errMsg = getText(R.string.message_delete_finish_flashair).toString();
					}

					MessageDialog.showInformationDialog(
							FileListYBM_EmdatActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//画面遷移
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
					);
				}
				break;

			// Delete failures also finish with RESULT_OK and DELETE_MODE true, after showing the
			// error.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();

					// FlashAir削除エラー
					String errMsg = getText(R.string.message_flashair_delete_error).toString();

					MessageDialog.showInformationDialog(
							FileListYBM_EmdatActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//画面遷移
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
					);
				}
				break;

			}
		}
	};

	/**
	 * In delete mode the text follows the connection kind; otherwise it follows the last
	 * mUploadStatus reached. Statuses with no case, such as BACKUP_UPLOAD_OK, leave the text
	 * empty. The screen finishes when the dialog is closed.
	 */
	private void showErrorDialog() {
		String errMsg = "";
		// エラーメッセージ
		if (mDeleteMode) {
			if (mConnectKbn == 1) {
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if (mConnectKbn == 2) {
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		} else {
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
				// For backup failures the server's own message, stored in mStrMsg, is shown.
				errMsg = mStrMsg;
				break;
			}
		}
		MessageDialog.showAlertDialog(
				this,
				getText(R.string.common_alert_title_error),
				errMsg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
				);
	}

	/**
	 * Wi-Fi経由のファイル一覧取得処理<br>
	 * 非同期で実行される。処理結果は、ハンドラーへメッセージで通知される。
	 */
	private void getFileList(final int kbn) {

		// Shows a cancellable-looking progress dialog, then fetches the LOG listing from the Wi-Fi
		// device on a thread. kbn decides what a null result does: 0 switches Wi-Fi on and opens
		// the Wi-Fi screen, 1 shows an empty list, 2 only closes the dialog.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		mProgressDlg.show();
		// Reset after show so a previous cancel doesn't carry over.
		mCancelFlg = false;
		// The button exists only after show(). Setting a View listener on it replaces the default
		// dismissing handler, so cancel sets the flag but keeps the dialog up.
		Button dlgBtn = mProgressDlg.getButton(ProgressDialog.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		/**
		 * スレッド処理
		 */
		mListGetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// 初期化処理
					long start = System.currentTimeMillis();
					// Busy-waits up to 10000 ms for MyCallback to bind the process to Wi-Fi and
					// clear mFlag. Below Lollipop mFlag stays false and the loop is skipped.
					while (mFlag) {
						long end = System.currentTimeMillis();
						if (end -start > 10000){
							//指定時間が経過したらFlagを折る
							mFlag = false;
						}
					}

					// Recreates the work and download folders in case onCreate or onDestroy
					// removed them.
					File workDir = new File(mPHOTOPLUS_WORK_PATH);
					if (!workDir.exists()) {
						workDir.mkdir();
					}
					File downloadDir = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if (!downloadDir.exists()) {
						downloadDir.mkdir();
					}

					// A null result means the device could not be read and leads to the kbn
					// branches below.
					mFlashAirFileList = FlashAirUtils.getEmdatFileList(YBM_LOG_DIR);
				} finally {
					//取得完了
					if (mFlashAirFileList != null) {
						// Zero files: the not-found toast and empty list. Otherwise it sorts
						// newest first by mDate1 and posts LISTGET_FINISH.
						if (mFlashAirFileList.size() == 0) {
							//取得ファイル数0件の場合
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						} else {
							//日付降順にソート
							Collections.sort(mFlashAirFileList, new NameComparatorInfo());
							// ファイル一覧取得完了
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
						}
					} else {
						// Kind 0 is the start-up fetch: it re-enables Wi-Fi if needed, waits 3 s,
						// closes the dialog and opens the Wi-Fi screen with launch kind 1.
						if (kbn == 0) {
							//wifiが無効の場合wifiを有効にします
							WifiManager wifi;
							wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							if (!wifi.isWifiEnabled()) {
								wifi.setWifiEnabled(true);
								try {
									// ゆっくりと WifiConnectionへ遷移する
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}
							// 一覧が取得できない場合はダイアログを閉じる
							mProgressDlg.dismiss();
							// Wi-Fi接続画面へ移動
							wifiConnectDisp(1);
						} else if (kbn == 1) {
							// Kind 1 follows a visit to the Wi-Fi screen; a second failure shows
							// an empty list instead of looping back to it.
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							mDispFileList = new ArrayList<ListDetailItem>();

							// The dialog and list views are touched only on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									mProgressDlg.dismiss();
									dispFileList();
								}
							});

						} else if (kbn == 2) {
							// Kind 2 only closes the dialog.
							mProgressDlg.dismiss();
						}
					}
				}
			}
		});
		mListGetThread.start();

	}

	/**
	 * 施工データダウンロード処理用スレッド<br>
	 * 非同期で実行される。処理完了状態は、ハンドラーへメッセージで通知される。
	 */
	@SuppressLint("NewApi")
	private void downLoadFileListThread() {

		// 読み込み中表示
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_downloading), true, false);
		// キャンセル不可設定
		mProgressDlg.setCancelable(false);

		/**
		 * バックアップ送信時の時差用現在時間記録
		 */
		mSekoDateTime = System.currentTimeMillis();

		/**
		 * スレッド処理
		 */
		mListGetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays true unless an upload reports failure or anything throws. It alone decides
				// between DOWNLOAD_FINISH and DOWNLOAD_ERROR.
				boolean bResult = true;
				// Counts processed log files for the analysis and upload messages; dlcnt counts
				// copied files.
				int upcnt = 0;
				int dlcnt = 0;

				// Set before copying so a copy failure is reported as a download error.
				mUploadStatus = FlashAirUtils.UploadStatus.DOWNLOADING;

				try {
					//ファイル選択して実行したファイルコンテンツをダウンロードする
					for (int i=0; i<mDispFileList.size(); i++) {
						// Download walks the display list by index: the row supplies the file info
						// for Wi-Fi and legacy USB, and the same index selects the document-tree
						// entry.
						ListDetailItem ldi = mDispFileList.get(i);
						if (ldi.isChecked() == true) { // チェック判定
							// ダウンロード件数加算
							dlcnt++;
							//メッセージを変更する
							mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt),dlcnt,mSelectCnt);
							// Progress such as 2 of 5 comes from dlcnt and the count taken in
							// downLoadFile.
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// Kind 1 copies from the document tree when one was picked, else from
							// mDirPath; kind 2 fetches over Wi-Fi. Copy methods throw IOException
							// on failure, which aborts the whole run.
							if (mConnectKbn == 1) {
								if (mPickedDir != null) {
									downLoadFileUsbDocument(mDocumentList.get(i), mPHOTOPLUS_WORK_FILE_PATH);
								} else {
									// With neither a tree nor a folder path, nothing is copied for
									// this row.
									if (!mDirPath.equals("")) {
										downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
									}
								}
							} else if (mConnectKbn == 2) {
								downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
							}
						}
					}

					//アップロード処理へ移行
					mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_PREP;
					//メッセージを変更する
					mStrMsg = getText(R.string.message_upload_prep).toString();
					// Sent before the network switch so the dialog shows the preparation step.
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					//モバイル ネットワークへ切り替えるために一度 Wi-Fi 切断
					resetDefaultNetwork();
					// Uploading needs the mobile network, so the Wi-Fi binding is dropped and
					// Wi-Fi turned off.
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
					ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					long start = System.currentTimeMillis();
					// Polls the mobile network for up to 10000 ms and then carries on whether or
					// not it connected; a null NetworkInfo skips the wait.
					while (mobile != null && !mobile.isConnected()) {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if (end -start <= 10000) {
							continue;
						} else {
							break;
						}
					}

					//解析処理
					File dir = new File(mPHOTOPLUS_WORK_FILE_PATH + "LOG/");
					// Every file in the work LOG folder is parsed and uploaded, including any left
					// there before this run, so upcnt can exceed mSelectCnt.
					for (File dirFile : dir.listFiles()) {
						// アップロード件数加算
						upcnt++;

						//メッセージを変更する
						mUploadStatus = FlashAirUtils.UploadStatus.ANALYSIS;
						mStrMsg = MessageFormat.format(getText(R.string.message_analysis_cnt).toString(),upcnt,mSelectCnt);
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

						// Index of the last dot, used to swap the extension: "a_1.emdat" gives
						// "a_1.csv" in the download folder.
						int end = dirFile.getName().lastIndexOf(".");
						// Reset per file, so each upload's XML holds only that file's piles.
						mPileDataList = new ArrayList<PileData>();
						// ファイル解析処理
						List<PileData> data = FlashAirUtils.getPileDataYBM_Emdat(mPHOTOPLUS_WORK_FILE_PATH + "LOG/" + dirFile.getName(), mPHOTOPLUS_DOWNLOAD_PATH + dirFile.getName().substring(0, end) + ".csv");
						// Every pile gets the fix for mSekoDateTime, or empty strings and 0
						// satellites when none is available.
						for (int i = 0; i < data.size(); i++) {
							PileData pile = data.get(i);

							if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {

								pile.setGPS_LATITUDE("");
								pile.setGPS_LONGITUDE("");
								pile.setGPS_SATELLITECNT(0);
								pile.setGPS_DATE("");

							} else {

								pile.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
								pile.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
								pile.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
								pile.setGPS_DATE(mGpsLocations.getLOADDATE());

							}
						}

						// Must be filled before the two XML writers below, which read this list.
						mPileDataList.addAll(data);

						//ファイル名（日時）作成
						Date date = new Date();
						// A 17-digit millisecond timestamp names the zip, the XML files and the
						// data subfolder of this upload. Two files processed in the same
						// millisecond would share a name.
						String fileNm = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);

						//工番
						String kouban;
						// An empty project number falls back to the timestamp name.
						if (mPHOTO_PROJECTNO.equals("")) {
							kouban = fileNm;
						}else {
							kouban = mPHOTO_PROJECTNO;
						}

						//杭データ一覧をXMLに保存
						savePileListXML(fileNm);
						//杭データ詳細をXMLに保存
						saveResDataXML(kouban, fileNm, (boolean) false);
						//ZIP保存
						ZipUtil.zip(mPHOTOPLUS_WORK_PATH + fileNm +".zip", mPHOTOPLUS_WORK_FILE_PATH + "LOG/" + dirFile.getName());

						//送信ワークフォルダがなければ作成
						File sendDir = new File(mDataSystem.getSendWorkPath());
						// Single-level mkdir; the parent of the send work path must exist.
						if(!sendDir.exists()){
							sendDir.mkdir();
						}

						//送信ファイルパス
						String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";
						//GUIDを取得
						UUID uniqueid = UUID.randomUUID();
						//送信用コピー先フォルダ
						String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();
						//送信ファイル一時格納ディレクトリ作成
						File strWorkDir = new File(strWorkPath);
						// A random UUID folder keeps this upload's copies apart from other
						// uploads.
						if(!strWorkDir.exists()){
							strWorkDir.mkdir();
						}

						//ファイルコピー(バックアップ送信用)
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", strWorkPath + "/" + fileNm + ".zip");
						// The XML files in the work folder carry the timestamp prefix; in the send
						// and data folders they drop it, so each folder holds fixed names.
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + "pilelist.xml", strWorkPath + "/pilelist.xml");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + "resdata.xml", strWorkPath + "/resdata.xml");

						//ファイルコピー(送信済み保存用)
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm + ".zip");
						// This copy is the local record of what was sent; resdata.xml here is
						// replaced again after a successful plain upload.
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

						//ZIP保存
						ZipUtil.ZipFolder2(strWorkPath, strSendFile);

						//送信
						//メッセージを変更する
						mStrMsg = MessageFormat.format(getText(R.string.message_uploading_cnt).toString(),upcnt,mSelectCnt);
						// From here any exception is reported as an uploading error.
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);


						//アップロード中に変更
						mUploadStatus = FlashAirUtils.UploadStatus.UPLOADING;

						// バックアップ送信判定
						if (mDataSystem.getBackupSendFllg()) {
							// バックアップ送信用クラス
							DataBackupSend dataBackupSend = new DataBackupSend();
							// リターン用JSONObject
							JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO));
							// Any result code other than "00" marks a backup failure and keeps the
							// server message for the error dialog. The loop still goes on to the
							// next file.
							if(!json.getString("resultCd").equals("00")){

								bResult = false;
								mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;
								mStrMsg = json.getString("message");
							}else {

								// A later file's success does not clear an earlier failure,
								// because bResult is only ever set false.
								if (bResult) {
									mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
								}

							}

						} else {
							// バックアップを行わない場合は従来どおりの処理を行う
							// ファイルのハッシュ値を求める
							String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);
							// 送信するファイル情報
							HashMap<String, String> paraMapFile = new HashMap<String, String>();
							// Form fields for the upload; the MD5 hash of the zip lets the
							// receiver check the file.
							paraMapFile.put("mode", "usdata");			// mode(画像/音声/書類/USデータ)
							paraMapFile.put("hash", hashValue);			// ハッシュ値
							paraMapFile.put("dkey", "0");				// 圧縮形式
							paraMapFile.put("upfilenm", fileNm + ".zip");// ファイル名	

							// Kept in the field so onDestroy can delete the work folder it leaves
							// behind.
							mInternetAccess = new InternetAccess(mDataSystem, true);
							// ファイル送信
							String apStatus = mInternetAccess.uploadFile(strSendFile, paraMapFile, true);
							// Only "0" counts as success.
							if (!"0".equals(apStatus)) {
								//送信失敗
								mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_NG;
								bResult = false;
							} else {
								//送信成功
								mUploadStatus = FlashAirUtils.UploadStatus.UPLOAD_OK;
							}

							// After a successful plain upload, resdata.xml is rewritten with
							// SendStatus 1 and copied over the data folder's copy.
							if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK) {

								// 杭データ詳細をXMLに保存
								saveResDataXML(kouban, fileNm, (boolean) true);
								// ファイルコピー
								FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");
							}
						}
					}
				}
				catch (Exception e) {
					// どんなエラーか何かの形で示せれば良いのだが・・・。
					e.printStackTrace();
					// Any exception, including a copy or parse failure, ends the loop and leads to
					// DOWNLOAD_ERROR with the last stage in mUploadStatus.
					bResult = false;
				} finally {

					// Exactly one completion message is posted per run, even on an exception.
					if (bResult) {
						// 完了イベント発行
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					} else {
						// エラーイベント発行
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		mListGetThread.start();

	}

	/**
	 * ファイルエントリーをデバイスより取得する。
	 * @param fileInfo FlashAirFileInfo ファイルエントリー情報
	 * @param workPath String 作業用フォルダパス
	 */
	private void downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath) throws IOException {

		// ファイル名の設定
		String fileNm = fileInfo.mDate1 + "_" + fileInfo.mFileNo + ".emdat";

		// ファイルをデバイスより取得
		if (!FlashAirUtils.downLoadFile(YBM_LOG_DIR, fileNm, workPath + "LOG/" + fileNm)) {
			// The remote name is rebuilt as mDate1 + "_" + mFileNo + ".emdat". A false return from
			// the library becomes an IOException, which aborts the download run.
			throw new IOException();
		}
	}

	/**
	 * ダウンロード処理
	 * ファイルエントリーをUSB FlashMemoryより取得する。
	 * @param dList DocumentList ファイルエントリー情報
	 * @param workPath String 作業用フォルダパス
	 */
	private void downLoadFileUsbDocument(DocumentList dList, String workPath) throws IOException {

		// Copies through the content resolver into workPath/LOG/ under the document's own name;
		// any failure is turned into IOException.
		try {
			// コピー先ファイル
			File destFile = new File(workPath  + "LOG/" + dList.getEmdatFile().getName());
			// ファイルコピー処理
			copyFile(dList.getEmdatFile().getUri(), destFile);
		} catch (Exception e) {
			// The original exception is dropped here.
			throw new IOException();
		}
	}
	/**
	 * ダウンロード処理
	 * ファイルエントリーをUSB FlashMemoryより取得する。
	 * @param fileInfo FlashAirFileInfo ファイルエントリー情報
	 * @param workPath String 作業用フォルダパス
	 */
	private void downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath) throws IOException {

		// ファイル名の設定
		String fileNm = fileInfo.mDate1 + "_" + fileInfo.mFileNo + ".emdat";

		// Reads mDirPath/LOG/<name> using the same name pattern as the Wi-Fi download.
		try {
			// ファイルコピー処理
			FileAccess.copyFile( mDirPath + YBM_LOG_DIR + "/" + fileNm, workPath + "LOG/" + fileNm);
		} catch (Exception e) {
			throw new IOException();
		}
	}


	/**
	 * リスト表示
	 */
	private void dispFileList() {

		// Always starts a fresh list, so all rows come back unchecked. A null mFlashAirFileList
		// gives an empty list.
		mDispFileList  = new ArrayList<ListDetailItem>();

		// Rows are sorted newest first by mDate1 with NameComparatorDisp.
		if (mFlashAirFileList != null) {

			//表示リスト作成
			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				// Each row wraps its file info; the check state is kept on the row.
				ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
				dataDetailItem.setChecked(false);
				mDispFileList.add(dataDetailItem);
			}
			//名称降順にソート指定
			Collections.sort(mDispFileList, new NameComparatorDisp());

		}

		//ListViewの設定
		mListView = (ListView)findViewById(R.id.FileListYBM_EMDATViewMain);
		// A new adapter is needed because the old one still holds the previous list instance.
		mListView.setAdapter(new ListViewAdapter(this));
		ListViewAdapter lAdapter = (ListViewAdapter) mListView.getAdapter();
		lAdapter.notifyDataSetInvalidated();

	}

	/**
	 * 杭データ一覧XMLファイル作成
	 * @param fileNm String ファイル名
	 */
	private void savePileListXML(String fileNm) throws Exception {
		//XMLドキュメント生成の準備
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Writes one PileData element per pile with ten child elements in fixed order to
		// <work>/<fileNm>pilelist.xml. Any failure is rethrown as a bare Exception, which aborts
		// the download run.
		try {
			//XMLドキュメント生成
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.newDocument();
			//要素の追加
			Element pileDataM = doc.createElement("PileDataList");

			//杭データ追加
			for (PileData dt : mPileDataList) {
				//杭データタグ追加
				Element pileData = doc.createElement("PileData");

				//杭番号タグ追加
				Element pileNo = doc.createElement("PileNo");
				// Values are written as text exactly as the parser returned them; GPS fields are
				// the ones stamped in the upload loop.
				Text txtPileNo = doc.createTextNode(dt.getmPileNo());
				pileNo.appendChild(txtPileNo);

				//深さタグ追加
				Element depth = doc.createElement("Depth");
				Text txtDepth = doc.createTextNode(dt.getmDepth());
				depth.appendChild(txtDepth);

				//ポンプ圧タグ追加
				Element pressure = doc.createElement("Pressure");
				Text txtPressure = doc.createTextNode(dt.getmPressure());
				pressure.appendChild(txtPressure);

				//回転数タグ追加
				Element rotationCount = doc.createElement("RotationCount");
				Text txtRotationCnt = doc.createTextNode(dt.getmRotationCount());
				rotationCount.appendChild(txtRotationCnt);

				//総流量タグ追加
				Element totalFlow = doc.createElement("TotalFlow");
				Text txtTotalFlow = doc.createTextNode(dt.getmTotalFlow());
				totalFlow.appendChild(txtTotalFlow);

				//トルクタグ追加
				Element torque = doc.createElement("Torque");
				Text txtTorque = doc.createTextNode(dt.getmTorque());
				torque.appendChild(txtTorque);

				//施工日時タグ追加
				Element sekoDate = doc.createElement("SekoDate");
				Text txtSekoDate = doc.createTextNode(dt.getmSekoDate());
				sekoDate.appendChild(txtSekoDate);

				//緯度タグ追加
				Element latitude = doc.createElement("Latitude");
				Text txtLatitude = doc.createTextNode(dt.getGPS_LATITUDE());
				latitude.appendChild(txtLatitude);

				//経度タグ追加
				Element longitude = doc.createElement("Longitude");
				Text txtLongitude = doc.createTextNode(dt.getGPS_LONGITUDE());
				longitude.appendChild(txtLongitude);

				//日付タグ追加
				Element datetime = doc.createElement("Datetime");
				Text txtDatetime = doc.createTextNode(dt.getGPS_DATE());
				datetime.appendChild(txtDatetime);

				//各タグを杭データタグに追加
				pileData.appendChild(pileNo);
				// The child order here is the element order in the file.
				pileData.appendChild(depth);
				pileData.appendChild(pressure);
				pileData.appendChild(rotationCount);
				pileData.appendChild(totalFlow);
				pileData.appendChild(torque);
				pileData.appendChild(sekoDate);
				pileData.appendChild(latitude);
				pileData.appendChild(longitude);
				pileData.appendChild(datetime);

				//杭データタグを杭データリストタグに追加
				pileDataM.appendChild(pileData);

			}

			//生成されたのXMLドキュメントに要素を設定
			doc.appendChild(pileDataM);

			//XMLファイルの作成の準備
			String strIndent = "{http://xml.apache.org/xalan}indent-amount";
			// Indented output uses two spaces through the xalan indent-amount property.
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(strIndent, "2");

			//DOMをもとにXMLファイルの作成
			transformer.transform(new DOMSource(doc), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + fileNm + "pilelist.xml")));
		} catch (Exception e) {
			// The cause is not attached to the new exception.
			throw new Exception();
		}
	}


	/**
	 * 施工結果XMLファイル作成
	 * @param pKouban String 工番
	 * @param pFileNm String ファイル名
	 * @param pResult boolean 送信結果（true:送信済み、false:未送信）
	 */
	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception{
		//XMLドキュメント生成の準備
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Writes a single ResData summary to <work>/<pFileNm>resdata.xml. It holds the earliest
		// construction time, the pile count, the method of the first pile, project fields, GPS
		// values and the send status.
		try {
			// Sentinel later than any expected construction time; the loop below lowers it to the
			// earliest pile time.
			String date = "2999/01/01 00:00";

			//XMLドキュメント生成
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.newDocument();
			//要素の追加
			Element resData = doc.createElement("ResData");

			//機械タイプタグ追加
			Element machineType = doc.createElement("MachineType");
			// Fixed machine type and maker codes written for this screen's data.
			Text txtMachineType = doc.createTextNode("02");
			machineType.appendChild(txtMachineType);

			//メーカーIDタグ追加
			Element makerId = doc.createElement("MakerId");
			Text txtMakerId = doc.createTextNode("YB");
			makerId.appendChild(txtMakerId);

			//フォーマット定義
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

			//施工日時タグ追加（最も古い施工日時）
			Element sekoDate = doc.createElement("SekoDate");
			for (PileData pileDate:mPileDataList) {
				// Both sides are parsed with "yyyy/MM/dd HH:mm", so every pile time must match
				// that format or a ParseException aborts the file. Equal times keep the first one
				// found.
				if (sdFormat.parse(date).after(sdFormat.parse(pileDate.getmSekoDate()))){
					date = pileDate.getmSekoDate();
				}
			}
			Text txtSekoDate = doc.createTextNode(date);
			sekoDate.appendChild(txtSekoDate);

			// TakeDate is the write time with seconds; the rewrite after upload gets a newer
			// value.
			Date now = new Date();
			SimpleDateFormat sdtFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			//取込日時タグ追加
			Element takeDate = doc.createElement("TakeDate");
			Text txtTakeDate = doc.createTextNode(sdtFormat.format(now));
			takeDate.appendChild(txtTakeDate);

			//杭本数タグ追加
			Element pileCount = doc.createElement("PileCount");
			// Counts only the current file's piles.
			Text txtPileCount = doc.createTextNode(String.valueOf(mPileDataList.size()));
			pileCount.appendChild(txtPileCount);

			//工番追加
			Element kouban = doc.createElement("Kouban");
			Text txtKouban = doc.createTextNode(pKouban);
			kouban.appendChild(txtKouban);

			//データファイル名タグ追加
			Element dataFile = doc.createElement("DataFile");
			Text txtDataFile = doc.createTextNode(pFileNm + ".zip");
			dataFile.appendChild(txtDataFile);

			//送信結果タグ追加
			String result = "0";
			// SendStatus "1" means sent; the first write uses "0" and only a successful plain
			// upload rewrites it as "1".
			if(pResult){
				result = "1";
			}
			Element sendStatus = doc.createElement("SendStatus");
			Text txtSendStatus = doc.createTextNode(result);
			sendStatus.appendChild(txtSendStatus);

			//工法タグ追加
			Element kouhou = doc.createElement("Kouhou");
			// The method comes from the first pile, so an empty pile list throws here and the
			// write fails.
			Text txtKouhou = doc.createTextNode(mPileDataList.get(0).getmKouhou());
			kouhou.appendChild(txtKouhou);

			// PhotoVer連携用追加
			Element unique_id = doc.createElement("PhotoUniqueID");
			Text txtUnique_id = doc.createTextNode(mPhoto_unique_id);
			unique_id.appendChild(txtUnique_id);

			Element userid = doc.createElement("PhotoUserID");
			Text txtUserid = doc.createTextNode(mPhoto_userid);
			userid.appendChild(txtUserid);

			Element projectnm = doc.createElement("PhotoProjectNm");
			Text txtPhotoProjectNm = doc.createTextNode(mPHOTO_PROJECTNM);
			projectnm.appendChild(txtPhotoProjectNm);

			Element projectaddress = doc.createElement("PhotoProjectAddress");
			Text txtProjectAddress = doc.createTextNode(mPHOTO_PROJECTADDRESS);
			projectaddress.appendChild(txtProjectAddress);

			Element projectno = doc.createElement("PhotoProjectNo");
			Text txtPhotoProjectNo = doc.createTextNode(mPHOTO_PROJECTNO);
			projectno.appendChild(txtPhotoProjectNo);

			/**
			 * GPS緯度情報記録
			 */
			Element latitude = doc.createElement("Latitude");
			Element longitude = doc.createElement("Longitude");
			Element satellitecnt = doc.createElement("Satellitecnt");
			Element datetime = doc.createElement("Datetime");

			// Asks for the fix at the same instant as the pile stamping, so both files agree.
			if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
				Text kara = doc.createTextNode("");
				Text zero = doc.createTextNode("0");

				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);

			} else {

				Text txtLatitude = doc.createTextNode(mGpsLocations.getGPS_LATITUDE());
				Text txtLongitude = doc.createTextNode(mGpsLocations.getGPS_LONGITUDE());
				Text txtSatellitecnt = doc.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
				Text txtDatetime = doc.createTextNode(mGpsLocations.getLOADDATE());

				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);

			}
			//各タグをResDataタグに追加
			resData.appendChild(machineType);
			resData.appendChild(makerId);
			resData.appendChild(sekoDate);
			resData.appendChild(takeDate);
			resData.appendChild(pileCount);
			resData.appendChild(kouhou);
			resData.appendChild(kouban);
			resData.appendChild(dataFile);
			resData.appendChild(sendStatus);
			resData.appendChild(unique_id);
			resData.appendChild(userid);
			resData.appendChild(projectnm);
			resData.appendChild(projectaddress);
			resData.appendChild(projectno);
			resData.appendChild(latitude);
			resData.appendChild(longitude);
			resData.appendChild(satellitecnt);
			resData.appendChild(datetime);

			//生成されたのXMLドキュメントに要素を設定
			doc.appendChild(resData);

			//XMLファイルの作成の準備
			String strIndent = "{http://xml.apache.org/xalan}indent-amount";
			// Same output settings as pilelist.xml.
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(strIndent, "2");

			//DOMをもとにXMLファイルの作成
			transformer.transform(new DOMSource(doc), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + pFileNm + "resdata.xml")));
		} catch (Exception e) {
			// The cause is dropped, as in savePileListXML.
			throw new Exception();
		}
	}

	/**
	 * ファイルエントリーをデバイスより削除する。
	 */
	private void deleteFileThread() {

		// 読み込み中表示
		mProgressDlg = ProgressDialog.show(this, "", getText(R.string.message_deleting), true, false);
		// キャンセル不可設定
		mProgressDlg.setCancelable(false);

		/**
		 * スレッド処理
		 */
		mDeleteThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts false and becomes true only after every checked file is deleted and the
				// network switch is done.
				boolean bResult = false;
				try {

					// Walks the display rows by index as the download does, choosing the document,
					// legacy USB or Wi-Fi delete per row. The first failure aborts the rest.
					for (int i=0; i<mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						if (ldi.isChecked() == true) { // チェック判定
							if (mConnectKbn == 1) {
								if (mPickedDir != null) {
									deleteFileUsbDocument(mDocumentList.get(i));
								} else {
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}
							} else if (mConnectKbn == 2) {
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
							}
						}
					}

					//Wi-Fiを切断しモバイル ネットワークへ切り替え
					resetDefaultNetwork();
					// Same Wi-Fi shutdown and 10 s mobile wait as the upload path.
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(false);
					ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					long start = System.currentTimeMillis();
					while (mobile != null && !mobile.isConnected()) {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if (end -start <= 10000) {
							continue;
						} else {
							break;
						}
					}
					// Reached only when no delete threw.
					bResult = true;
				} catch (Exception e) {
					// どんなエラーか何かの形で示せれば良いのだが・・・。
					e.printStackTrace();
					bResult = false;
				} finally {
					// One completion message per run, even on an exception.
					if (bResult) {
						// 完了イベント発行
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					} else {
						// エラーイベント発行
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		mDeleteThread.start();
	}


	/**
	 * ファイルエントリーをデバイスより削除する。
	 * @param pfileInfo FlashAirFileInfo ファイルエントリー情報
	 */
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {

		// ファイル名の設定
		String fileNm = pfileInfo.mDate1 + "_" + pfileInfo.mFileNo + ".emdat";

		// ファイル削除
		if (!FlashAirUtils.deleteFile(YBM_LOG_DIR, fileNm)) {
			// A false library result becomes an IOException and stops the delete loop.
			throw new IOException();
		}
	}


	/**
	 * Deletes the document through DocumentFile. Both a false return and any exception surface as
	 * IOException.
	 */
	private void deleteFileUsbDocument(DocumentList dList) throws IOException {

		try {
			// ファイル削除
			if (!dList.getEmdatFile().delete()) {
				throw new IOException();
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * A missing file is skipped without error, so deleting something already gone still counts as
	 * success.
	 */
	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {

		// ファイル名の設定
		String fileNm = pfileInfo.mDate1 + "_" + pfileInfo.mFileNo + ".emdat";

		try {
			File delFile = new File(mDirPath + YBM_LOG_DIR + "/" + fileNm);
			// ファイル削除
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}

	/**
	 * USBフォルダ選択画面表示
	 */
	public void FolderDlgDisp() {
		// API 20 and below get the legacy folder dialog rooted at external storage. API 21 and up
		// get the system document tree picker. Every level falls into one of the two branches.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			// フォルダ選択ダイアログ表示
			FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);
			String strPath = Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// ドキュメントツリー選択画面表示
			Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
		}
	}


	/**
	 * Left empty; nothing on this screen is refreshed through it.
	 */
	@Override
	protected void dispDataRefresh() {
	}

	/**
	 * ListViewの表示データクラス.
	 */
	class ListDetailItem {

		/** ファイルリスト情報 */
		private FlashAirFileInfo mDataFlashAirFileInfo;
		/** チェック状態 */
		private boolean _isChecked = false;

		/**
		 * Wraps one file entry; rows start unchecked unless setChecked is called.
		 */
		public ListDetailItem(FlashAirFileInfo pData) {
			mDataFlashAirFileInfo = pData;
		}

		/**
		 * チェック状態の取得.
		 */
		protected boolean isChecked() {
			return _isChecked;
		}

		/**
		 * チェック状態の設定.
		 */
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		/**
		 * ファイル情報の取得.
		 */
		protected FlashAirFileInfo getFlashAirFileInfo() {
			return mDataFlashAirFileInfo;
		}

		/**
		 * ファイル番号の取得.
		 */
		public String FILE_NO() {
			// Shown in the file-number column.
			return mDataFlashAirFileInfo.mFileNo;
		}

		/**
		 * 日付の取得.
		 */
		public String DATE() {
			// Shown in the date column; the date dialog splits it at the first space.
			return mDataFlashAirFileInfo.mDate;
		}

		/**
		 * ファイルがディレクトリか否かの判定を取得.
		 */
		public boolean ISDIRECTORY() {
			return mDataFlashAirFileInfo.isDirectory();
		}

		/**
		 * TAG情報.
		 */
		public String TAGSTRING() {

			// File number followed by the date, set as the row view's tag.
			return mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDate;
		}

	}


	/**
	 * ファイル一覧表示用アダプタクラス.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

		/**
		 * コンストラクタ.
		 * @param pContext Context コンテキスト
		 *
		 */
		public ListViewAdapter(Context pContext) {

			// resourceは一行のテキストビューのコンテンツとしてのレイアウトを参照する
			super(pContext, R.layout.file_list_ybm_emdat_dtl,
					R.id.FileListYBM_EMDATDtlFileNo,
					mDispFileList);

		}


		/**
		 * Reuses convertView when given; otherwise ArrayAdapter inflates the row layout. The check
		 * box is bound to the row's state, and its listener looks up the row by the position
		 * stored in its tag, so the toggle edits mDispFileList directly.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 指定されたデータソースを引数に、viewを使って一行のテキストビューのコンテンツを生成する
			if (convertView == null) {
				// 渡されたviewがnullの場合
				// Adapter自身で作成する必要があり、あらかじめ定義されたテキストビューを作成する

				// 親ではresource要素のレイアウトが生成されfindViewByIdでそれに対応する要素を保持する
				convertView = super.getView(position, convertView, parent);
			}

			// positionから対応するデータを取得する
			ListDetailItem dataFlashAir = mDispFileList.get(position);
			// Tags the row view with the file number plus date.
			String tag = dataFlashAir.TAGSTRING();
			// Viewにタグとしてidを設定する
			convertView.setTag(tag);

			// The file-number view is also the adapter's text view, so super.getView first fills
			// it with toString; the setText below overwrites it.
			CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.FileListYBM_EMDATDtlCheck);
			TextView tvFileNo = (TextView)convertView.findViewById(R.id.FileListYBM_EMDATDtlFileNo);
			TextView tvDate = (TextView)convertView.findViewById(R.id.FileListYBM_EMDATDtlUpdateDate);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The position travels in the tag because the listener is shared across recycled
			// views.
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					// Toggles the stored state, then copies it to the view so both agree.
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					ListDetailItem ldi = mDispFileList.get(position);
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});

			tvFileNo.setText(dataFlashAir.FILE_NO());
			tvDate.setText(dataFlashAir.DATE());

			return convertView;
		}
	}


	/**
	 * 名称降順にソートする為の比較クラス.
	 */
	class NameComparatorDisp implements Comparator<ListDetailItem> {

		/**
		 * Descending string order of mDate1: "b" sorts before "a". Meant for values whose text
		 * order matches time order.
		 */
		@Override
		public int compare(ListDetailItem o1, ListDetailItem o2) {

			int ret;

			String str1 = o1.mDataFlashAirFileInfo.mDate1;
			String str2 = o2.mDataFlashAirFileInfo.mDate1;
			ret = str2.compareTo(str1);

			return ret;
		}
	}

	/**
	 * 名称降順にソートする為の比較クラス.
	 */
	class FileComparator implements Comparator<DocumentList> {

		/**
		 * Sorts by the text after the first comma up to the next underscore, in descending order.
		 * "x,12_3" gives key "12"; with no comma the key starts at index 0. A name with no
		 * underscore after that point makes substring throw.
		 */
		@Override
		public int compare(DocumentList o1, DocumentList o2) {

			int ret;

			String str1 = o1.getFile().getName();
			String str2 = o2.getFile().getName();
			int start1 = str1.indexOf(",")+1;
			int end1 = str1.indexOf("_", start1);
			int start2 = str2.indexOf(",")+1;
			int end2 = str2.indexOf("_", start2);
			ret = str2.substring(start2, end2).compareTo(str1.substring(start1, end1));

			return ret;
		}
	}

	/**
	 * 施工日降順にソートする為の比較クラス.
	 */
	class DocumentListComparator implements Comparator<DocumentList> {

		/**
		 * Same key and descending order as FileComparator, but read from the document-tree entry.
		 */
		@Override
		public int compare(DocumentList o1, DocumentList o2) {

			int ret;

			String str1 = o1.getEmdatFile().getName();
			String str2 = o2.getEmdatFile().getName();
			int start1 = str1.indexOf(",")+1;
			int end1 = str1.indexOf("_", start1);
			int start2 = str2.indexOf(",")+1;
			int end2 = str2.indexOf("_", start2);
			ret = str2.substring(start2, end2).compareTo(str1.substring(start1, end1));

			return ret;
		}
	}

	/**
	 * 施工データファイル保持クラス.
	 * DocumentFile（Dig選択時）またはFile（フォルダ選択時）を保持する。
	 */
	class DocumentList {

		/**
		 * Exactly one of the two is set by a constructor: the document for tree picks, the File
		 * for folder-dialog picks.
		 */
		private DocumentFile mEmdatFile;
		private File mFile;
		/** 読み込み済み区分 */
		private boolean mReadKbn;

		/**
		 * Tree entry; readDetailFileUsb adds it to the list once.
		 */
		public DocumentList(DocumentFile pDocumentFile) {
			mEmdatFile = pDocumentFile;
			mFile = null;
			mReadKbn = false;
		}

		/**
		 * Folder-dialog entry.
		 */
		public DocumentList(File pFile) {
			mEmdatFile = null;
			mFile = pFile;
			mReadKbn = false;
		}

		public void setEmdatFile(DocumentFile pDocumentFile) {
			mEmdatFile = pDocumentFile;
		}

		public DocumentFile getEmdatFile() {
			return mEmdatFile;
		}

		public void setFile(File pFile) {
			mFile = pFile;
		}

		public File getFile() {
			return mFile;
		}

		/**
		 * Set once the entry has been turned into a list row, so repeated reads skip it.
		 */
		public void setReadKbn(boolean pReadKbn) {
			mReadKbn = pReadKbn;
		}

		public boolean getReadKbn() {
			return mReadKbn;
		}
	}

	/**
	 * ダイアログリストデータクラス.
	 */
	class DialogListDetailItem {

		/**
		 * Day key, the text before the first space of a row's DATE.
		 */
		private String date;
		private boolean _isChecked = false;

		public DialogListDetailItem(String pStrDate) {
			date = pStrDate;
		}

		/**
		 * チェック状態の取得.
		 */
		protected boolean isChecked() {
			return _isChecked;
		}

		/**
		 * チェック状態の設定.
		 */
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		/**
		 * 施工日時の取得.
		 */
		public String DATE() {
			return date;
		}

		/**
		 * TAG情報.
		 */
		public String TAGSTRING() {

			// Concatenation with "" gives "null" for a null date instead of throwing.
			return "" + date;
		}

	}

	/**
	 * ダイアログListViewの表示アダプタ.
	 */
	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem>{
		/**
		 * Backed by mDialogList, which must be filled before this adapter is created.
		 */
		public DialogListViewAdapter(Context pContext) {
			//コンストラクタ
			//resourceは一行のテキストビューのコンテンツとしてのレイアウトを参照する
			super(pContext,	R.layout.dialog_list_dtl,R.id.DialogListDtlDateTime,mDialogList);
		}


		/**
		 * Same pattern as the main list adapter: it binds the check box to mDialogList by position
		 * and toggles the stored state on click.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			//指定されたデータソースを引数に、viewを使って一行のテキストビューのコンテンツを生成する
			if (convertView == null) {
				//渡されたviewがnullの場合
				//Adapter自身で作成する必要があり、あらかじめ定義されたテキストビューを作成する
				//親ではresource要素のレイアウトが生成されfindViewByIdでそれに対応する要素を保持する
				convertView = super.getView(position, convertView, parent);
			}
			//positionから対応するデータを取得する
			DialogListDetailItem dataFlashAir = mDialogList.get(position);
			String tag = dataFlashAir.TAGSTRING();
			//Viewにタグとしてidを設定する
			convertView.setTag(tag);

			CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate = (TextView)convertView.findViewById(R.id.DialogListDtlDateTime);
			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	{
					// Position comes from the tag set just above.
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					DialogListDetailItem ldi = mDialogList.get(position);
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});

			tvDate.setText(dataFlashAir.DATE());

			return convertView;
		}

	}

	/**
	 * Network callback for the Wi-Fi request. When Wi-Fi appears it binds the whole process to it,
	 * so requests reach the device and not mobile data. It also ends the screen once
	 * setMobileNetwork has run.
	 */
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {
		@Override
		public void onAvailable(Network network) {
			//接続完了
			super.onAvailable(network);
			// A successful bind clears mFlag, which ends the listing thread's 10 s wait early.
			boolean setNetwork  = ConnectivityManager.setProcessDefaultNetwork(network);
			if(setNetwork){
				//指定時間内に接続が完了した場合
				mFlag = false;
			}
			// If the screen is already leaving, a late callback finishes it again.
			if(mFinishFlg){
				finish();
			}
		}
		/**
		 * A lost network only matters once leaving has begun.
		 */
		@Override
		public void onLost(Network network) {
			//接続切断
			super.onLost(network);
			if(mFinishFlg){
				finish();
			}
		}
	}


	/**
	 * Same descending mDate1 order as NameComparatorDisp, applied to the raw entries before
	 * display.
	 */
	class NameComparatorInfo implements Comparator<FlashAirFileInfo> {

		@Override
		public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {

			int ret;

			String str1 = o1.mDate1;
			String str2 = o2.mDate1;
			ret = str2.compareTo(str1);

			return ret;
		}
	}

	/**
	 * Result of the legacy folder dialog. A null file means cancelled. Otherwise LOG is read under
	 * the chosen folder, matching files are collected and sorted, and readDetailFileUsb builds the
	 * rows. Both lists are emptied first, so no earlier rows carry over.
	 */
	@Override
	public void onClickFolderSelect(File file) {

		// 機器側リスト初期化
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		// 表示リスト作成
		mDispFileList = new ArrayList<ListDetailItem>();

		// A null file means the dialog was cancelled: the buttons are disabled, a toast shows and
		// the list is emptied.
		if (file != null) {

			// Cleared first, so a folder without usable files leaves no old path behind.
			mDirPath = "";

			// YBM_LOG_DIR starts with "/", so this yields <folder>/LOG.
			File log = new File(file.getAbsolutePath() + YBM_LOG_DIR);

			if (log.exists()) {

				// Same name test as the document-tree scan: the lower-cased name contains "emdat"
				// and the name contains "_".
				File[] emdatList = log.listFiles(new FilenameFilter() {
					// ファイル名でフィルタリング
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase(Locale.JAPANESE).contains("emdat") 
								&& name.contains("_");
					}
				});

				// The path is stored only when files exist, so download and delete fall back to
				// copying nothing otherwise.
				if (emdatList.length != 0) {

					// ボタン状態制御
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(true);

					// ディレクトリパスを設定
					mDirPath = file.getAbsolutePath();

					// A new list each time, so every entry starts unread.
					mDirFileList = new ArrayList<DocumentList>();

					// ファイル一覧を取得
					for (File f: emdatList) {
						//ファイル一覧
						DocumentList dList = new DocumentList(f);
						mDirFileList.add(dList);
					}

					// 日付降順にソート
					Collections.sort(mDirFileList, new FileComparator());
					// ファイル情報を参照、リストに表示
					readDetailFileUsb();

				} else {

					//ボタン状態制御
					findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);

					Toast toast = Toast.makeText(this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT);
					toast.show();
					dispFileList();

				}

			} else {

				//ボタン状態制御
				findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);
				Toast toast = Toast.makeText(this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT);
				toast.show();
				dispFileList();

			}

		} else {

			//ボタン状態制御
			findViewById(R.id.FileListYBM_EMDATBtnDownLoad).setEnabled(false);
			findViewById(R.id.FileListYBM_EMDATBtnSelectAll).setEnabled(false);
			findViewById(R.id.FileListYBM_EMDATBtnReleaseAll).setEnabled(false);
			findViewById(R.id.FileListYBM_EMDATBtnSelectDate).setEnabled(false);
			Toast toast = Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT);
			toast.show();
			dispFileList();
		}
	}

	/**
	 * ファイル一覧を取得処理<br>
	 * 非同期で実行される。処理結果は、ハンドラーへメッセージで通知される。
	 */
	private void readDetailFileUsb() {

		// Turns the collected USB entries into FlashAirFileInfo rows off the main thread, showing
		// i of n progress. It then sorts newest first and posts READDETAIL_FINISH. Entries already
		// marked read are skipped, and the cancel button stops the loop.
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		mProgressDlg.show();
		// Reset after show, as in getFileList.
		mCancelFlg = false;

		// 機器側リスト初期化
		if (mFlashAirFileList == null) {
			// Kept when non-null so earlier rows stay; the unread flags prevent duplicates.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}
		/**
		 * スレッド処理
		 */
		mReadDetailThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Counts visited entries for the progress text.
					int i = 0;
					// PickedDirがある（Dig選択時）
					if (mPickedDir != null) {
						// ファイル一覧
						for (DocumentList item:mDocumentList) {

							// The message is the downloading text followed by, for example,
							// "3/10".
							mStrMsg = getString(R.string.message_downloading);
							mStrMsg += String.valueOf(i+1) + "/" + String.valueOf(mDocumentList.size());
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// The cancel check comes after the message, so the count shown may be
							// one past the last entry read.
							if (mCancelFlg == true) {
								break;
							}

							i++;

							//既に読み込み済みの場合は読み込まない
							if (item.getReadKbn() == false){

								// The row is built from the file name with the fixed second
								// argument "2".
								FlashAirFileInfo info = new FlashAirFileInfo(item.getEmdatFile().getName(),"2");
								// Marked read before adding, so a later call skips this entry.
								item.setReadKbn(true);
								mFlashAirFileList.add(info);
							}
						}
					} else {
						// PickedDirがない（ディレクトリ選択時）
						if (!mDirPath.equals("")) {
							// ファイル一覧
							for (DocumentList item:mDirFileList) {

								// Same progress and cancel handling for the folder-dialog list.
								mStrMsg = getString(R.string.message_downloading);
								mStrMsg += String.valueOf(i+1) + "/" + String.valueOf(mDirFileList.size());
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

								if (mCancelFlg == true) {
									break;
								}

								i++;

								//既に読み込み済みの場合は読み込まない
								if (item.getReadKbn() == false){

									FlashAirFileInfo info = new FlashAirFileInfo(item.getFile().getName(),"2");
									item.setReadKbn(true);
									mFlashAirFileList.add(info);
								}
							}
						}
					}

					//名称降順にソート指定
					Collections.sort(mFlashAirFileList, new NameComparatorInfo());

				} 
				catch (Exception e) {
					// Errors are only printed; the finish message below is still sent, so the
					// screen shows whatever was read.
					e.printStackTrace();
				}
				// 施工データ情報取得完了
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			} // スレッド処理終了
		});
		mReadDetailThread.start();
	}

	// URIのファイルを指定ファイルへコピー
	private void copyFile(Uri pUri, File pFile) {
		// Both streams start null so the finally block can tell which were opened.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(pUri);
			out = new FileOutputStream(pFile);

			// Copies in 1024-byte chunks until read returns 0 or less.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Closed here on success; the finally close then acts on an already closed stream.
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped so callers see an unchecked exception; downLoadFileUsbDocument turns it into
			// IOException.
			throw new RuntimeException(e);
		} finally {
			// Closes both streams on every path; an input close error is only printed.
			FileAccess.closeQuietly(out);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the Wi-Fi sleep policy (-1 if unset) and the stored counter. When the counter is 0 and
	 * the policy is 0 or 1, it offers the Wi-Fi settings; otherwise it lowers the counter by one.
	 */
	private void checkSetting() {

		//Wi-Fiスリープ設定取得
		int wifiSleep = -1;
		try {
			// A missing setting keeps -1, which matches no case, so no prompt is shown.
			wifiSleep = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		//SharedPreferenceの取得
		SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);

		//保存されている値の取得
		int stCount = vPreferences.getInt(PREFERENCES_KEY,0);
		// A counter of 0, including the default for a fresh preference, is what allows the prompt.
		if (0 == stCount) {
			//アプリ起動回数が0の場合
			switch (wifiSleep) {
			// Policies 0 and 1 show the same three-button dialog: open settings, dismiss, or
			// postpone.
			case 0:
				MessageDialog.showConfirmAfterDialog(
						this,
						getString(R.string.message_setting_title),
						getString(R.string.message_setting),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//WIFI設定遷移
								startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Postponing stores START_COUNT, so the prompt waits that many
								// calls. The other buttons store nothing, so the prompt returns on
								// the next call.
								SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
								//データの保存
								SharedPreferences.Editor editor = vPreferences.edit();
								editor.putInt(PREFERENCES_KEY, START_COUNT);
								editor.commit();
							}
						}
						);
				break;
			case 1:
				MessageDialog.showConfirmAfterDialog(
						this,
						getString(R.string.message_setting_title),
						getString(R.string.message_setting),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//WIFI設定遷移
								startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
								//データの保存
								SharedPreferences.Editor editor = vPreferences.edit();
								editor.putInt(PREFERENCES_KEY, START_COUNT);
								editor.commit();
							}
						}
				);
				break;
			default:
				break;
			}

		} else {
			//アプリ起動回数が0以外

			//1回減らして、保存
			SharedPreferences.Editor editor = vPreferences.edit();
			// Each call with a non-zero counter stores one less: 3 becomes 2.
			editor.putInt(PREFERENCES_KEY,stCount - 1);
			editor.commit();
		}
	}

	/**
	 * 画面を終了し、終了判定フラグを設定する
	 */
	@SuppressLint("NewApi")
	public void setMobileNetwork() {

		//画面遷移
		finish();
		// ライフサイクル確認
		mFinishFlg = true;
	}

	/**
	 * プロセスのデフォルトネットワーク指定を解除し、ネットワークコールバックを登録解除する
	 */
	@SuppressLint("NewApi")
	public void resetDefaultNetwork(){
		// Only for Lollipop and later: it clears the process-wide network binding, then
		// unregisters MyCallback so it no longer rebinds the process.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			Network net = ConnectivityManager.getProcessDefaultNetwork();

			if(net != null){
				// Passing null removes the binding made in MyCallback.onAvailable.
				ConnectivityManager.setProcessDefaultNetwork(null);
			}

			ConnectivityManager connManager;
			// Below Lollipop, or before any registration, there is no callback to remove.
			if(mCallback != null){
				try{
					connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					// Unregistering a callback that is not registered throws
					// IllegalArgumentException, which is caught and printed, so calling this twice
					// is harmless.
					connManager.unregisterNetworkCallback(mCallback);
				}catch(IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}
	}
}
