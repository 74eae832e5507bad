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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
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

/**
 * Implements the FolderSelectDialog listener because on API 20 and below the folder is picked with
 * that dialog, and the choice comes back through onClickFolderSelect instead of onActivityResult.
 */
public class FileListPADDLERActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener {

	// リクエストID
	private static final int REQUEST_ID_WIFICONNECT = 20;
	/**
	 * Request code for the ACTION_OPEN_DOCUMENT_TREE picker started by FolderDlgDisp on API 21 and
	 * later; onActivityResult reads the matching files of the returned tree on mReadThread.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
	
	//Handler処理
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;				//初期処理完了
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;				//リスト取得終了
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;				//Download終了
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;				//Downloadエラー
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;				//ネットワーク接続
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;				//詳細読み込み終了
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;				//メッセージ表示変更
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;				//ファイル読み込み終了
	/**
	 * Sent when a tree pick has no matching file and also when the card list comes back empty; the
	 * handler disables the four action buttons and shows an empty list.
	 */
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;				//ファイル読み込みエラー
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 11;				//ファイル削除終了
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 12;				//ファイル削除エラー

	private Thread mDeleteThread;

	private Uri mTreeUri;

	/**
	 * Last stage reached by the upload thread; showErrorDialog chooses its message from this
	 * value, so it must be updated before each step that can throw.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;
	
	/**
	 * One shared reference that each long operation replaces with a new dialog. Most handler cases
	 * act only while the current dialog is showing, so a result arriving after it was dismissed is
	 * ignored.
	 */
	private ProgressDialog mProgressDlg;
	//プロジェクト設定
	private String mPHOTOPLUS_WORK_PATH = "";
	private String mPHOTOPLUS_DATA_PATH = "";
	/**
	 * Work path plus "file/": holds the files copied for upload. Every file found in it is
	 * analysed and zipped, whichever rows they came from.
	 */
	private String mPHOTOPLUS_WORK_FILE_PATH = "";
	/**
	 * Work path plus "DOWNLOAD/": receives the copies that readFile parses and is the target
	 * folder passed to getPADDLERFileList.
	 */
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";

	private String mPhoto_unique_id;
	private String mPhoto_userid;

	/**
	 * Set true when MyCallback is registered on API 21 and later. The list thread spins while it
	 * is true for up to 10 seconds, and MyCallback.onAvailable clears it once the Wi-Fi network is
	 * made the process default.
	 */
	private boolean mFlag = false;

	/**
	 * initialize_begin busy-waits while this is true; onResume clears it, and otherwise the wait
	 * ends after 3 seconds.
	 */
	private boolean mInitFlag = true;
	private Thread mwifiConnectThread;

	private MyCallback mCallback;

	/**
	 * Set by the Cancel button of a progress dialog; the detail-reading loop checks it before each
	 * file and stops when it is set.
	 */
	private boolean mCancelFlg = false;

	/**
	 * Progress text written by worker threads and shown through
	 * HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE. After a failed backup send it also carries the server
	 * message that showErrorDialog displays.
	 */
	private String mStrMsg = "";
	private Thread mListGetThread;

	private ListView mListView;
	
	private List<PileData> mPileDataList;

	private String mDirPath = "";
	private Thread mReadThread;
	/**
	 * Non-null only after a tree pick found at least one matching file. Download, delete and
	 * detail reading then take the DocumentFile path instead of the mDirPath file path.
	 */
	private DocumentFile[] mPickedDir = null;
	/**
	 * Matching DocumentFiles from the picked tree, sorted by DocumentListComparator;
	 * readDetailFileUsb turns each one into a list entry.
	 */
	private List<DocumentList> mDocumentList = null;
	/**
	 * Matching Files from the legacy folder dialog, sorted by FileComparator; used only when
	 * mDirPath is not empty.
	 */
	private List<DocumentList> mDirFileList = null;

	/**
	 * Set by setMobileNetwork so that later onAvailable or onLost events from MyCallback also call
	 * finish.
	 */
	private boolean mFinishFlg = false;

	private String mPHOTO_PROJECTNO = "";
	private String mPHOTO_PROJECTNM = "";
	private String mPHOTO_PROJECTADDRESS = "";

	private InternetAccess mInternetAccess = null;
	private DataSystem mDataSystem = null;

	private Thread mReadDetailThread;

	/**
	 * Time taken when the download starts; it is passed to mGpsLocations.getLocationInfo so that
	 * the pile data and resdata.xml get the location for that moment.
	 */
	private long mSekoDateTime;

	/**
	 * Entries read from the source; dispFileList builds the visible rows from this list, all of
	 * them unticked.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;

	/**
	 * Rows backing ListViewAdapter. Their check flags decide what downLoadFile, deleteFile and the
	 * worker threads process.
	 */
	private List<ListDetailItem> mDispFileList = null;
	private List<DialogListDetailItem> mDialogList = null;
	
	/**
	 * When true, the download button runs the delete flow and showErrorDialog uses the delete
	 * messages.
	 */
	private boolean mDeleteMode = false;
	/**
	 * Number of ticked rows, counted in downLoadFile and used as the total in the download,
	 * analysis and upload progress messages.
	 */
	private int mSelectCnt = 0;
	
	/**
	 * Value stored when the user declines the Wi-Fi sleep reminder. checkSetting lowers it by one
	 * on each run and shows the reminder again only at 0: stored 10, then ten runs bring it to 0,
	 * and the eleventh run shows the dialog.
	 */
	public static final int START_COUNT = 10;
	private static final String PREFERENCES_NAME = "showDialog";
	private static final String PREFERENCES_KEY = "startCount";
	private static final String DRADELOR_HOMEPAGE = "http://www.vendor-homepage.example/";

	boolean mNoDataFlg = false;

	/**
	 * Menu ids; onPrepareOptionsMenu enables items by their position, not by these ids.
	 */
	private final int MENU_BACK = Menu.FIRST + 1;
	private final int MENU_DOWNLOAD = Menu.FIRST + 2;
	private final int MENU_SELECTALL = Menu.FIRST + 3;
	private final int MENU_AllRELEASEALL = Menu.FIRST + 4;
	private final int MENU_DATESELECT = Menu.FIRST + 5;
	private final int MENU_CONNECT = Menu.FIRST + 6;
	private final int MENU_DELETE = Menu.FIRST + 7;
	/**
	 * 1 for the "USB" extra, 2 for the "FlashAir" extra; any other value leaves 0, and then
	 * neither source branch runs.
	 */
	private int mConnectKbn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window keeps the screen on until onDestroy clears the flag, so long transfers are
		// not cut by the display sleeping.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_paddler);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//作業フォルダを削除する
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		//読み込み中ダイアログを表示する
		mProgressDlg = ProgressDialog.show(FileListPADDLERActivity.this, "", getText(R.string.message_reading), true, false);
		// This reading dialog stays up through initialization. It is dismissed by
		// onActivityResult, by the direct getFileList(0) path, or by FolderDlgDisp on API 20 and
		// below, and it gates the CONNECT_WIFI handler case.
		mProgressDlg.setCancelable(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ends the busy wait in initialize_begin.
		mInitFlag = false;
	}

	@Override
	protected void onDestroy() {
		//デフォルトネットワークを元に戻す
		resetDefaultNetwork();

		// Releases the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//作業フォルダを削除する
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// Removes the work folder of the InternetAccess created by the last direct upload; the
		// null checks cover runs where no upload happened.
		if(mInternetAccess != null){
			if(mInternetAccess.getWorkFolder() != null){
				if(!mInternetAccess.getWorkFolder().equals("")){
					FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
					mInternetAccess = null;
				}
			}
		}

		super.onDestroy();
	}

	// Wi-Fi選択画面、フォルダ選択画面の終了時に呼ばれる
	@Override
	@SuppressLint("NewApi") protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Any dialog left from initialization or an earlier step is closed first; each branch
		// opens its own dialog if it needs one.
		if (mProgressDlg != null) {
			if (mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
		}

		if (requestCode == REQUEST_ID_WIFICONNECT) {
			// Connectivity 管理クラスの作成
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Wi-Fi 接続状態管理クラスの取得
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// On API 21 and later the callback is registered again after resetDefaultNetwork
			// unregistered the old one, and getFileList(1) then waits on mFlag until the Wi-Fi
			// network is bound.
			if (21 <= Build.VERSION.SDK_INT){
				mFlag = true;
				if(mCallback == null){
					mCallback = new MyCallback();
				}
				//デフォルトネットワークを初期化する
				resetDefaultNetwork();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
				
				if(mCallback != null){
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(true);
					// kbn 1 means that a failed listing shows an empty list instead of reopening
					// the Wi-Fi selection screen.
					getFileList(1);
				} else {
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<ListDetailItem>();
					MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error), getText(R.string.common_message_wifi_connect_error), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
					dispFileList();
				}
			} else {
				// Wi-Fi 接続状態判定
				if (mWifi.isConnected()) {
					// Below API 21 the decision is made from the legacy Wi-Fi NetworkInfo
					// connection state.
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(true);
					getFileList(1);
				} else {
					// Wi-Fi 未接続
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<ListDetailItem>();
					MessageDialog.showAlertDialog(this, getText(R.string.common_alert_title_error), getText(R.string.common_message_wifi_connect_error), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(RESULT_CANCELED);
							dialog.dismiss();
						}
					});
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
					dispFileList();
				}
			}
		} else if(requestCode == OPEN_DOCUMENT_TREE_REQUEST){
			// Both lists are cleared first, so a cancelled or empty pick leaves an empty screen
			// and not the old rows.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			mDispFileList = new ArrayList<ListDetailItem>();
			if (resultCode != RESULT_OK) {

				findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
				Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
				dispFileList();
			}
			else {
				// 選択されたフォルダ内のファイルを読み込む
				mProgressDlg = ProgressDialog.show(FileListPADDLERActivity.this, "", getText(R.string.message_reading), true, false);
				mProgressDlg.setCancelable(false);

				// The returned tree URI, which the reading thread opens with
				// DocumentFile.fromTreeUri.
				mTreeUri = resultData.getData();
				mReadThread = new Thread(new Runnable(){
					@Override
					public void run(){

						// Cleared before reading, so a new pick with no matching file does not
						// keep using the previous tree.
						mPickedDir = null;
						// Lists only the direct children of the picked folder; subfolders are not
						// searched.
						DocumentFile[] dir = DocumentFile.fromTreeUri(FileListPADDLERActivity.this, mTreeUri).listFiles();
						mDocumentList = new ArrayList<DocumentList>();
						for (DocumentFile documentFile : dir) {
							if(documentFile.isFile()){
								// Case-insensitive name filter, using Locale.JAPANESE for
								// lower-casing: "BA100,X_1.DAT" is accepted, while "ba100.txt" and
								// "log.dat" are not.
								if(documentFile.getName().toLowerCase(Locale.JAPANESE).startsWith("ba100")
										&& documentFile.getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
									DocumentList dList = new DocumentList(documentFile);
									mDocumentList.add(dList);
								}
							}
						}
						if(mDocumentList.size() == 0){
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						} else {
							// Holds the whole listing, not just the matches; only its being
							// non-null is tested elsewhere.
							mPickedDir = dir;
							// Sorts newest key first, using the text between the first "," and the
							// next "_" of each name.
							Collections.sort(mDocumentList, new DocumentListComparator());
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
						}
					}
				});
				mReadThread.start();
			}
		}
	}

	/**
	 * 初期化処理（開始）
	 */
	@Override
	protected void initialize_begin() {

		// All paths and identifiers come from intent extras; "ConnectKbn" is compared with equals,
		// so a missing extra throws NullPointerException here.
		mDataSystem = getDataSystem();

		String strConKbn = getIntent().getStringExtra("ConnectKbn");

		if(strConKbn.equals("USB")){
			mConnectKbn = 1;
		}
		else if(strConKbn.equals("FlashAir")){
			mConnectKbn = 2;
		}

		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");

		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

		// Joined without adding a separator, so work_path is expected to end with one: "/x/work/"
		// gives "/x/work/DOWNLOAD/" and "/x/work/file/".
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

		//初期化
		mFinishFlg = false;
		// Sets the base class's location fields so that a location can be looked up for
		// mSekoDateTime when the upload tags its data.
		mBeginLocating = true;
		mGpsLocations = new GpsLocations();
		mToUseGpsLocating = true;

		// Spins the calling thread until onResume clears mInitFlag or 3000 ms pass.
		long start = System.currentTimeMillis();
		while (mInitFlag) {
			long end = System.currentTimeMillis();
			if (end - start > 3 * 1000){
				mInitFlag = false;
			}
		}
	}

	/**
	 * 初期化処理（終了）
	 */
	@Override
	@SuppressLint("NewApi") protected void initialize_end() {

		//タイトルバーの文言設定
		String packegeName = getPackageName();
		PackageInfo packageInfo;
		try {
			// Puts versionName into the title; if the package is not found, only the stack trace
			// is printed and the title stays as it was.
			packageInfo = getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
			setTitle(getString(R.string.app_name) + "[Ver." + packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// ボタンクリック時の処理デリゲート
		((Button) findViewById(R.id.FileListPADDLERBtnBack)).setOnClickListener(OnBtnBackClick);
		((Button) findViewById(R.id.FileListPADDLERBtnDownLoad)).setOnClickListener(OnBtnDownLoadClick);
		((Button) findViewById(R.id.FileListPADDLERBtnConnect)).setOnClickListener(OnBtnConnectClick);
		((Button) findViewById(R.id.FileListPADDLERBtnSelectAll)).setOnClickListener(OnBtnSelectAllClick);
		((Button) findViewById(R.id.FileListPADDLERBtnSelectDate)).setOnClickListener(OnBtnSelectDateClick);
		((Button) findViewById(R.id.FileListPADDLERBtnReleaseAll)).setOnClickListener(OnBtnReleaseAllClick);
		((ImageView) findViewById(R.id.FileListPADDLERImageFooterLogo)).setOnClickListener(OnImgFooterLogoClick);

		//GPSインジケータ
		mGpsIndicator = (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

		// スリープ設定チェック
		checkSetting();

		// USB mode creates the work and download folders one level each (mkdir does not create
		// parents), then opens the folder picker.
		if(mConnectKbn == 1){
			((Button) findViewById(R.id.FileListPADDLERBtnConnect)).setText(R.string.filelist_btn_usb);

			File filepath = new File(mPHOTOPLUS_WORK_PATH);
			if(!filepath.exists()){
				filepath.mkdir();
			}

			File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if(!filepath2.exists()){
				filepath2.mkdir();
			}
			FolderDlgDisp();

		} else {
			// Connectivity 管理クラスの作成
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Wi-Fi 接続状態管理クラスの取得
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi mode on API 21 and later registers MyCallback for any Wi-Fi transport, so
			// mCallback is non-null from here on.
			if (21 <= Build.VERSION.SDK_INT){
				mFlag = true;
				if(mCallback == null){
					mCallback = new MyCallback();
				}
				//デフォルトネットワークを初期化する
				resetDefaultNetwork();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
			}

			WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
			// A worker thread runs only when Wi-Fi is off, or when it is not connected and no
			// callback exists (below API 21). Otherwise the list is fetched at once with kbn 0.
			if (!wifi.isWifiEnabled() || (!mWifi.isConnected() && mCallback == null)) {
				mwifiConnectThread = new Thread(new Runnable(){
					public void run(){
						// The finally block sends CONNECT_WIFI even if enabling Wi-Fi throws, so
						// the Wi-Fi selection screen still opens.
						try {
							WifiManager wifi = (WifiManager) FileListPADDLERActivity.this.getSystemService(WIFI_SERVICE);
							if (!wifi.isWifiEnabled()) {
								wifi.setWifiEnabled(true);
								// Wi−Fiが有効になるのを待つ
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}
						} finally{
							//端末Wi-Fi ON処理完了
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}
					}
				});
				mwifiConnectThread.start();
			}
			else {
				// The initialization dialog is closed because getFileList shows its own
				// cancellable dialog.
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				getFileList(0);
			}
		}
	}

	//スレッド処理完了ハンドラ
	protected Handler mSuperProgressbarHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// メッセージの種別判定で処理分岐
			switch(msg.what){
			// Not sent anywhere in this class; the case does nothing.
			case HANDLER_MESSAGE_TYPE_INIT_FINISH:
				//初期設定完了

				break;
			// Opens the Wi-Fi selection screen with KIDO_KBN 1 only while the initialization
			// dialog is still showing; onActivityResult then closes that dialog.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				//WiFi接続完了
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						wifiConnectDisp(1);
					}
				}
				break;
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				//ファイル読み込み終了;
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}

				// Tree reading found at least one file, so the actions are enabled and each file
				// is copied and parsed by readDetailFileUsb on another thread.
				findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(true);
				findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(true);
				findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(true);
				findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(true);
				readDetailFileUsb();
				break;
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				//ファイル読み込みエラー;
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
				Toast.makeText(FileListPADDLERActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
				dispFileList();
				break;
			// Copies mStrMsg, set by a worker thread just before sending, into the dialog on the
			// UI thread.
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				//メッセージ処理
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.setMessage(mStrMsg);
					}
				}
				break;
			// Shown even when detail reading stopped early or failed, so the rows read so far
			// appear.
			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				//詳細情報取得完了
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				dispFileList();
				break;
			// Redraws the list only while the dialog is up; if it was already closed the new list
			// is not shown.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				//リスト取得終了
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
						dispFileList();
					}
				}
				break;
			// A finished download and upload returns RESULT_OK with DELETE_MODE false once the
			// user confirms the information dialog.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				//Download終了
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						MessageDialog.showInformationDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_information), getText(R.string.message_upload_finish), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("DELETE_MODE", false);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				}
				break;
			// The message depends on the source: mConnectKbn 1 and 2 have their own texts, and any
			// other value gives an empty message.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				//ファイル削除終了
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						String errMsg = "";

						if(mConnectKbn == 1){
							errMsg = getText(R.string.message_delete_finish_usb).toString();
						}
						else if(mConnectKbn == 2){
							errMsg = getText(R.string.message_delete_finish_flashair).toString();
						}

						MessageDialog.showInformationDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_information), errMsg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("DELETE_MODE", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				}
				break;
			// A failed delete also ends with RESULT_OK and DELETE_MODE true; only the message
			// differs from the success case.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				//ファイル削除エラー
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						String errMsg = getText(R.string.message_flashair_delete_error).toString();

						MessageDialog.showInformationDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_information), errMsg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								intent.putExtra("DELETE_MODE", true);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}
				}
				break;
			// The error text is chosen by showErrorDialog from mDeleteMode and mUploadStatus.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
				//Downloadエラー
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
						showErrorDialog();
					}
				}
				break;
			}
		}
	};

	private void wifiConnectDisp(int pKbn){
		// pKbn is passed as KIDO_KBN: 1 after Wi-Fi was turned on automatically or a listing
		// failed, 0 when the user presses the connect button.
		Intent wifintent = new Intent(FileListPADDLERActivity.this,WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN",pKbn);
		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
	}

	/**
	 * 選択したファイルをダウンロード
	 */
	private void downLoadFile() {

		// Counts the ticked rows into mSelectCnt here, so the progress messages use the count from
		// the moment the user pressed the button.
		boolean bCheck = false;
		mSelectCnt = 0;
		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
			if (ldi.isChecked() == true) {
				bCheck = true;
				mSelectCnt++;
			}
		}

		if (bCheck == false) {
			//チェックする項目がない場合メッセージを表示
			MessageDialog.showAlertDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_warning), getText(R.string.filelist_message_file_notselect), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		} else {
			//チェックされた場合、送信確認ダイアログを表示

			String sendMsg;
			// The backup setting only changes the confirmation text here; the upload thread checks
			// the same flag to choose the send route.
			if(mDataSystem.getBackupSendFllg()){
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else{
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}

			MessageDialog.showConfirmYesDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_question), sendMsg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//送信ファイル格納フォルダを作成する
					File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
					// Creates the file and data folders before the thread starts; the thread later
					// lists the file folder, and copies go into the data folder.
					if(!filepath1.exists()){
						filepath1.mkdir();
					}
					File filepath11 = new File(mPHOTOPLUS_DATA_PATH);
					if(!filepath11.exists()){
						filepath11.mkdir();
					}
					downLoadFileListThread();
				}
			});
		}
	}

	/**
	 * 選択したファイルを削除
	 */
	private void deleteFile() {

		// Same selection check as downLoadFile, but with no count kept, because delete shows no
		// progress numbers.
		boolean bCheck = false;
		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
			if (ldi.isChecked() == true) {
				bCheck = true;
			}
		}
		if (bCheck == false) {
			MessageDialog.showAlertDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_warning), getText(R.string.filelist_message_file_notselect_delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		} else {

			//チェックされた場合、削除確認ダイアログを表示
			MessageDialog.showConfirmYesDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_question), getText(R.string.filelist_message_send_confirm_file_delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteFileThread();
				}
			});
		}
	}


	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnBackClick = new View.OnClickListener() {
		public void onClick(View v) {

			// Leaving always turns Wi-Fi off. On API 21 and later setMobileNetwork finishes the
			// screen and sets mFinishFlg so that later network events finish it as well.
			WifiManager wifi = (WifiManager) FileListPADDLERActivity.this.getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if (21 <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
		}
	};

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnDownLoadClick = new View.OnClickListener() {
		// mDeleteMode routes this button to the delete or download flow; an exception from either
		// one is discarded and nothing is shown.
		public void onClick(View v) {
			if(mDeleteMode){
				try {
					deleteFile();
				} catch (Exception e) {
				}
			} else{
				try {
					downLoadFile();
				} catch (Exception e) {
				}
			}
		}
	};

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnConnectClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The connect button reopens the source chooser: the folder picker in mode 1, the
				// Wi-Fi selection screen with KIDO_KBN 0 in mode 2.
				if(mConnectKbn == 1){
					//フォルダ選択処理
					FolderDlgDisp();
				} else if(mConnectKbn == 2){
					//Wi-Fi接続処理
					wifiConnectDisp(0);
				}
			} catch (Exception e) {
			}
		}
	};

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnSelectAllClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Changes only the models; notifyDataSetInvalidated makes getView redraw each
				// checkbox from them.
				for (int i = 0; i < mDispFileList.size(); i++) {
					mDispFileList.get(i).setChecked(true);
				}
				((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
			} catch (Exception e) {
			}
		}
	};

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnSelectDateClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				//チェックダイアログ表示;
				LayoutInflater inflater = getLayoutInflater();
				final View dialogLayout = inflater.inflate(R.layout.dialog_list_dialog, (ViewGroup) findViewById(R.id.dialog_layout));
				AlertDialog.Builder builder = new AlertDialog.Builder(FileListPADDLERActivity.this);
				builder.setCancelable(false).setTitle(R.string.dialog_title).setView(dialogLayout);
				final AlertDialog dialog = builder.create();

				mDialogList = new ArrayList<DialogListDetailItem>();

				//チェックダイアログに表示する文言設定;
				for(ListDetailItem item: mDispFileList){
					boolean addFlg = true;

					// The date key is the text before the first space of DATE(), which readFile
					// builds as date, space, time. A DATE without a space makes substring throw,
					// and the outer catch drops the dialog.
					int index = item.DATE().indexOf(" ");
					String itemDate = item.DATE().substring(0, index);

					// Skips a date already in the dialog list, so each day appears once, in the
					// order of the first row that has it.
					for(DialogListDetailItem dialogItem: mDialogList){
						if(itemDate.equals(dialogItem.DATE())){
							addFlg = false;
						}
					}
					if(addFlg){
						DialogListDetailItem dialogListDetailItem = new DialogListDetailItem(itemDate);
						dialogListDetailItem.setChecked(false);
						mDialogList.add(dialogListDetailItem);
					}
				}

				dialog.show();
				ListView dialogListView = (ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
				dialogListView.setAdapter(new DialogListViewAdapter(FileListPADDLERActivity.this));
				((DialogListViewAdapter)dialogListView.getAdapter()).notifyDataSetInvalidated();
				
				//選択ボタン
				Button selectBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_select);
				selectBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Ticked dates are applied in list order. For a date, rows with that date
						// are ticked and other rows are cleared, unless their date was already
						// applied. Example: with dates A and B ticked, A ticks A rows and clears
						// the rest, then B ticks B rows and leaves A rows ticked. If no date is
						// ticked, nothing changes.
						List<String> chkDateList = new ArrayList<String>();

						for(DialogListDetailItem dialogItem: mDialogList){
							if(dialogItem.isChecked()){
								for(ListDetailItem item: mDispFileList){
									int index = item.DATE().indexOf(" ");
									String itemDate = item.DATE().substring(0, index);
									if(dialogItem.DATE().equals(itemDate)){
										item.setChecked(true);
									} else{
										if(!chkDateList.contains(itemDate)){
											item.setChecked(false);
										}
									}
								}
								chkDateList.add(dialogItem.DATE());
							}
						}
						((ListViewAdapter)mListView.getAdapter()).notifyDataSetInvalidated();
						dialog.dismiss();
					}
				});

				//キャンセルボタン
				Button cancelBtn = (Button)dialogLayout.findViewById(R.id.dialog_btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} catch (Exception e) {
			}
		}
	};

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnBtnReleaseAllClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				for (int i = 0; i < mDispFileList.size(); i++) {
					mDispFileList.get(i).setChecked(false);
				}
				((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
			} catch (Exception e) {
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does what the back button does, after closing any progress dialog, and
		// consumes the event; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mProgressDlg != null) {
				if (mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
			}
			WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if (21 <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	//ボタンクリック時処理デリゲート
	private View.OnClickListener OnImgFooterLogoClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// URIを指定して開く。
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};



	/**
	 * オプションメニューの選択時の処理
	 *
	 * @param item MenuItem
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// Menu items reuse the button listeners through performClick, so the menu and the
			// buttons follow the same paths.
			case MENU_BACK:
				((Button) findViewById(R.id.FileListPADDLERBtnBack)).performClick();
				break;
			case MENU_DOWNLOAD:
				((Button) findViewById(R.id.FileListPADDLERBtnDownLoad)).performClick();
				break;
			case MENU_CONNECT:
				((Button) findViewById(R.id.FileListPADDLERBtnConnect)).performClick();
				break;
			case MENU_SELECTALL:
				((Button) findViewById(R.id.FileListPADDLERBtnSelectAll)).performClick();
				break;
			case MENU_AllRELEASEALL:
				((Button) findViewById(R.id.FileListPADDLERBtnReleaseAll)).performClick();
				break;
			case MENU_DATESELECT:
				((Button) findViewById(R.id.FileListPADDLERBtnSelectDate)).performClick();
				break;
			// Deleting everything is offered only in mode 2. After "はい",
			// FlashAirUtils.deleteAllFiles("/") runs on a thread stored in mReadDetailThread, and
			// its boolean result picks DELETE_FINISH or DELETE_ERROR.
			case MENU_DELETE:
				//ダイアログインスタンス生成
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// ダイアログメッセージセット
				builder.setMessage(R.string.filelist_message_confirm_delete_flashair).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// キャンセルを通知
						Toast toast = Toast.makeText(FileListPADDLERActivity.this, R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				//はいイベントセット
				builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						mProgressDlg = ProgressDialog.show(FileListPADDLERActivity.this, "", getText(R.string.message_deleting), true, false);
						mProgressDlg.setCancelable(false);

						mReadDetailThread = new Thread(new Runnable(){
							public void run(){

								// FlashAir上の全ファイルを削除
								Boolean result = FlashAirUtils.deleteAllFiles("/");

								if (result) {
									//削除終了
									mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
								} else {
									//削除エラー
									mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
								}
							}
						});
						mReadDetailThread.start();
					}
				});
				//ダイアログ表示
				builder.show();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * オプションメニューの生成時の処理
	 *
	 * @param menu Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(2, MENU_SELECTALL, 2, getString(R.string.filelist_btn_select_all)).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(3, MENU_AllRELEASEALL, 3, getString(R.string.filelist_btn_release_all)).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(4, MENU_DATESELECT, 4, getString(R.string.filelist_btn_select_date)).setIcon(android.R.drawable.ic_menu_agenda);
		// The connect item's label depends on the source, and only mode 2 adds the delete item, at
		// position 6.
		if(mConnectKbn == 1){
			menu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_usb)).setIcon(android.R.drawable.ic_menu_add);
		} else if(mConnectKbn == 2){
			menu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_wifi)).setIcon(android.R.drawable.ic_menu_add);
			menu.add(6, MENU_DELETE, 6, getString(R.string.filelist_btn_file_delete)).setIcon(android.R.drawable.ic_menu_agenda);
		}

		return true;
	}

	/**
	 * オプションメニュー表示直前の処理
	 *
	 * @param pMenu Menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		// Items are matched to buttons by position 0 to 5, so the order of the add calls in
		// onCreateOptionsMenu must stay the same. The delete item at position 6 falls to default
		// and keeps its enabled state.
		for (int i = 0; i < pMenu.size(); i++) {
			switch (i) {
				case 0:
					pMenu.getItem(0).setEnabled(findViewById(R.id.FileListPADDLERBtnBack).isEnabled());
					break;
				case 1:
					pMenu.getItem(1).setEnabled(findViewById(R.id.FileListPADDLERBtnDownLoad).isEnabled());
					break;
				case 2:
					pMenu.getItem(2).setEnabled(findViewById(R.id.FileListPADDLERBtnSelectAll).isEnabled());
					break;
				case 3:
					pMenu.getItem(3).setEnabled(findViewById(R.id.FileListPADDLERBtnReleaseAll).isEnabled());
					break;
				case 4:
					pMenu.getItem(4).setEnabled(findViewById(R.id.FileListPADDLERBtnSelectDate).isEnabled());
					break;
				case 5:
					pMenu.getItem(5).setEnabled(findViewById(R.id.FileListPADDLERBtnConnect).isEnabled());
					break;
				default:
					break;
			}
		}

		return true;
	}

	/**
	 * ファイル一覧表示
	 */
	private void dispFileList() {

		// Every redraw starts from mFlashAirFileList with all rows unticked. A new adapter is made
		// because ArrayAdapter keeps the list object it was built with, and mDispFileList was just
		// replaced.
		mDispFileList = new ArrayList<ListDetailItem>();
		if (mFlashAirFileList != null) {
			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
				dataDetailItem.setChecked(false);
				mDispFileList.add(dataDetailItem);
			}
		}

		mListView = (ListView) findViewById(R.id.FileListPADDLERViewMain);
		mListView.setAdapter(new ListViewAdapter(this));
		((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
	}


	//ファイルリストをリストビューに表示するためのADAPTER
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

		public ListViewAdapter(Context pContext){

			// The adapter holds the mDispFileList instance current at construction, while getView
			// reads the field itself; the two match only as long as the field is not replaced
			// without building a new adapter.
			super(pContext, R.layout.file_list_paddler_dtl, R.id.FileListPADDLERDtlFileNo, mDispFileList);
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

			View row = pConvertView;
			// A recycled row is reused; otherwise ArrayAdapter inflates file_list_paddler_dtl and
			// sets its text view from toString before the fields below overwrite it.
			if (row == null) {
				row = super.getView(pPosition, pConvertView, pParent);
			}
			ListDetailItem dataFlashAir = mDispFileList.get(pPosition);
			String tag = dataFlashAir.TAGSTRING();

			row.setTag(tag);

			CheckedTextView ckOutput = (CheckedTextView) row.findViewById(R.id.FileListPADDLERDtlCheck);
			TextView tvFileNo = (TextView) row.findViewById(R.id.FileListPADDLERDtlFileNo);
			TextView tvDate = (TextView) row.findViewById(R.id.FileListPADDLERDtlUpdateDate);
			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The row position is stored in the checkbox tag so that the click listener can find
			// the model even after the view is recycled.
			ckOutput.setTag(pPosition);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View onClickView) {
					int position = Integer.parseInt(onClickView.getTag().toString());
					CheckedTextView chk = (CheckedTextView) onClickView;
					ListDetailItem ldi = (ListDetailItem) mDispFileList.get(position);
					// The model is toggled first and the checkbox is then set from it, so the two
					// cannot differ after a click.
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});

			tvFileNo.setText(dataFlashAir.FILE_NO());
			tvDate.setText(dataFlashAir.DATE());

			return row;
		}
	}


	/**
	 * ファイルリスト取得スレッド
	 */
	private void getFileList(final int kbn) {

		//処理中ダイアログを表示し、処理中の表示を行う（キャンセル可能）
		mProgressDlg = new ProgressDialog(this);
		// Only a negative button is offered. Outside touches and the back key cannot close the
		// dialog because setCancelable is false.
		mProgressDlg.setMessage(getText(R.string.message_downloading));							// メッセージ表示
		mProgressDlg.setCancelable(false);								// キャンセルは禁止
		mProgressDlg.setIndeterminate(true);							// 不確定モード
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}}
		);
		mProgressDlg.show();

		mCancelFlg = false;
		// The button exists only after show. Its click listener is replaced so that pressing
		// Cancel sets the flag without the dialog closing itself.
		Button dlgBtn = mProgressDlg.getButton(ProgressDialog.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		// ファイル一覧取得スレッド
		mListGetThread = new Thread(new Runnable(){
			public void run(){
				try {
					// ネットワーク取得を最大10秒待つ
					long start = System.currentTimeMillis();
					// Waits for MyCallback to bind Wi-Fi, for at most 10 seconds. Below API 21
					// mFlag is never set, so there is no wait.
					while (mFlag) {
						long end = System.currentTimeMillis();
						if (end - start > 10 * 1000){
							mFlag = false;
						}
					}

					//作業フォルダを作成する
					File filepath = new File(mPHOTOPLUS_WORK_PATH);
					if(!filepath.exists()){
						filepath.mkdir();
					}
					File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if(!filepath1.exists()){
						filepath1.mkdir();
					}

					//ファイル一覧を取得する
					mFlashAirFileList = FlashAirUtils.getPADDLERFileList("/",mPHOTOPLUS_DOWNLOAD_PATH);
				} finally{
					// The outcome is reported even if the list call throws. null is treated as
					// failure, and kbn chooses the recovery: 0 turns Wi-Fi on and opens the Wi-Fi
					// screen, 1 shows an empty list on the UI thread, 2 only closes the dialog.
					if( mFlashAirFileList != null){
						if(mFlashAirFileList.size() == 0){
							//ファイル無し表示
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						} else{
							//リスト取得終了
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
						}
					} else{
						// ファイル一覧の取得に失敗した場合

						if(kbn == 0){
							WifiManager wifi = (WifiManager) FileListPADDLERActivity.this.getSystemService(WIFI_SERVICE);
							if (!wifi.isWifiEnabled()) {
								wifi.setWifiEnabled(true);
								// Wi−Fiが有効になるのを待つ
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
							}
							mProgressDlg.dismiss();
							wifiConnectDisp(1);
						} else if(kbn == 1){
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							mDispFileList = new ArrayList<ListDetailItem>();
							FileListPADDLERActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mProgressDlg.dismiss();
									dispFileList();
								}
							});
						} else if(kbn == 2){
							mProgressDlg.dismiss();
						}
					}
				}
			}
		});
		mListGetThread.start();
	}

	/**
	 * ファイルのダウンロード・アップロードスレッド
	 */
	@SuppressLint("NewApi") private void downLoadFileListThread() {

		//処理中ダイアログを表示し、処理中の表示を行う
		mProgressDlg = ProgressDialog.show(FileListPADDLERActivity.this, "", getText(R.string.message_downloading), true, false);
		// Not cancellable; the only way out is the DOWNLOAD_FINISH or DOWNLOAD_ERROR message sent
		// from the finally block.
		mProgressDlg.setCancelable(false);

		// Taken once per run, so every pile in every uploaded file is tagged with the location for
		// this same moment.
		mSekoDateTime = System.currentTimeMillis();
		// ダウンロード・アップロードスレッド
		mListGetThread = new Thread(new Runnable(){
			public void run(){

				boolean bResult = true;
				int dlcnt = 0;
				int upcnt = 0;

				// The status is advanced before each stage so that an exception leaves the stage
				// in which it happened for showErrorDialog.
				mUploadStatus = UploadStatus.DOWNLOADING;
				try {
					for(int i=0; i<mDispFileList.size();i++){
						ListDetailItem ldi =  mDispFileList.get(i);
						if(ldi.isChecked() == true){

							dlcnt++;
							// The message gets the running count and mSelectCnt as its two
							// arguments, for example 2 and 5 while the second of five ticked rows
							// is copied.
							mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt), dlcnt, mSelectCnt);
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							//ダウンロード処理
							if(mConnectKbn == 1){
								// USB rows are copied through the DocumentFile when a tree was
								// picked, otherwise from mDirPath; if neither is set the row is
								// skipped without error.
								if(mPickedDir != null){
									downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								}
								else if(!mDirPath.equals("")){
									downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								}
							} else if(mConnectKbn == 2){
								// In Wi-Fi mode every ticked row runs the same full download of
								// the card's root folder; the row's own entry does not limit it.
								downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
							}
						}
					}

					//アップロード準備
					mUploadStatus = UploadStatus.UPLOAD_PREP;
					mStrMsg = getText(R.string.message_upload_prep).toString();
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					//Wi-Fiを切断し、モバイル回線の接続を最大10秒待つ
					resetDefaultNetwork();
					// Before uploading, the process binding is cleared and Wi-Fi turned off, then
					// the loop polls up to 10 seconds for mobile data. If the device reports no
					// mobile network (null), there is no wait.
					WifiManager wifi = (WifiManager) FileListPADDLERActivity.this.getSystemService(WIFI_SERVICE);
					wifi.setWifiEnabled(false);
					ConnectivityManager connManager = (ConnectivityManager) FileListPADDLERActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					@SuppressWarnings("deprecation")
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					long start = System.currentTimeMillis();
					while (mobile != null && !mobile.isConnected()) {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if (end - start > 10 * 1000){
							break;
						}
					}

					// 全てのファイルを送信
					// ファイル一覧の取得
					File[] files = new File(mPHOTOPLUS_WORK_FILE_PATH).listFiles();

					// Each file in the work file folder gives its own time-stamped zip and upload.
					// upcnt counts files, shown against mSelectCnt, so the numbers differ when a
					// card download produced more files than rows.
					for (File src : files) {
						upcnt++;
						mUploadStatus = UploadStatus.ANALYSIS;
						mStrMsg = MessageFormat.format(getText(R.string.message_analysis_cnt).toString(), upcnt, mSelectCnt);
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
						// Reset for each file, so pilelist.xml and resdata.xml describe only the
						// piles of the current file.
						mPileDataList = new ArrayList<PileData>();
						ArrayList<PileData> data = FlashAirUtils.getPileDataPADDLER(mPHOTOPLUS_WORK_FILE_PATH + src.getName());
						for (int j = 0; j < data.size(); j++) {
							PileData pile = data.get(j);
							// When no location is found for mSekoDateTime, the GPS fields are
							// blanked with 0 satellites instead of keeping values from the parser.
							if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
								pile.setGPS_LATITUDE("");
								pile.setGPS_LONGITUDE("");
								pile.setGPS_SATELLITECNT(0);
								pile.setGPS_DATE("");
							} else{
								pile.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
								pile.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
								pile.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
								pile.setGPS_DATE(mGpsLocations.getLOADDATE());
							}
						}
						mPileDataList.addAll(data);


						// A yyyyMMddHHmmssSSS time stamp names this file's zip and data folder.
						// Kouban falls back to it when no project number was passed.
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						String fileNm = sdf.format(date);
						String kouban;
						if(mPHOTO_PROJECTNO.equals("")){
							kouban = fileNm;
						} else{
							kouban = mPHOTO_PROJECTNO;
						}
						// Both XML files go to the work root under fixed names and are overwritten
						// on each pass; resdata.xml is written first with SendStatus 0.
						savePileListXML(fileNm);
						saveResDataXML(kouban, fileNm, false);

						// Zips the whole work file folder into the work root under the time-stamp
						// name.
						ZipUtil.zip(mPHOTOPLUS_WORK_PATH + fileNm + ".zip", mPHOTOPLUS_WORK_FILE_PATH);

						//送信用フォルダを作成する
						File file1 = new File(mDataSystem.getSendWorkPath());
						if(!file1.exists()){
							file1.mkdir();
						}

						// The send package is a folder named by a random UUID under the send work
						// path. It gets the zip and both XMLs and is zipped into strSendFile; the
						// same three files are also copied into the data path under the time-stamp
						// folder.
						String strSendFile = mDataSystem.getSendWorkPath() + fileNm +".zip";
						UUID uniqueid = UUID.randomUUID();
						String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();
						File file2 = new File(strWorkPath);
						if(!file2.exists()){
							file2.mkdir();
						}

						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm +".zip",strWorkPath + "/" + fileNm + ".zip");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml",strWorkPath + "/pilelist.xml");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml",strWorkPath + "/resdata.xml");

						//データフォルダへのファイルコピー処理
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm +".zip", mPHOTOPLUS_DATA_PATH + fileNm + "/" + fileNm + ".zip");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

						ZipUtil.ZipFolder2(strWorkPath, strSendFile);
						//アップロード実行
						mStrMsg = MessageFormat.format(getText(R.string.message_uploading_cnt).toString(), upcnt, mSelectCnt);
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
						mUploadStatus = UploadStatus.UPLOADING;

						//端末へのバックアップ、Internetへのアップロード処理を行う
						if(mDataSystem.getBackupSendFllg()){
							DataBackupSend dataBackupSend = new DataBackupSend();
							JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(uniqueid, strSendFile, mDataSystem, mPhoto_unique_id, mPhoto_userid, mPHOTO_PROJECTNO));

							if (!json.getString("resultCd").equals("00")) {
								bResult = false;
								mUploadStatus = UploadStatus.BACKUP_UPLOAD_NG;
								mStrMsg = json.getString("message");
							} else if(bResult){
								mUploadStatus = UploadStatus.BACKUP_UPLOAD_OK;
							}
						} else{
							// Direct route: posts the send zip with its MD5 hash and fixed mode,
							// dkey and file-name fields, and treats the reply "0" as success.
							String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);
							HashMap<String, String> paraMapFile = new HashMap<String, String>();
							paraMapFile.put("mode", "usdata");
							paraMapFile.put("hash", hashValue);
							paraMapFile.put("dkey", "0");
							paraMapFile.put("upfilenm", fileNm + ".zip");
							mInternetAccess = new InternetAccess(mDataSystem, true);
							String sResult =  mInternetAccess.uploadFile(strSendFile, paraMapFile, true);
							if("0".equals(sResult)){
								mUploadStatus = UploadStatus.UPLOAD_OK;
							} else{
								mUploadStatus = UploadStatus.UPLOAD_NG;
								bResult = false;
							}

							//アップロードが成功した場合、送信ステータスを'アップロードした'に変更して、
							//ファイルを保存する。
							//アップロードできなかった場合は'出力した'のまま
							if(mUploadStatus == UploadStatus.UPLOAD_OK){
								saveResDataXML(kouban, fileNm, true);
								FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally{
					// Any exception ends the loop early, and bResult then sends DOWNLOAD_ERROR
					// with mUploadStatus still naming the stage that failed.
					if(bResult){
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					}
					else{
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		mListGetThread.start();
	}

	private void downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath) throws IOException {

		List<String> fileNames = new ArrayList<String>();
		
		File filepath = new File(workPath);
		if(!filepath.exists()){
			filepath.mkdir();
		}

		// Lists the names in the card's root folder; the fileInfo argument is not used.
		fileNames = FlashAirUtils.getPADDLER2FileList("/");
		
		boolean bFoundFlg = false;
		// At least one name must match the ba100 and .dat filter, otherwise mNoDataFlg is set and
		// the IOException stops the whole upload run in the DOWNLOADING stage.
		for(String str: fileNames){
			if(str.toLowerCase(Locale.JAPANESE).startsWith("ba100")
					&& str.toLowerCase(Locale.JAPANESE).endsWith(".dat")){
				bFoundFlg = true;
			}
		}
		if(!bFoundFlg){
			//ファイルなし
			mNoDataFlg = true;
			throw new IOException();
		}

		// Every listed name is downloaded, not only the matching ones. A missing destination file
		// after a download is treated as failure.
		for(String str: fileNames){
			FlashAirUtils.downLoadFile("/",str,workPath +str);
			File filepath1 = new File(workPath +str);
			if(!filepath1.exists()){				
				throw new IOException();
			}
		}
	}

	private void downLoadFileUsbDocument(FlashAirFileInfo fileInfo, String workPath) throws IOException {

		try {			
			File filepath = new File(workPath);
			if(!filepath.exists()){
				filepath.mkdir();
			}

			// The row's own DocumentFile is copied under its name through the content resolver.
			// Any failure, including the RuntimeException from copyFile, becomes an IOException
			// without its cause.
			File destFile = new File(workPath + fileInfo.mLogFile.getName());
			copyFile(fileInfo.mLogFile.getUri(), destFile);
		} catch (Exception e) {
			throw new IOException();
		}
	}

	private void downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath) throws IOException {

		try {
			File filepath = new File(workPath);
			if(!filepath.exists()){
				filepath.mkdir();
			}
			// The legacy folder path copies the row's own log, keeping its name.
			FileAccess.copyFile(mDirPath + "/" + fileInfo.mLogFile.getName(), workPath + "/" + fileInfo.mLogFile.getName());
		}
		 catch (Exception e) {
			throw new IOException();
		}
	}

	//杭データ一覧をpilelist.xmlに保存する
	private void savePileListXML(String fileNm) throws Exception{

		// Writes one PileData element for each entry of mPileDataList, with ten child elements in
		// a fixed order; an empty list gives only the root.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			//ルート要素の作成
			Element root = document.createElement("PileDataList");

			for (PileData data : mPileDataList) {

				//ノードの作成(子ノードを除くすべてを格納する）
				Element dataPile = document.createElement("PileData");

				Element pileNo = document.createElement("PileNo");
				Text txtPileNo = document.createTextNode(data.getmPileNo());
				//テキストノードを追加
				pileNo.appendChild(txtPileNo);

				Element depth = document.createElement("Depth");
				Text txtDepth = document.createTextNode(data.getmDepth());
				//テキストノードを追加
				depth.appendChild(txtDepth);

				Element pressure = document.createElement("Pressure");
				Text txtPressure = document.createTextNode(data.getmPressure());
				//テキストノードを追加
				pressure.appendChild(txtPressure);

				Element rotationCount = document.createElement("RotationCount");
				Text txtRotationCnt = document.createTextNode(data.getmRotationCount());
				//テキストノードを追加
				rotationCount.appendChild(txtRotationCnt);

				Element totalFlow = document.createElement("TotalFlow");
				Text txtTotalFlow = document.createTextNode(data.getmTotalFlow());
				//テキストノードを追加
				totalFlow.appendChild(txtTotalFlow);

				Element torque = document.createElement("Torque");
				Text txtTorque = document.createTextNode(data.getmTorque());
				//テキストノードを追加
				torque.appendChild(txtTorque);

				Element sekoDate = document.createElement("SekoDate");
				Text txtSekoDate = document.createTextNode(data.getmSekoDate());
				//テキストノードを追加
				sekoDate.appendChild(txtSekoDate);

				Element latitude = document.createElement("Latitude");
				Text txtLatitude = document.createTextNode(data.getGPS_LATITUDE());
				//テキストノードを追加
				latitude.appendChild(txtLatitude);

				Element longitude = document.createElement("Longitude");
				Text txtLongitude = document.createTextNode(data.getGPS_LONGITUDE());
				//テキストノードを追加
				longitude.appendChild(txtLongitude);

				Element datetime = document.createElement("Datetime");
				Text txtDatetime = document.createTextNode(data.getGPS_DATE());
				//テキストノードを追加
				datetime.appendChild(txtDatetime);


				//杭データノードに子ノードを追加
				dataPile.appendChild(pileNo);
				dataPile.appendChild(depth);
				dataPile.appendChild(pressure);
				dataPile.appendChild(rotationCount);
				dataPile.appendChild(totalFlow);
				dataPile.appendChild(torque);
				dataPile.appendChild(sekoDate);
				dataPile.appendChild(latitude);
				dataPile.appendChild(longitude);
				dataPile.appendChild(datetime);

				//ルート要素に子ノード(杭データ)を追加
				root.appendChild(dataPile);
			}

			//ドキュメントにルート要素を追加
			document.appendChild(root);

			// DOM→XMLファイルへ変換・保存
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			// Written to the work root as pilelist.xml, which the upload loop copies into the send
			// folder and the data folder right after.
			transformer.transform(new DOMSource(document),new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));
		} catch (Exception e) {
			// Any parser, DOM or transform failure is replaced by a plain Exception without its
			// cause, which the upload thread reports as an error.
			throw new Exception();
		}
	}

	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult) throws Exception{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			//ルート要素の作成
			Element root = document.createElement("ResData");

			Element machineType = document.createElement("MachineType");
			//機械コード
			Text txtMachineType = document.createTextNode("01");
			//テキストノードを追加
			machineType.appendChild(txtMachineType);

			Element makerId = document.createElement("MakerId");
			//メーカーID
			Text txtMakerId = document.createTextNode("PD");
			//テキストノードを追加
			makerId.appendChild(txtMakerId);

			// SekoDate is the earliest pile date. It starts from a far-future value and takes each
			// earlier pile date, so with piles at 10:00 and 09:30 on one day it keeps 09:30. An
			// empty list leaves the start value, and an unparsable date throws.
			String date = "2999/01/01 00:00";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Element sekoDate = document.createElement("SekoDate");
			//施工日時（最も古い日時）
			for (PileData pileDate : mPileDataList) {
				if(sdf.parse(date).after(sdf.parse(pileDate.getmSekoDate()))){
					date = pileDate.getmSekoDate();
				}
			}
			Text txtSekoDate = document.createTextNode(date);
			//テキストノードを追加
			sekoDate.appendChild(txtSekoDate);

			//取得日時は現在時刻とする
			Date now = new Date();
			// TakeDate is the time the file is written, so the rewrite after a successful upload
			// carries a later TakeDate.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Element takeDate = document.createElement("TakeDate");
			Text txtTakeDate = document.createTextNode(simpleDateFormat.format(now));
			//テキストノードを追加
			takeDate.appendChild(txtTakeDate);

			Element pileCount = document.createElement("PileCount");
			//出力ポイント数
			Text txtPileCount = document.createTextNode(String.valueOf(mPileDataList.size()));
			//テキストノードを追加
			pileCount.appendChild(txtPileCount);

			Element kouban = document.createElement("Kouban");
			//工番
			Text txtKouban = document.createTextNode(pKouban);
			//テキストノードを追加
			kouban.appendChild(txtKouban);

			Element dataFile = document.createElement("DataFile");
							//データファイル名
			Text txtDataFile = document.createTextNode(pFileNm+".zip");
							//テキストノードを追加
			dataFile.appendChild(txtDataFile);

			Element sendStatus = document.createElement("SendStatus");
			//送信ステータス
			String result = "";
			// SendStatus is 1 only for the rewrite after a successful direct upload; the first
			// write of each file always has 0.
			if(pResult){
				result = "1";
			} else{
				result = "0";
			}
			Text txtSendStatus = document.createTextNode(result);
			//テキストノードを追加
			sendStatus.appendChild(txtSendStatus);

			// The method name comes from the first pile, or is empty when the file gave no piles.
			Element kouhou = document.createElement("Kouhou");
			//工法
			Text txtKouhou = document.createTextNode(mPileDataList.isEmpty() ? "" : mPileDataList.get(0).getmKouhou());
			//テキストノードを追加
			kouhou.appendChild(txtKouhou);

			Element unique_id = document.createElement("PhotoUniqueID");
			//フォトプラスのユニークID
			Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
			//テキストノードを追加
			unique_id.appendChild(txtUnique_id);

			Element userid = document.createElement("PhotoUserID");
			//フォトプラスのユーザーコード
			Text txtUserid = document.createTextNode(mPhoto_userid);
			//テキストノードを追加
			userid.appendChild(txtUserid);

			Element projectnm = document.createElement("PhotoProjectNm");
			//工事名
			Text txtPhotoProjectNm = document.createTextNode(mPHOTO_PROJECTNM);
			//テキストノードを追加
			projectnm.appendChild(txtPhotoProjectNm);

			Element projectaddress = document.createElement("PhotoProjectAddress");
			//工事場所
			Text txtProjectAddress = document.createTextNode(mPHOTO_PROJECTADDRESS);
			//テキストノードを追加
			projectaddress.appendChild(txtProjectAddress);

			Element projectno = document.createElement("PhotoProjectNo");
			//工番
			Text txtPhotoProjectNo = document.createTextNode(mPHOTO_PROJECTNO);
			//テキストノードを追加
			projectno.appendChild(txtPhotoProjectNo);

			Element latitude = document.createElement("Latitude");
			//緯度
			Element longitude = document.createElement("Longitude");
			//経度
			Element satellitecnt = document.createElement("Satellitecnt");
			//衛星数
			Element datetime = document.createElement("Datetime");
			//日時

			if(!mGpsLocations.getLocationInfo(mSekoDateTime)){
				// Appending one Text node to several elements moves it each time, so only datetime
				// keeps kara. Latitude and longitude stay as empty elements, which gives the same
				// empty output.
				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");

				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);
			} else{
				//テキストノードを追加
				Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
				Text txtLongitude = document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
				Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
				Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());

				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);
			}

			//ルート要素に子ノードを追加
			root.appendChild(machineType);
			root.appendChild(makerId);
			root.appendChild(sekoDate);
			root.appendChild(takeDate);
			root.appendChild(pileCount);
			root.appendChild(kouhou);
			root.appendChild(kouban);
			root.appendChild(dataFile);
			root.appendChild(sendStatus);
			root.appendChild(unique_id);
			root.appendChild(userid);
			root.appendChild(projectnm);
			root.appendChild(projectaddress);
			root.appendChild(projectno);
			root.appendChild(latitude);
			root.appendChild(longitude);
			root.appendChild(satellitecnt);
			root.appendChild(datetime);

			//ドキュメントにルート要素を追加
			document.appendChild(root);

			// DOM→XMLファイルへ変換・保存
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			transformer.transform(new DOMSource(document),new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}

	//エラーダイアログを表示する
	private void showErrorDialog(){

		String errMsg = "";

		// In delete mode the message depends only on the source; mode values other than 1 and 2
		// give an empty message.
		if(mDeleteMode){
			if(mConnectKbn == 1){
				errMsg = getText(R.string.message_usb_delete_error).toString();
			}
			else if(mConnectKbn == 2){
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		} else{
			// The message follows the last stage recorded. For example, an exception in the
			// resdata rewrite after a successful upload leaves UPLOAD_OK and shows
			// message_upload_ok_error. BACKUP_UPLOAD_NG shows the server text, and
			// BACKUP_UPLOAD_OK has no case, so it leaves the message empty.
			switch(mUploadStatus){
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
					errMsg = mStrMsg;
					break;
			}
		}

		MessageDialog.showAlertDialog(FileListPADDLERActivity.this, getText(R.string.common_alert_title_error), errMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Dismissing the error closes the screen without calling setResult here.
				finish();
			}
		});
	}

	/**
	 * ファイル削除
	 */
	private void deleteFileThread() {

		//処理中ダイアログを表示し、処理中の表示を行う
		mProgressDlg = ProgressDialog.show(FileListPADDLERActivity.this, "", getText(R.string.message_deleting), true, false);
		// Not cancellable; the finally block always sends DELETE_FINISH or DELETE_ERROR.
		mProgressDlg.setCancelable(false);

		// ファイル削除スレッド
		mDeleteThread = new Thread(new Runnable(){
			public void run(){

				boolean bResult = false;
				try {
					for(int i=0; i<mDispFileList.size();i++){
						ListDetailItem ldi =  mDispFileList.get(i);
						if(ldi.isChecked() == false){
						} else{
							//削除処理
							if(mConnectKbn == 1){
								if(mPickedDir != null){
									// Document mode deletes through the DocumentFile held in
									// mDocumentList at index i.
									deleteFileUsbDocument(mDocumentList.get(i));
								}
								else{
									// Legacy folder mode and Wi-Fi mode both delete one fixed file
									// name, not the row's own file.
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}
							} else if(mConnectKbn == 2){
								deleteFileFlashAir(ldi.getFlashAirFileInfo());
							}
						}
					}

					//Wi-Fiを切断し、モバイル回線の接続を最大10秒待つ
					resetDefaultNetwork();

					// As in the upload, the process binding is cleared, Wi-Fi turned off and
					// mobile data awaited for up to 10 seconds before the result is reported.
					WifiManager wifi = (WifiManager) FileListPADDLERActivity.this.getSystemService(WIFI_SERVICE);
					wifi.setWifiEnabled(false);

					ConnectivityManager connManager = (ConnectivityManager) FileListPADDLERActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
					@SuppressWarnings("deprecation")
					NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					long start = System.currentTimeMillis();
					while (mobile != null && !mobile.isConnected()) {
						mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if (end - start > 10 * 1000){
							break;
						}
					}

					// Set only after every ticked row and the network wait went through without an
					// exception.
					bResult = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					//ファイル削除の結果を通知
					if(bResult){
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					}
					else{
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		mDeleteThread.start();
	}

	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {

		// The same fixed name is deleted whatever entry is passed. A false result from
		// FlashAirUtils.deleteFile becomes an IOException, which stops the delete loop.
		String fileNm = "ba100.dat";

		//ファイルを削除する
		if(!FlashAirUtils.deleteFile("",fileNm)){
			throw new IOException();
		}
	}

	private void deleteFileUsbDocument(DocumentList dList) throws IOException {

		try {
			// Any exception is turned into an IOException without its cause.
			dList.getPaddlerFile().delete();
		} catch (Exception e) {
			throw new IOException();
		}
	}

	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {

		String fileNm = "ba100.dat";

		//ファイルを削除する
		try {
			// The path is mDirPath and the fixed name joined with no separator added. A missing
			// file is not an error, because the delete runs only when it exists.
			File delFile = new File(mDirPath + fileNm);
			if(delFile.exists()){
				FileAccess.deleteFile(delFile);
			}
		} catch (Exception e) {
			throw new IOException();
		}
	}

	public void FolderDlgDisp(){

		// API 20 and below use FolderSelectDialog, starting at the external storage root, with the
		// result in onClickFolderSelect. API 21 and later use the document tree picker, with the
		// result in onActivityResult.
		if(Build.VERSION.SDK_INT <= 20){

			if (mProgressDlg != null) {
				if (mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}
			}
			FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);
			String strPath = Environment.getExternalStorageDirectory().getPath();

			dialog.show(strPath);
		} else if(Build.VERSION.SDK_INT >= 21){
			Intent intentUsb = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb, OPEN_DOCUMENT_TREE_REQUEST);
		}
	}


	@Override
	public void onClickFolderSelect(File file) {
		// Both lists are reset first, so every exit below draws the current state and never the
		// previous folder.
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		mDispFileList = new ArrayList<ListDetailItem>();

		// A null file means the dialog was cancelled.
		if(file != null){
			// Cleared so that a folder with no matches does not leave the previous folder active
			// for download and delete.
			mDirPath = "";
			File log = new File(file.getAbsolutePath());
			if(log.exists()){
				FilenameFilter emdatFilter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return  (filename.toLowerCase(Locale.JAPANESE).startsWith("ba100") && filename.toLowerCase(Locale.JAPANESE).endsWith(".dat"));
					}
				};
				// Same ba100 and .dat filter as for the document tree, on direct children only.
				File[] emdatList = log.listFiles(emdatFilter);

				if(emdatList.length == 0){
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
					Toast.makeText(this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
					dispFileList();
				} else{
					findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(true);
					// mDirPath is set only when at least one file matched, and readDetailFileUsb
					// then chooses the legacy branch from it.
					mDirPath = file.getAbsolutePath();
					mDirFileList = new ArrayList<DocumentList>();
					for (File f : emdatList) {
						DocumentList dList = new DocumentList(f);
						mDirFileList.add(dList);
					}

					Collections.sort(mDirFileList, new FileComparator());
					readDetailFileUsb();
				}
			} else{
				findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
				Toast.makeText(this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
				dispFileList();
			}
		} else{
			findViewById(R.id.FileListPADDLERBtnDownLoad).setEnabled(false);
			findViewById(R.id.FileListPADDLERBtnSelectAll).setEnabled(false);
			findViewById(R.id.FileListPADDLERBtnReleaseAll).setEnabled(false);
			findViewById(R.id.FileListPADDLERBtnSelectDate).setEnabled(false);
			Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT).show();
			dispFileList();
		}
	}

	private void readDetailFileUsb(){

		//処理中ダイアログを表示し、処理中の表示を行う
		mProgressDlg = new ProgressDialog(this);
		// Unlike the list dialog, this Cancel keeps the default button behaviour, so the dialog
		// closes and the loop stops at its next check.
		mProgressDlg.setMessage(getText(R.string.message_downloading));							// メッセージ表示
		mProgressDlg.setCancelable(false);								// キャンセルは禁止
		mProgressDlg.setIndeterminate(true);							// 不確定モード
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}}
		);
		mProgressDlg.show();

		mCancelFlg = false;

		//スレッド処理
		if(mFlashAirFileList == null){
			// The list is added to, not replaced; callers reset it beforehand when a new source is
			// chosen.
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}

		// 詳細読み込みスレッド
		mReadDetailThread = new Thread(new Runnable(){
			public void run(){
				try{
					int i = 0;
					// The picked tree takes priority over mDirPath when both are set.
					if(mPickedDir != null){
						for(DocumentList item: mDocumentList){
							mStrMsg = getString(R.string.message_downloading);
							// Shows i+1 of the total before each file, so the third of seven files
							// shows 3/7. After a cancel, one more message is sent before the loop
							// breaks.
							mStrMsg += String.valueOf(i+1) + "/" + String.valueOf(mDocumentList.size());
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							if(!mCancelFlg){
								i++;
								// The read flag keeps an entry from being copied and parsed twice
								// when this runs again on the same list.
								if(!item.getReadKbn()){
									// The source is copied into the download folder first and
									// readFile parses that copy, not the original.
									File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + item.getPaddlerFile().getName());
									copyFile(item.getPaddlerFile().getUri(), destFile);

									FlashAirFileInfo info = new FlashAirFileInfo();
									info.setLogFile(item.getPaddlerFile());
									item.setReadKbn(true);
									mFlashAirFileList.add(readFile(info, destFile));
								}
							} else{
								break;
							}
						}
					} else if(!mDirPath.equals("")){
						for(DocumentList item: mDirFileList){
							mStrMsg = getString(R.string.message_downloading);
							mStrMsg += String.valueOf(i+1) + "/" + String.valueOf(mDirFileList.size());
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							if(!mCancelFlg){
								i++;
								if(!item.getReadKbn()){
									File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + item.getFile().getName());
									FileAccess.copyFile(item.getFile(), destFile);

									FlashAirFileInfo info = new FlashAirFileInfo();
									info.setLogFile(DocumentFile.fromFile(item.getFile()));
									item.setReadKbn(true);
									mFlashAirFileList.add(readFile(info, destFile));
								}
							} else{
								break;
							}
						}
					}
					// 日付の降順に並べ替え
					Collections.sort(mFlashAirFileList, new NameComparatorInfo());
				} catch (Exception  e){
					e.printStackTrace();
				}
				//詳細読み込み終了
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();
	}

	private FlashAirFileInfo readFile(FlashAirFileInfo info, File file){

		// strDate and strTime hold the latest values seen, and they are still used if parsing
		// stops with an exception.
		String strDate = "";
		String strTime = "";
		BufferedReader brReader = null;
		try {
			BigDecimal decDepth = new BigDecimal(0);
			BigDecimal decTotalFlow = new BigDecimal(0);
			BigDecimal decTorque = new BigDecimal(0);
			BigDecimal decRotCount = new BigDecimal(0);

			//施工日取得
			brReader = new BufferedReader(new FileReader(file));
			String line;
			while( (line = brReader.readLine()) != null ){
				// Classifies a line by its digits alone: six digits are a date, five are ignored,
				// and more than six mark a record line.
				String linenum = line.replaceAll("[^0-9]", "");
				// Six digits yymmdd become "20yy/mm/dd". Because these strings are zero-padded,
				// compareTo keeps the latest date.
				if(linenum.length() == 6){
					String year = linenum.substring(0, 2);
					String month = linenum.substring(2, 4);
					String day = linenum.substring(4, 6);
					String strTemp = "20" + year + "/" + month + "/" + day;
					if(strDate.equals("")){
						strDate = strTemp;
					} else{
						if(strDate.compareTo(strTemp) < 0){
							strDate = strTemp;
						}
					}
				} else if(linenum.length() == 5){
					String hour = linenum.substring(0, 3);
				} else if(linenum.length() > 6){
					// Record columns are 0-4 depth, 10-16 torque and 16-22 total flow, and the
					// maximum of each is kept. A record line shorter than 31 characters throws
					// here, and info then gets the date and time read so far.
					BigDecimal decTemp = new BigDecimal(line.substring(0, 4).trim());
					if(decDepth.compareTo(decTemp) == -1){
						decDepth = decTemp;
					}
					BigDecimal decTemp1 = new BigDecimal(line.substring(10, 16).trim());
					if(decTorque.compareTo(decTemp1) == -1){
						decTorque = decTemp1;
					}
					BigDecimal decTemp2 = new BigDecimal(line.substring(16, 22).trim());
					if(decTotalFlow.compareTo(decTemp2) == -1){
						decTotalFlow = decTemp2;
					}
					
					// The time sits in columns 23 to 31 as hours, minutes and seconds, maybe
					// space-padded; " 9:05:07" becomes "09:05:07". The latest time of the file is
					// kept.
					String hour = line.substring(23, 31).substring(0, 2).trim();
					if(hour.length() == 1){
						hour = "0" + hour;
					}
					String minits = line.substring(23, 31).substring(3, 5).trim();
					if(minits.length() == 1){
						minits = "0" + minits;
					}
					String seconds = line.substring(23, 31).substring(6, 8).trim();
					if(seconds.length() == 1){
						seconds = "0" + seconds;
					}
					String strTemp = hour + ":" + minits + ":" + seconds;
					if(strTime.equals("")){
						strTime = strTemp;
					} else{
						if(strTime.compareTo(strTemp) < 0){
							strTime = strTemp;
						}
					}
				}
			}
			// Date and time are joined by one space, which the date dialog splits on. A file with
			// no record line gives the date followed by a space.
			info.setDate(strDate + " " + strTime);
			info.setKouhouDisp("鋼管");
			
			brReader.close();
		} catch (Exception e){
			e.printStackTrace();
			// On a parse failure the entry keeps whatever date and time were read before it.
			info.setDate(strDate + " " + strTime);
		} finally {
			FileAccess.closeQuietly(brReader);
		}

		return info;
	}

	/**
	 * URIが指す内容をファイルにコピーする
	 * @param pUri コピー元のURI
	 * @param pFile コピー先のファイル
	 */
	private void copyFile(Uri pUri, File pFile){

		// Copies in 1024-byte blocks until read returns no more data. Any failure is wrapped in
		// RuntimeException, which the callers turn into IOException or catch as a general
		// Exception.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(pUri);
			os = new FileOutputStream(pFile);
			// Both streams are also closed in finally, so they are released when the copy fails.
			byte[] buffer = new byte[1024];
			int length = is.read(buffer);
			while (length > 0) {
				os.write(buffer, 0, length);
				length = is.read(buffer);
			}
			os.flush();
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			FileAccess.closeQuietly(os);
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * フォルダ直下の.datファイルをコピーする
	 * @param pSource コピー元のフォルダ
	 * @param pTargete コピー先のフォルダ
	 */
	private void copyDirectory(DocumentFile pSource, File pTargete) {
		// Copies only direct children ending in .dat. Errors are printed and the remaining files
		// are skipped.
		try {
			DocumentFile[] file = pSource.listFiles();
			for (int i = 0; i < file.length; i++) {
				if(file[i].isFile()){
					if(file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
						File destFile = new File(pTargete.getAbsolutePath() + File.separator + file[i].getName());
						copyFile(file[i].getUri(), destFile);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * フォルダ直下の.datファイルをコピーする
	 * @param pSource コピー元のフォルダ
	 * @param pTargete コピー先のフォルダ
	 */
	private void copyDirectory(File pSource, File pTargete) {

		// Same rule as the DocumentFile version, using FileAccess.copyFile on direct children
		// ending in .dat.
		try {
			File[] file = pSource.listFiles();
			for (int i = 0; i < file.length; i++) {
				if(file[i].isFile()){
					if(file[i].getName().toLowerCase(Locale.JAPANESE).endsWith(".dat")){
						FileAccess.copyFile(pSource.getAbsolutePath() + File.separator + file[i].getName()
								, pTargete.getAbsolutePath() + File.separator + file[i].getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dispDataRefresh() {

	}

	/*****************************************************************************************
	 * ファイルリスト表示のデータクラス
	 *****************************************************************************************/
	//ファイルリスト表示のデータクラス
	class ListDetailItem {

		/**
		 * Pairs one source entry with the tick state shown in the list, and the threads read both.
		 */
		private FlashAirFileInfo mDataFlashAirFileInfo;

		//選択データフラグ
		private boolean _isChecked = false;

		//コンストラクタ
		public ListDetailItem(FlashAirFileInfo pData) {
			mDataFlashAirFileInfo = pData;
		}

		//選択されたか？
		protected boolean isChecked() {
			return _isChecked;
		}

		//選択設定
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		protected FlashAirFileInfo getFlashAirFileInfo(){
			return mDataFlashAirFileInfo;
		}

		public String FILE_NO() {
			return mDataFlashAirFileInfo.mFileNo;
		}

		public String DATE() {
			return mDataFlashAirFileInfo.mDate;
		}

		public boolean ISDIRECTORY() {
			return mDataFlashAirFileInfo.isDirectory();
		}

		//識別用文字列を作成
		public String TAGSTRING() {
			// File number and date joined; getView stores the result as the row tag.
			return mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDate;
		}
	}


	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {

		public DialogListViewAdapter(Context pContext){

			// Backed by mDialogList, which OnBtnSelectDateClick rebuilds each time the dialog
			// opens.
			super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime, mDialogList);
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

			// Same recycling and tag scheme as ListViewAdapter, but the clicks toggle the date
			// entries in mDialogList.
			View row = pConvertView;
			if (row == null) {
				row = super.getView(pPosition, pConvertView, pParent);
			}
			DialogListDetailItem dataFlashAir = mDialogList.get(pPosition);
			String tag = dataFlashAir.TAGSTRING();

			row.setTag(tag);

			CheckedTextView ckOutput = (CheckedTextView) row.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate = (TextView) row.findViewById(R.id.DialogListDtlDateTime);
			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(pPosition);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View onClickView) {
					int position = Integer.parseInt(onClickView.getTag().toString());
					CheckedTextView chk = (CheckedTextView) onClickView;
					DialogListDetailItem ldi = (DialogListDetailItem) mDialogList.get(position);
					ldi.setChecked(!ldi.isChecked());
					chk.setChecked(ldi.isChecked());
				}
			});

			tvDate.setText(dataFlashAir.DATE());

			return row;
		}
	}

	/**
	 * Holds either a DocumentFile from the tree picker or a File from the folder dialog, with the
	 * other null. Each comparator reads only its own kind, so mixing kinds in one list makes
	 * compare throw.
	 */
	class DocumentList{
		private DocumentFile mPadFile;
		private File mFile;
		/**
		 * Set once the entry has been copied and parsed, so readDetailFileUsb skips it on a later
		 * pass.
		 */
		private boolean mReadKbn;

		public DocumentList(DocumentFile pDocumentFile){
			mPadFile = pDocumentFile;
			mFile = null;
			mReadKbn = false;
		}

		public DocumentList(File pFile){
			mPadFile = null;
			mFile = pFile;
			mReadKbn = false;
		}


		public void setEmdatFile(DocumentFile pDocumentFile){
			mPadFile = pDocumentFile;
		}

		public DocumentFile getPaddlerFile(){
			return mPadFile;
		}

		public void setFile(File pFile){
			mFile = pFile;
		}

		public File getFile(){
			return mFile;
		}

		public void setReadKbn(boolean pReadKbn){
			mReadKbn = pReadKbn;
		}
		public boolean getReadKbn(){
			return mReadKbn;
		}
	}

	/**
	 * One distinct day offered in the date dialog, with its tick state.
	 */
	class DialogListDetailItem{

		private String date;

		//選択データフラグ
		private boolean _isChecked = false;

		//コンストラクタ
		public DialogListDetailItem(String pStrDate) {
			this.date = pStrDate;
		}

		//選択されたか？
		protected boolean isChecked() {
			return _isChecked;
		}

		//選択設定
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		public String DATE() {
			return date;
		}

		//識別用文字列を作成
		public String TAGSTRING() {
			return date + "";
		}
	}

	/**
	 * Text between the first "," and the next "_", or to the end of the name when no "_" follows.
	 */
	private String sortKey(String pName){
		// Without a "," in the name, indexOf gives -1, so start is 0: "ba100_x.dat" gives the key
		// "ba100".
		int start = pName.indexOf(",") + 1;
		int end = pName.indexOf("_", start);
		return end < 0 ? pName.substring(start) : pName.substring(start, end);
	}

	class FileComparator implements Comparator<DocumentList> {
		@Override
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getFile().getName();
			String str2 = o2.getFile().getName();

			// Sort key is the text between the first "," and the next "_", in descending string
			// order, so "ba100,ABC_1.dat" sorts by "ABC". A name with no "_" after that point
			// sorts by the rest of the name.
			String date1 = sortKey(str1);
			String date2 = sortKey(str2);
			return date2.compareTo(date1);
		}
	}

	class DocumentListComparator implements Comparator<DocumentList> {
		@Override
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getPaddlerFile().getName();
			String str2 = o2.getPaddlerFile().getName();

			// Same descending key as FileComparator, read from DocumentFile names.
			String date1 = sortKey(str1);
			String date2 = sortKey(str2);
			return date2.compareTo(date1);
		}
	}

	class NameComparatorDisp implements Comparator<ListDetailItem> {
		public int compare(ListDetailItem o1, ListDetailItem o2) {
			String str1 = o1.mDataFlashAirFileInfo.mDate1;
			String str2 = o2.mDataFlashAirFileInfo.mDate1;

			return str2.compareTo(str1);
		}
	}
	class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
		public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {
			// Newest first by the "date time" string set in readFile.
			String str1 = o1.mDate;
			String str2 = o2.mDate;

			return str2.compareTo(str1);
		}
	}

	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {

		/** ネットワーク取得完了時、プロセスのデフォルトネットワークに設定する */
		@SuppressLint("NewApi") @Override
		public void onAvailable(Network network) {
			// setProcessDefaultNetwork sends all new sockets of the process over this Wi-Fi
			// network. Only when that succeeds is mFlag cleared, which releases the wait in
			// getFileList.
			super.onAvailable(network);
			boolean setNetwork;
			setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);

			if (setNetwork) {
				mFlag = false;
			}
			// After setMobileNetwork has run, any further network event also finishes the screen.
			if(mFinishFlg){
				finish();
			}
		}

		@SuppressLint("NewApi") @Override
		public void onLost(Network network) {
			super.onLost(network);
			if(mFinishFlg){
				finish();
			}
		}
	}

	@SuppressLint("NewApi") public void setMobileNetwork(){

		// Finishes first and then sets the flag. The callback stays registered until onDestroy
		// calls resetDefaultNetwork.
		finish();
		mFinishFlg = true;
	}

	@SuppressLint("NewApi") public void resetDefaultNetwork() {

		if (21 <= Build.VERSION.SDK_INT) {
			// Removing the binding lets traffic follow the system default network, which matters
			// once Wi-Fi is off and the upload needs mobile data.
			if(ConnectivityManager.getProcessDefaultNetwork() != null){
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
			
			if(mCallback != null){
				// unregisterNetworkCallback throws IllegalArgumentException for a callback that is
				// not registered, for example on a second call; that case is caught. mCallback
				// itself is kept for later registration.
				try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);
				} catch (IllegalArgumentException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * スリープ設定チェック
	 */
	private void checkSetting(){

		// Stays -1 when the setting cannot be read, which matches no case below, so no reminder is
		// shown.
		int wifiSleep = -1;
		try {
			wifiSleep = Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		//プリファレンスから起動回数を取得
		SharedPreferences vPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		int stCount =  vPreferences.getInt(PREFERENCES_KEY, 0);

		// The reminder is shown only when the counter is 0 and the policy is DEFAULT or
		// NEVER_WHILE_PLUGGED. Its third button stores START_COUNT, which delays the next
		// reminder.
		if(stCount == 0){
			switch(wifiSleep){
				case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
					MessageDialog.showConfirmAfterDialog(FileListPADDLERActivity.this, getString(R.string.message_setting_title), getString(R.string.message_setting)
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
								}
							}
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences vPreferences = FileListPADDLERActivity.this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
									// データの保存
									SharedPreferences.Editor editor = vPreferences.edit();
									editor.putInt(PREFERENCES_KEY, START_COUNT);
									editor.commit();

								}
							}
					);
					break;
				case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
					MessageDialog.showConfirmAfterDialog(FileListPADDLERActivity.this, getString(R.string.message_setting_title), getString(R.string.message_setting)
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
								}
							}
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}
							, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences vPreferences = FileListPADDLERActivity.this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
									// データの保存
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
		} else{
			// The counter goes down by one on each run while it is above 0, until the reminder is
			// due again.
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount--;
			editor.putInt(PREFERENCES_KEY, stCount);
			editor.commit();
		}
	}
}
