/*
 * Lets the user pick a source of pile log CSV files (a USB folder, through the document-tree
 * picker or a legacy folder dialog, or a wireless card reached over Wi-Fi), lists them, and
 * downloads, packages and uploads the checked ones. Worker threads do the file and network work
 * and report back only through mSuperProgressbarHandler, which dismisses mProgressDlg, shows
 * results and finishes the activity. Fields such as mStrMsg, mUploadStatus, mFlashAirFileList and
 * mDispFileList are shared between those threads and the handler. initialize_begin must run before
 * initialize_end, because it fills the connection kind and the work, download and data paths that
 * everything later builds on. A download copies each checked LOG file and its optional SAMP02
 * partner, parses them into PileData, writes pilelist.xml and resdata.xml, zips everything, then
 * sends it over the mobile network.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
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
 * Implements the folder dialog listener so that, on API 20 and below, onClickFolderSelect receives
 * the folder chosen in FolderDlgDisp.
 */
public class FileListYBMActivity extends GWebBaseActivity implements
		FolderSelectDialog.OnFolderSelectDialogListener {

	/**
	 * One progress dialog slot shared by every flow. Each flow replaces it, and most handler cases
	 * act only while it is still showing, so a dialog that is already dismissed makes those cases
	 * skip their UI work.
	 */
	private ProgressDialog mProgressDlg;
	/**
	 * Holds both the listing thread from getFileList and the download thread from
	 * downLoadFileListThread, whichever started last.
	 */
	private Thread mListGetThread;
	private Thread mReadThread;
	private Thread mwifiConnectThread;
	private Thread mReadDetailThread;
	/**
	 * mReadDetailThread is also reused for the bulk delete started from the menu; only
	 * mDeleteThread serves the per-file delete.
	 */
	private Thread mDeleteThread;

	/**
	 * Message codes posted by worker threads and switched on in mSuperProgressbarHandler; each
	 * worker ends by posting one finish or error code.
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
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 11;
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 12;

	/**
	 * Filled from intent extras in initialize_begin. The work path is concatenated directly with
	 * "DOWNLOAD/", "file/" and XML names, so it is expected to end with a separator.
	 */
	private String mPHOTOPLUS_WORK_PATH = "";
	private String mPHOTOPLUS_DATA_PATH = "";
	private String mPHOTOPLUS_WORK_FILE_PATH = "";
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";

	/**
	 * Item ids passed to pMenu.add and matched in onOptionsItemSelected; they are offset from
	 * Menu.FIRST.
	 */
	private final int MENU_BACK = Menu.FIRST + 1;
	private final int MENU_DOWNLOAD = Menu.FIRST + 2;
	private final int MENU_RELOAD = Menu.FIRST + 3;
	private final int MENU_SELECTALL = Menu.FIRST + 4;
	private final int MENU_AllRELEASEALL = Menu.FIRST + 5;
	private final int MENU_DATESELECT = Menu.FIRST + 6;
	private final int MENU_CONNECT = Menu.FIRST + 7;
	private final int MENU_DELETE = Menu.FIRST + 8;

	/**
	 * Subfolder names under the card root or the chosen USB folder; LOG holds ZL<no>.csv and
	 * SAMP02 holds the matching SA<no>.csv.
	 */
	private static final String YBM_SAMP02_DIR = "/SAMP02";
	public static final String YBM_LOG_DIR = "/LOG";
	/**
	 * Set true when a Wi-Fi NetworkCallback is registered; MyCallback.onAvailable clears it once
	 * the process is bound to Wi-Fi, and the listing thread spins on it for at most 10 seconds.
	 */
	private boolean mFlag = false;
	/**
	 * initialize_begin spins while this is true; onResume or a 3-second timeout clears it.
	 */
	private boolean mInitFlag = true;

	/**
	 * Set by the progress dialog's cancel button and polled by the listing and detail-reading
	 * loops, which stop at their next check.
	 */
	private boolean mCancelFlg = false;
	/**
	 * 1 for "USB", 2 for "FlashAir", taken from the ConnectKbn extra; any other extra leaves 0,
	 * and none of the kind-specific branches then run.
	 */
	private int mConnectKbn;
	/**
	 * Progress text written by worker threads and read by the CHANGE_MESSAGE case; on
	 * BACKUP_UPLOAD_NG it carries the server's message to showErrorDialog instead.
	 */
	private String mStrMsg = "";
	/**
	 * Absolute path of the legacy folder-dialog choice; empty means no usable folder was chosen.
	 */
	private String mDirPath = "";
	private Uri mTreeUri;
	/**
	 * Non-null only after a picked document tree had a LOG folder; download, delete and detail
	 * reading check it before mDirPath to choose document mode.
	 */
	private DocumentFile[] mPickedDir = null;
	/**
	 * LOG file names with "ZL" removed, kept in the same order as mDocumentList so an index found
	 * here pairs a SAMP02 file with its LOG entry.
	 */
	private List<String> mLOGNameList = null;
	private List<DocumentList> mDocumentList = null;
	private List<DocumentList> mDirFileList = null;
	/**
	 * Stage of the running download; showErrorDialog turns the stage reached at failure into the
	 * error text.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;
	/**
	 * Directory listing returned by FlashAirUtils.getSAMP02; an empty value stops listing, and
	 * later the string is searched for "SA<no>.csv" to decide whether a SAMP02 file exists.
	 */
	private String mStrSAMP02 = "";
	/**
	 * Set by setMobileNetwork so that MyCallback calls finish again when Wi-Fi becomes available
	 * or is lost.
	 */
	private boolean mFinishFlg = false;
	/**
	 * Timestamp taken when a download starts; every file and resdata.xml ask mGpsLocations for a
	 * fix relative to this same moment.
	 */
	private long mSekoDateTime;
	private String mPhoto_unique_id;
	private String mPhoto_userid;
	private String mPHOTO_PROJECTNO = "";
	private String mPHOTO_PROJECTNM = "";
	private String mPHOTO_PROJECTADDRESS = "";
	/**
	 * Single NetworkCallback instance reused across registrations; resetDefaultNetwork unregisters
	 * it before each new registration.
	 */
	private MyCallback mCallback;
	private InternetAccess mInternetAccess = null;
	private DataSystem mDataSystem = null;
	/**
	 * Chooses between the delete path and the download path in the download button and in
	 * showErrorDialog; initialize_begin resets it to false.
	 */
	private boolean mDeleteMode = false;
	/**
	 * Number of checked rows counted by downLoadFile, used as the total in the "cnt of total"
	 * progress text.
	 */
	private int mSelectCnt = 0;

	/**
	 * Request code for ACTION_OPEN_DOCUMENT_TREE; the result is handled in onActivityResult.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
	/**
	 * Number of later launches that skip the Wi-Fi sleep prompt after the user suppresses it.
	 * Storing 10 gives stored values 10 down to 1 on the next ten launches, each decremented; the
	 * launch after that reads 0 and prompts again.
	 */
	public static final int START_COUNT = 10;
	private static final String PREFERENCES_NAME = "showDialog";
	private static final String PREFERENCES_KEY = "startCount";
	private static final String DRADELOR_HOMEPAGE = "http://www.maker.example/";
	/**
	 * Request code for WifiSelectActivity, whose return is handled in onActivityResult.
	 */
	private static final int REQUEST_ID_WIFICONNECT = 20;

	/**
	 * Rows shown in the ListView, rebuilt by dispFileList. Adapter getView and the button handlers
	 * read this field directly, so it should be the same list handed to the adapter; dispFileList
	 * sets both together.
	 */
	private List<ListDetailItem> mDispFileList;
	/**
	 * Distinct dates offered by the date-selection dialog; rebuilt each time that dialog opens.
	 */
	private List<DialogListDetailItem> mDialogList;
	/**
	 * Parsed file entries before filtering; null means the wireless listing failed, and
	 * dispFileList then shows an empty list.
	 */
	private List<FlashAirFileInfo> mFlashAirFileList;
	private ListView mListView;
	/**
	 * One PileData per downloaded file, filled by the download thread and read by both XML
	 * writers.
	 */
	private List<PileData> mPileDataList;

	/**
	 * Keeps the screen on until onDestroy clears the flag, removes a leftover work folder, and
	 * shows a non-cancelable reading dialog that initialize_end or onActivityResult dismisses
	 * later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list_ybm);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ワークフォルダがあれば削除
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			// フォルダごと削除
			FileAccess.deleteFile(file);
		}

		// プログレスバーの表示
		mProgressDlg = ProgressDialog.show(
				FileListYBMActivity.this, "", getText(R.string.message_reading),
				true, false);
		mProgressDlg.setCancelable(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mInitFlag = false;
	}

	// 破棄された時
	@Override
	protected void onDestroy() {
		// デフォルトネットワークに戻す
		resetDefaultNetwork();

		// Teardown mirrors onCreate: the process network binding and callback are released first,
		// then the screen flag and the work folder.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ワークフォルダがあれば削除
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			// フォルダごと削除
			FileAccess.deleteFile(file);
		}

		// An upload creates mInternetAccess with its own work folder; that folder is removed here
		// when it is set and non-empty.
		if (mInternetAccess != null
				&& mInternetAccess.getWorkFolder() != null
				&& !mInternetAccess.getWorkFolder().equals("")) {
			FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
			mInternetAccess = null;
		}
		super.onDestroy();
	}

	/**
	 * onActivityResultメソッドをオーバーライド
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		// Handles both the Wi-Fi selection screen and the document-tree picker.
		super.onActivityResult(requestCode, resultCode, resultData);

		// プログレスバーが表示されていた場合は閉じる
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			// The waiting dialog is closed before either branch, because each branch either shows
			// its own dialog or renders the list.
			mProgressDlg.dismiss();
		}

		// resultCode is not consulted for Wi-Fi selection; the connection state is checked
		// directly instead.
		if (requestCode == REQUEST_ID_WIFICONNECT) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(
					CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// ネットワークコールバックの登録（「ネットワーク要求」を作成）
			if (21 <= android.os.Build.VERSION.SDK_INT) {
				// From API 21 the list is fetched only after MyCallback binds the process to
				// Wi-Fi; setting mFlag makes the listing thread wait up to 10 seconds for that.
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}
				// ネットワーク再設定
				resetDefaultNetwork();
				// resetDefaultNetwork above unbinds the process and unregisters the previous
				// registration of this callback before it is registered again with a Wi-Fi-only
				// request.
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);

				// mCallback was just ensured non-null, so on API 21 and later the buttons are
				// enabled and getFileList(1) runs; kind 1 turns a failed listing into an empty
				// list.
				if (mCallback != null) {
					findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListYBMBtnReLoad).setEnabled(true);
					findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(true);
					getFileList(1);
				} else {
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

					MessageDialog.showAlertDialog(FileListYBMActivity.this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							});

					findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListYBMBtnReleaseAll)
							.setEnabled(false);
					findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
					findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(
							false);

					dispFileList();
				}
			} else {
				// Below API 21 the legacy NetworkInfo connection state decides between fetching
				// the list and showing the connection error.
				if (mWifi.isConnected()) {
					findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(true);
					findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(true);
					findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(true);
					findViewById(R.id.FileListYBMBtnReLoad).setEnabled(true);
					findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(true);
					getFileList(1);
				} else {
					// Fresh empty lists make dispFileList render an empty view behind the error
					// dialog.
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

					MessageDialog.showAlertDialog(FileListYBMActivity.this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(RESULT_CANCELED);
									dialog.dismiss();
								}
							});

					findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
					findViewById(R.id.FileListYBMBtnReleaseAll)
							.setEnabled(false);
					findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
					findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
					findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(
							false);

					dispFileList();
				}
			}
		} else if (requestCode == OPEN_DOCUMENT_TREE_REQUEST) {
			// 一応初期化
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			// Both lists are reset before either outcome, so neither a cancel nor a new folder
			// shows rows from a previous source.
			mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

			// Picker canceled: all list buttons are disabled and an empty list is shown.
			if (resultCode != RESULT_OK) {
				findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReleaseAll)
						.setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(false);

				Toast.makeText(this,
						getString(R.string.filelist_message_cancel),
						Toast.LENGTH_SHORT).show();

				dispFileList();
			} else {
				// プログレスバーの表示
				mProgressDlg = ProgressDialog.show(FileListYBMActivity.this,
						"", getText(R.string.message_reading), true, false);
				mProgressDlg.setCancelable(false);

				// The tree is scanned off the UI thread; the outcome is posted as READ_FINISH or
				// READ_FILE_NOTFOUND.
				mTreeUri = resultData.getData();
				mReadThread = new Thread(new Runnable() {
					@Override
					public void run() {

						// ピックしたフォルダ構成取得
						mPickedDir = null;
						boolean logFlg = false;
						boolean sampFlg = false;

						DocumentFile logDir = null;
						DocumentFile samp02Dir = null;
						// Only direct children of the picked tree named exactly "LOG" and "SAMP02"
						// are considered; the scan stops once both are found.
						DocumentFile[] dir = DocumentFile.fromTreeUri(
								FileListYBMActivity.this, mTreeUri)
								.listFiles();

						// LOGとSAMP02を調査
						for (final DocumentFile documentFile : dir) {
							if (documentFile.isDirectory()) {
								if (documentFile.getName().equals("LOG")) {
									logFlg = true;
									logDir = documentFile;
								} else if (documentFile.getName().equals(
										"SAMP02")) {
									sampFlg = true;
									samp02Dir = documentFile;
								}
							}
							if (sampFlg && logFlg) {
								break;
							}
						}

						// LOGとSAMP02のファイルリストを作成
						if (logFlg) {
							// mPickedDir is set only when LOG exists, which switches later
							// download, delete and detail reading into document mode.
							mPickedDir = dir;
							mLOGNameList = new ArrayList<String>();
							mDocumentList = new ArrayList<DocumentList>();
							for (final DocumentFile file : logDir.listFiles()) {
								// Any name containing ".csv", case-insensitively, counts as a log
								// file.
								if (file.getName().toLowerCase(Locale.JAPANESE)
										.contains(".csv")) {

									// Stripping "ZL" builds the key that matches a SAMP02 name
									// with "SA" stripped: ZL0012.csv and SA0012.csv both become
									// "0012.csv".
									mLOGNameList.add(file.getName().replace(
											"ZL", ""));

									DocumentList dList = new DocumentList(file);
									mDocumentList.add(dList);
								}
							}
							// Without a SAMP02 folder every DocumentList keeps a null SAMP02 file.
							if (samp02Dir != null) {
								for (final DocumentFile file : samp02Dir
										.listFiles()) {
									// A SAMP02 file whose key is not in the LOG list is ignored.
									// Pairing runs before the sort below, while both lists are
									// still in the same order.
									int i = mLOGNameList.indexOf(file.getName()
											.replace("SA", ""));
									if (i != -1) {
										mDocumentList.get(i).setSAMP02list(file);
									}
								}
							}
							// ソート
							Collections.sort(mDocumentList,
									new DocumentListComparator());

							// プログレスバーを閉じる
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
						} else {
							// Without a LOG folder the handler disables the buttons and reports
							// that no data was found.
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}
					}
				});
				mReadThread.start();
			}
		}
	}

	/**
	 * Reads the caller's extras and derives the paths, then waits for onResume.
	 */
	@Override
	protected void initialize_begin() {
		mDataSystem = getDataSystem();

		// 接続区分を取得
		String strConKbn = getIntent().getStringExtra("ConnectKbn");
		// Only "USB" and "FlashAir" are recognized; the extra is expected to be present.
		if (strConKbn.equals("USB")) {
			this.mConnectKbn = 1;
		} else if (strConKbn.equals("FlashAir")) {
			this.mConnectKbn = 2;
		}
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		mPHOTO_PROJECTNO = getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM = getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS = getIntent().getStringExtra("projectaddress");

		// Example: work_path "/w/" gives a download path of "/w/DOWNLOAD/" and a file path of
		// "/w/file/".
		mPHOTOPLUS_DOWNLOAD_PATH = mPHOTOPLUS_WORK_PATH + "DOWNLOAD" + "/";

		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

		mFinishFlg = false;
		mDeleteMode = false;

		// GPS設定
		mBeginLocating = true;
		// Turns on GPS gathering; the downloaders later ask mGpsLocations for a fix at
		// mSekoDateTime.
		mGpsLocations = new GpsLocations(); // GPS情報取得
		mToUseGpsLocating = true;

		// Busy loop with no sleep; it ends when onResume clears mInitFlag or after 3000 ms.
		long start = System.currentTimeMillis();
		while (mInitFlag) {
			long end = System.currentTimeMillis();
			if (((end - start) > 3000)) {
				// タイムアウトになった場合、初期化中フラグを折る
				mInitFlag = false;
			}
		}
	}

	// スレッドからの処理結果を受け取るハンドラ
	protected Handler mSuperProgressbarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler is created with the activity on the main thread, so these cases run on
			// the UI thread; worker threads reach views only by posting these codes.
			switch (msg.what) {

			// The list is rendered only if the dialog is still showing; if it was dismissed
			// elsewhere first, the finished list is not shown here.
			case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
						dispFileList();
					}
				}
				break;
			// A download thread that reached its end without an exception posts this code even
			// when the plain upload returned UPLOAD_NG; that case shows the upload error text but
			// sets no result.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						String dialogMsg = "";
						if (mUploadStatus == FlashAirUtils.UploadStatus.UPLOAD_OK
								|| mUploadStatus == FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK) {

							dialogMsg = getText(
									R.string.message_upload_finish)
									.toString();

							// 成功時に、戻り値を渡す
							Intent intent = new Intent();
							// DELETE_MODE false tells the caller that files were sent rather than
							// deleted; RESULT_OK is set only on UPLOAD_OK or BACKUP_UPLOAD_OK.
							intent.putExtra("DELETE_MODE", false);
							setResult(RESULT_OK, intent);

						} else {
							dialogMsg =
									getText(R.string.message_upload_finish_error)
											.toString();
						}

						MessageDialog.showInformationDialog(
								FileListYBMActivity.this,
								getText(R.string.common_alert_title_information),
								dialogMsg,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										finish();
									}
								});
					}
				}
				break;
			// Failure of download or upload; showErrorDialog picks the text from the stage and
			// finishes the activity when confirmed.
			case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
						showErrorDialog();
					}
				}
				break;
			// Opens Wi-Fi selection in mode 1 while the dialog stays up; onActivityResult
			// dismisses it on return.
			case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						wifiConnectDisp(1);
					}
				}
				break;

			// Unlike LISTGET_FINISH, the list is redrawn even when the dialog was already
			// dismissed, for example by its own cancel button.
			case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				dispFileList();
				break;

			// mStrMsg is read when the message is handled, so several quick updates can collapse
			// into the latest text.
			case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.setMessage(mStrMsg);
					}
				}

				break;

			// The tree scan succeeded: buttons are enabled and the LOG files are parsed by
			// readDetailFileUsb.
			case HANDLER_MESSAGE_TYPE_READ_FINISH:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(true);
				findViewById(R.id.FileListYBMBtnReLoad).setEnabled(true);
				findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(true);
				findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(true);
				findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(true);

				readDetailFileUsb();
				break;
			// No LOG folder in the picked tree: everything is disabled and an empty list is shown.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();
					}
				}
				findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReleaseAll)
						.setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(
						false);

				Toast.makeText(FileListYBMActivity.this,
						getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT).show();

				dispFileList();
				break;
			// The text depends on the connection kind; with kind 0 the dialog shows an empty
			// message.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						String errMsg = "";
						if (mConnectKbn == 1) {
							errMsg = getText(
									R.string.message_delete_finish_usb)
									.toString();
						} else if (mConnectKbn == 2) {
							errMsg = getText(
									R.string.message_delete_finish_flashair)
									.toString();
						}

						MessageDialog.showInformationDialog(
								FileListYBMActivity.this,
								getText(R.string.common_alert_title_information),
								errMsg,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// 成功時に、戻り値を渡す
										Intent intent = new Intent();
										intent.putExtra("DELETE_MODE", true);
										setResult(RESULT_OK,
												intent);
										finish();
									}
								});
					}
				}

				break;
			// Even a failed delete returns RESULT_OK with DELETE_MODE true, the same result a
			// successful delete returns.
			case HANDLER_MESSAGE_TYPE_DELETE_ERROR:
				if (mProgressDlg != null) {
					if (mProgressDlg.isShowing()) {
						mProgressDlg.dismiss();

						String errMsg =
								getText(
										R.string.message_flashair_delete_error)
										.toString();

						MessageDialog.showInformationDialog(
								FileListYBMActivity.this,
								getText(R.string.common_alert_title_information),
								errMsg,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// 戻り値を渡す
										Intent intent = new Intent();
										intent.putExtra("DELETE_MODE", true);
										setResult(RESULT_OK,
												intent);
										finish();
									}
								});
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs after initialize_begin has set mConnectKbn and the paths. It sets the title, wires the
	 * buttons and checks the Wi-Fi sleep setting, then starts either the folder choice or the
	 * wireless listing.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initialize_end() {

		// バージョンを表示
		String packegeName = this.getPackageName();
		PackageInfo packageInfo;
		try {
			// The version name from package metadata is appended to the title; if the package
			// cannot be found the default title stays.
			packageInfo = this.getPackageManager().getPackageInfo(packegeName,
					PackageManager.GET_META_DATA);
			this.setTitle(this.getString(R.string.app_name) + "[Ver."
					+ packageInfo.versionName + "]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((Button) findViewById(R.id.FileListYBMBtnBack)).setOnClickListener(OnBtnBackClick);

		((Button) findViewById(R.id.FileListYBMBtnDownLoad))
				.setOnClickListener(OnBtnDownLoadClick);

		((Button) findViewById(R.id.FileListYBMBtnReLoad))
				.setOnClickListener(OnBtnDetailLoadClick);

		((Button) findViewById(R.id.FileListYBMBtnConnect))
				.setOnClickListener(OnBtnConnectClick);

		((Button) findViewById(R.id.FileListYBMBtnSelectAll))
				.setOnClickListener(OnBtnSelectAllClick);

		((Button) findViewById(R.id.FileListYBMBtnSelectDate))
				.setOnClickListener(OnBtnSelectDateClick);

		((Button) findViewById(R.id.FileListYBMBtnReleaseAll))
				.setOnClickListener(OnBtnReleaseAllClick);

		((ImageView) findViewById(R.id.FileListYBMImageFooterLogo))
				.setOnClickListener(OnImgFooterLogoClick);

		// mGpsIndicator is not declared in this class; the view is handed over here for GPS status
		// display.
		mGpsIndicator = ((TextView) findViewById(R.id.PictureTextViewGpsIndicator));

		// May show the Wi-Fi sleep prompt before any list appears.
		checkSetting();

		// USBの場合はそのままフォルダ選択フローへ
		if (this.mConnectKbn == 1) {

			((Button) findViewById(R.id.FileListYBMBtnConnect))
					.setText(R.string.filelist_btn_usb);
			// mkdir creates only the last path level, so the work path's parent has to exist
			// already; the download folder goes inside it.
			File filepath = new File(mPHOTOPLUS_WORK_PATH);
			if (!filepath.exists()) {
				filepath.mkdir();
			}

			File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if (!filepath2.exists()) {
				filepath2.mkdir();
			}

			// For USB, the reading dialog stays until FolderDlgDisp closes it (API 20 and below)
			// or onActivityResult does.
			FolderDlgDisp();

		} else {

			// For the wireless card, registering the Wi-Fi callback binds the process to Wi-Fi so
			// the card requests do not go out over mobile data.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(
					CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// ネットワークコールバックの登録（「ネットワーク要求」を作成）
			if (21 <= android.os.Build.VERSION.SDK_INT) {
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}
				// ネットワーク再設定
				resetDefaultNetwork();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
			}

			// The condition below passes whenever Wi-Fi is enabled and either it is connected or,
			// from API 21, mCallback has been set, which the block above always does.
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);

			// wifiが有効で接続済みの場合
			if ((wifi.isWifiEnabled()) && (mWifi.isConnected() || mCallback != null)) {

				// プログレスバーが表示されていた場合は閉じる
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					mProgressDlg.dismiss();
				}

				// Kind 0 means a failed listing switches Wi-Fi on and opens the selection screen.
				getFileList(0);
			} else {

				// Wi-Fi is enabled off the UI thread with a 3-second settle time; the finally
				// guarantees that CONNECT_WIFI is posted even if enabling throws.
				mwifiConnectThread = new Thread(new Runnable() {
					public void run() {
						try {
							WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
							if (wifi.isWifiEnabled()) {
								// 何もしない
							} else {
								wifi.setWifiEnabled(true);
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e1) {
								}
							}
						} finally {
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CONNECT_WIFI);
						}
					}
				});
				mwifiConnectThread.start();

			}

		}
	}

	// ListViewで使うデータのもと
	class ListDetailItem {

		// チェックボックスのOn/Off
		private boolean _isChecked = false;
		/**
		 * Keeps the checked state beside the FlashAirFileInfo so it survives row recycling in
		 * ListViewAdapter; getView copies it into the CheckedTextView.
		 */
		private FlashAirFileInfo mDataFlashAirFileInfo;

		// コンストラクタ
		public ListDetailItem(FlashAirFileInfo pData) {
			mDataFlashAirFileInfo = pData;
		}

		// アクセッサ
		protected boolean isChecked() {
			return _isChecked;
		}

		// アクセッサ
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		protected FlashAirFileInfo getFlashAirFileInfo() {
			return this.mDataFlashAirFileInfo;
		}

		/**
		 * These return the info fields as they stand; PILE_NO and DATE stay null until readFile or
		 * getDetailFileYBM fill them, which is why dispFileList drops such rows.
		 */
		public String FILE_NO() {
			return this.mDataFlashAirFileInfo.mFileNo;
		}

		public String PILE_NO() {
			return this.mDataFlashAirFileInfo.mPileNo;
		}

		public String DATE() {
			return this.mDataFlashAirFileInfo.mDate;
		}

		public String KOUHOU() {
			return this.mDataFlashAirFileInfo.mKouhouDisp;
		}

		public String DEPTH() {
			return this.mDataFlashAirFileInfo.mDepth;
		}

		public boolean ISDIRECTORY() {
			return this.mDataFlashAirFileInfo.isDirectory();
		}

		// タグとして埋め込む文字列
		public String TAGSTRING() {
			// Concatenates pile number, file number, depth and date; a null field appears as the
			// text "null".
			return mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo
					+ mDataFlashAirFileInfo.mDepth + mDataFlashAirFileInfo.mDate;
		}
	}

	// CustomAdapterクラス
	// AdapterはViewとデータ(ここではListDetailItem)を橋渡しするもの
	// 今回は，カスタムしたListをAdapterに仕込んで，ListViewに渡す
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {

		/**
		 * The list handed to ArrayAdapter is whatever mDispFileList holds at construction;
		 * dispFileList creates a new adapter after each rebuild.
		 */
		public ListViewAdapter(Context pContext) {
			super(pContext, R.layout.file_list_ybm_dtl,
					R.id.FileListYBMDtlFileNo, mDispFileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// 高速化のため，convertViewは使いまわされている可能性があるの
			// で，null のときだけ新しく作る．
			if (null == convertView) {
				// With a null convertView, ArrayAdapter inflates file_list_ybm_dtl and puts the
				// item's toString into the FileNo view; that text is overwritten below, and reused
				// views skip this call.
				convertView = super.getView(position, convertView, parent);
			}

			ListDetailItem dataFlashAir = mDispFileList.get(position);

			String tag = dataFlashAir.TAGSTRING();

			// The row tag is TAGSTRING; the checkbox tag below is the position.
			convertView.setTag(tag);
			CheckedTextView ckOutput = (CheckedTextView) convertView
					.findViewById(R.id.FileListYBMDtlCheck);
			TextView tvFileNo = (TextView) convertView
					.findViewById(R.id.FileListYBMDtlFileNo);
			TextView tvPointNo = (TextView) convertView
					.findViewById(R.id.FileListYBMDtlPointNo);
			TextView tvKouhou = (TextView) convertView
					.findViewById(R.id.FileListYBMDtlKouhou);
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.FileListYBMDtlUpdateDate);
			TextView tvDepth = (TextView) convertView
					.findViewById(R.id.FileListYBMDtlDepth);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The listener reads the position from the tag at click time, so a recycled view
			// toggles the item it currently shows.
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 渡されたviewの位置を取り出す
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					// 見えていたものの位置から，対応するListルートデータがわかる
					ListDetailItem ldi = mDispFileList.get(position);
					// チェックボックスのOn/Offを切り替える
					ldi.setChecked(!ldi.isChecked());
					// チェックボックスに反映
					chk.setChecked(ldi.isChecked());

				}
			});

			tvFileNo.setText(dataFlashAir.FILE_NO());
			tvPointNo.setText(dataFlashAir.PILE_NO());
			tvKouhou.setText(dataFlashAir.KOUHOU());
			tvDate.setText(dataFlashAir.DATE());
			tvDepth.setText(dataFlashAir.DEPTH());

			return convertView;
		}
	}

	// 戻るクリックイベント
	private Button.OnClickListener OnBtnBackClick = new Button.OnClickListener() {
		// Switches Wi-Fi off and ends. From API 21 this goes through setMobileNetwork, which also
		// arms MyCallback to call finish on the next network change.
		public void onClick(View v) {

			// WiFiをOFFにする
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);

			if (21 <= android.os.Build.VERSION.SDK_INT) {
				// 終了
				setMobileNetwork();
			} else {
				finish();
			}
		}
	};


	// ダウンロード・削除ボタンクリックイベント
	private Button.OnClickListener OnBtnDownLoadClick = new Button.OnClickListener() {
		// The same button starts a delete or a download depending on mDeleteMode; exceptions are
		// swallowed.
		public void onClick(View v) {

			// 削除モードの場合
			if (mDeleteMode) {
				try {
					// ファイル削除処理
					deleteFile();

				} catch (Exception e) {

				}
			} else {
				try {
					// ダウンロード処理
					downLoadFile();

				} catch (Exception e) {

				}
			}
		}
	};

	// 接続クリックイベント
	private Button.OnClickListener OnBtnConnectClick = new Button.OnClickListener() {
		// Reconnects: kind 1 reopens the folder choice, kind 2 opens Wi-Fi selection in mode 0.
		@SuppressLint("NewApi")
		public void onClick(View v) {
			try {
				// USBの場合
				if (mConnectKbn == 1) {
					FolderDlgDisp();
				} else if (mConnectKbn == 2) {
					wifiConnectDisp(0);
				}
			} catch (Exception e) {

			}
		}
	};

	// 再読込クリックイベント
	private Button.OnClickListener OnBtnDetailLoadClick = new Button.OnClickListener() {
		// Reloads details: USB re-reads only entries not yet parsed, wireless fetches details only
		// for entries whose pile number is still null.
		@SuppressLint("NewApi")
		public void onClick(View v) {
			try {
				// USBの場合
				if (mConnectKbn == 1) {

					readDetailFileUsb();

				} else if (mConnectKbn == 2) {
					readDetailFile();
				}
			} catch (Exception e) {

			}
		}
	};

	// 全選択クリックイベント
	private Button.OnClickListener OnBtnSelectAllClick = new Button.OnClickListener() {
		// Checks every row and forces a rebind so the CheckedTextViews reflect the new state.
		public void onClick(View v) {
			try {
				for (int i = 0; i < mDispFileList.size(); i++) {
					ListDetailItem ldi = mDispFileList.get(i);
					ldi.setChecked(true);
				}
				((ListViewAdapter) mListView.getAdapter())
						.notifyDataSetInvalidated();
			} catch (Exception e) {
			}
		}
	};

	// 日付選択クリックイベント
	private Button.OnClickListener OnBtnSelectDateClick = new Button.OnClickListener() {
		// Opens a dialog listing each distinct date and checks every row whose date is selected.
		public void onClick(View v) {
			try {
				// レイアウトのViewを取得
				LayoutInflater inflater = getLayoutInflater();
				// Inflated with a parent for layout parameters but not attached, because setView
				// on the builder attaches it.
				View dialogLayout = inflater.inflate(
						R.layout.dialog_list_dialog,
						(ViewGroup) findViewById(R.id.dialog_layout));

				// アラートダイアログのビルダーを生成
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FileListYBMActivity.this);
				builder.setCancelable(false).setTitle(R.string.dialog_title)
						.setView(dialogLayout);

				// アラートダイアログ表示
				final AlertDialog dialog = builder.show();

				// A row's date is the part of DATE before the first space, so "Y/M/D h:m" yields
				// "Y/M/D". A DATE without a space makes substring(0, -1) throw; the catch below
				// swallows it after the dialog is already shown.
				mDialogList = new ArrayList<FileListYBMActivity.DialogListDetailItem>();
				for (ListDetailItem item : mDispFileList) {
					// Linear duplicate check: each distinct date is added once, in the order it is
					// first met in mDispFileList.
					boolean addFlg = true;
					int index = item.DATE().indexOf(" ");
					String itemDate = item.DATE().substring(0, index);

					for (DialogListDetailItem dialogItem : mDialogList) {
						if (itemDate.equals(dialogItem.DATE())) {
							addFlg = false;
						}
					}
					if (addFlg) {
						DialogListDetailItem dialogListDetailItem = new DialogListDetailItem(
								itemDate);
						dialogListDetailItem.setChecked(false);
						mDialogList.add(dialogListDetailItem);
					}
				}

				ListView dialogListView = (ListView) dialogLayout
						.findViewById(R.id.DialogListViewMain);
				dialogListView.setAdapter(new DialogListViewAdapter(
						FileListYBMActivity.this));

				((DialogListViewAdapter) dialogListView.getAdapter())
						.notifyDataSetInvalidated();

				// 選択ボタンを押下
				Button selectBtn = (Button) dialogLayout
						.findViewById(R.id.dialog_btn_select);
				// For each checked date, rows with that date are checked and rows with other dates
				// are cleared, unless those dates were already handled. With A and B checked, the
				// pass for A clears B's rows and the pass for B leaves A's rows checked, so the
				// result is A plus B. If no date is checked nothing changes.
				selectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<String> chkDateList = new ArrayList<String>();
						// 日付一覧取得
						for (DialogListDetailItem dialogItem : mDialogList) {
							// チェックされている日付のファイルを全て選択
							if (dialogItem.isChecked()) {
								for (ListDetailItem item : mDispFileList) {
									// データの日付取得
									int index = item.DATE().indexOf(" ");
									String itemDate = item.DATE().substring(0,
											index);
									if (dialogItem.DATE().equals(itemDate)) {
										item.setChecked(true);
									} else {
										if (!chkDateList.contains(itemDate)) {
											item.setChecked(false);
										}
									}
								}
								chkDateList.add(dialogItem.DATE());
							}
						}

						((ListViewAdapter) mListView.getAdapter())
								.notifyDataSetInvalidated();
						dialog.dismiss();
					}
				});

				// キャンセルボタンを押下
				Button cancelBtn = (Button) dialogLayout
						.findViewById(R.id.dialog_btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// アラートダイアログを閉じる
						dialog.dismiss();
					}
				});

			} catch (Exception e) {
			}
		}
	};

	// 全解除クリックイベント
	private Button.OnClickListener OnBtnReleaseAllClick = new Button.OnClickListener() {
		// Unchecks every row and forces a rebind.
		public void onClick(View v) {
			try {
				for (int i = 0; i < mDispFileList.size(); i++) {
					ListDetailItem ldi = mDispFileList.get(i);
					ldi.setChecked(false);
				}
				((ListViewAdapter) mListView.getAdapter())
						.notifyDataSetInvalidated();
			} catch (Exception e) {

			}
		}
	};

	// ロゴクリックイベント
	private ImageView.OnClickListener OnImgFooterLogoClick = new ImageView.OnClickListener() {
		// Opens the fixed home page in a viewer; a missing handler is swallowed.
		public void onClick(View v) {

			try {
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
			}

		}
	};

	// 戻るクリック
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back behaves like the back button: it dismisses a running dialog, turns Wi-Fi off and
		// ends. Other keys return false without calling super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			// WiFiをOFFにする
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			wifi.setWifiEnabled(false);

			if (21 <= android.os.Build.VERSION.SDK_INT) {
				// 終了
				setMobileNetwork();
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	/**
	 * メニューを作成する. {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		// The group and order values rise with each add, so menu positions are back, download,
		// reload, select all, release all, date, connect, and then delete for kind 2 only.
		super.onCreateOptionsMenu(pMenu);

		pMenu.add(Menu.NONE, MENU_BACK, Menu.NONE, getString(R.string.common_btn_exit))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		pMenu.add(Menu.FIRST, MENU_DOWNLOAD, Menu.FIRST,
				getString(R.string.filelist_btn_download)).setIcon(
				android.R.drawable.ic_menu_set_as);

		pMenu.add(Menu.FIRST + 1, MENU_RELOAD, Menu.FIRST + 1,
				getString(R.string.filelist_btn_reload)).setIcon(
				android.R.drawable.ic_menu_upload);

		pMenu.add(Menu.FIRST + 2, MENU_SELECTALL, Menu.FIRST + 2,
				getString(R.string.filelist_btn_select_all)).setIcon(
				android.R.drawable.ic_menu_agenda);

		pMenu.add(Menu.FIRST + 3, MENU_AllRELEASEALL, Menu.FIRST + 3,
				getString(R.string.filelist_btn_release_all)).setIcon(
				android.R.drawable.ic_menu_agenda);

		pMenu.add(Menu.FIRST + 4, MENU_DATESELECT, Menu.FIRST + 4,
				getString(R.string.filelist_btn_select_date)).setIcon(
				android.R.drawable.ic_menu_agenda);

		// USBか無線かで表記を変える
		if (this.mConnectKbn == 1) {
			// USBの場合
			pMenu.add(Menu.FIRST + 5, MENU_CONNECT, Menu.FIRST + 5,
					getString(R.string.filelist_btn_usb)).setIcon(
					android.R.drawable.ic_menu_add);

		} else if (this.mConnectKbn == 2) {
			// 無線の場合
			pMenu.add(Menu.FIRST + 5, MENU_CONNECT, Menu.FIRST + 5,
					getString(R.string.filelist_btn_wifi)).setIcon(
					android.R.drawable.ic_menu_add);

			// Bulk delete is offered only for the wireless card.
			pMenu.add(Menu.FIRST + 6, MENU_DELETE, Menu.FIRST + 6,
					getString(R.string.filelist_btn_file_delete)).setIcon(
					android.R.drawable.ic_menu_agenda);

		}

		return true;
	}

	/**
	 * メニュー表示前に呼び出されるコールバックメソッド. {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		// Mirrors each button's enabled state onto the menu item at the same position. Position 7,
		// delete, has no case and is never disabled here.
		for (int i = 0; i < pMenu.size(); i++) {
			switch (i) {
			case 0:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnBack).isEnabled());
				break;
			case 1:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnDownLoad).isEnabled());
				break;
			case 2:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnReLoad).isEnabled());
				break;
			case 3:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnSelectAll).isEnabled());
				break;
			case 4:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnReleaseAll).isEnabled());
				break;
			case 5:
				pMenu.getItem(i)
						.setEnabled(
								findViewById(R.id.FileListYBMBtnSelectDate)
										.isEnabled());
				break;
			case 6:
				pMenu.getItem(i).setEnabled(
						findViewById(R.id.FileListYBMBtnConnect).isEnabled());
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * 各メニューが選択された時に呼び出されるコールバックメソッド. {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {

		// Menu items reuse the button logic through performClick; only delete has its own code.
		switch (pItem.getItemId()) {
		case MENU_BACK:
			((Button) findViewById(R.id.FileListYBMBtnBack)).performClick();
			return true;
		case MENU_DOWNLOAD:
			((Button) findViewById(R.id.FileListYBMBtnDownLoad)).performClick();
			return true;
		case MENU_RELOAD:
			((Button) findViewById(R.id.FileListYBMBtnReLoad)).performClick();
			return true;
		case MENU_SELECTALL:
			((Button) findViewById(R.id.FileListYBMBtnSelectAll))
					.performClick();
			return true;
		case MENU_AllRELEASEALL:
			((Button) findViewById(R.id.FileListYBMBtnReleaseAll))
					.performClick();
			return true;
		case MENU_DATESELECT:
			((Button) findViewById(R.id.FileListYBMBtnSelectDate))
					.performClick();
			return true;
		case MENU_CONNECT:
			((Button) findViewById(R.id.FileListYBMBtnConnect)).performClick();
			return true;
		case MENU_DELETE:

			// After confirmation, FlashAirUtils.deleteAllFiles is called on "/" in a background
			// thread, and its boolean result chooses DELETE_FINISH or DELETE_ERROR.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(R.string.filelist_message_confirm_delete_flashair)
					.setNegativeButton("いいえ",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Toast toast = Toast
											.makeText(
													FileListYBMActivity.this,
													R.string.filelist_message_cancel,
													Toast.LENGTH_SHORT);
									toast.show();
								}
							})
					.setPositiveButton("はい",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// プログレスバーの表示
									mProgressDlg = ProgressDialog
											.show(FileListYBMActivity.this, "",
													getText(R.string.message_deleting),
													true, false);
									mProgressDlg.setCancelable(false);

									// 一括削除
									mReadDetailThread = new Thread(
											new Runnable() {
												@Override
												public void run() {
													Boolean result =
															FlashAirUtils
																	.deleteAllFiles("/");
													if (result) {
														mSuperProgressbarHandler
																.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
													} else {
														mSuperProgressbarHandler
																.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
													}
												}
											});
									mReadDetailThread.start();
								}
							});

			builder.show();

			return true;
		default:
			return super.onOptionsItemSelected(pItem);
		}
	}

	/**
	 * KIDO_KBN is 0 from the connect button and 1 after an automatic attempt; the result returns
	 * to onActivityResult under REQUEST_ID_WIFICONNECT.
	 */
	private void wifiConnectDisp(int pKbn) {
		// WiFiの接続
		Intent wifintent = new Intent(this, WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN", pKbn);

		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);
	}

	// ダウンロード処理
	private void downLoadFile() {
		// Counts checked rows into mSelectCnt, warns when there are none, and after confirmation
		// prepares the work tree and starts downLoadFileListThread.
		boolean bCheck = false;
		mSelectCnt = 0;

		// 選択件数を数える
		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked()) {
				bCheck = true;
				mSelectCnt = mSelectCnt + 1;
			}
		}

		if (!bCheck) {
			MessageDialog.showAlertDialog(FileListYBMActivity.this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			String sendMsg;
			// The confirmation text differs when the system is set to backup sending, which later
			// chooses the upload route.
			if (mDataSystem.getBackupSendFllg()) {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}

			// Only the positive button continues; declining leaves everything unchanged.
			MessageDialog.showConfirmYesDialog(FileListYBMActivity.this,
					getText(R.string.common_alert_title_question), sendMsg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 作業フォルダ作成
							File filepath1 = new File(mPHOTOPLUS_WORK_FILE_PATH);
							// Creates work/file/ with LOG/ and SAMP02/ inside, the layout the
							// downloaders write to and ZipFolder2 later packs; mkdir adds one
							// level each, so the order matters.
							if (!filepath1.exists()) {
								filepath1.mkdir();
							}
							File filepath11 = new File(mPHOTOPLUS_WORK_FILE_PATH
									+ "LOG/");
							if (!filepath11.exists()) {
								filepath11.mkdir();
							}
							File filepath12 = new File(mPHOTOPLUS_WORK_FILE_PATH
									+ "SAMP02/");
							if (!filepath12.exists()) {
								filepath12.mkdir();
							}
							File filepath13 = new File(mPHOTOPLUS_DATA_PATH);
							if (!filepath13.exists()) {
								filepath13.mkdir();
							}

							downLoadFileListThread();
						}
					});
		}
	}

	// ファイル削除処理
	private void deleteFile() {
		// Checks that at least one row is checked, confirms, then runs deleteFileThread.
		boolean bCheck = false;

		for (int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if (ldi.isChecked()) {
				bCheck = true;
			}
		}

		if (!bCheck) {
			MessageDialog.showAlertDialog(FileListYBMActivity.this,
					getText(R.string.common_alert_title_warning),
					getText(R.string.filelist_message_file_notselect_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			MessageDialog.showConfirmYesDialog(FileListYBMActivity.this,
					getText(R.string.common_alert_title_question),
					getText(R.string.filelist_message_send_confirm_file_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteFileThread();
						}
					});
		}
	}

	private void showErrorDialog() {

		// Falls back to an empty message for stages without a case, such as BACKUP_UPLOAD_OK.
		String errMsg = "";
		if (mDeleteMode) {
			if (mConnectKbn == 1) {
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if (mConnectKbn == 2) {
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		} else {
			// mUploadStatus is set to DOWNLOADING at the start of the download thread, so it is
			// not null when that thread posts DOWNLOAD_ERROR.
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
				// For a rejected backup, the server's own message stored in mStrMsg is shown.
				errMsg = mStrMsg;
				break;
			}
		}

		// Confirming the error ends the activity without setting a result.
		MessageDialog.showAlertDialog(FileListYBMActivity.this,
				getText(R.string.common_alert_title_error), errMsg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}

	// FlashAirのファイル一覧取得
	private void getFileList(final int kbn) {

		// Lists the card's LOG files and fetches details for each; kbn chooses what a failed
		// listing does (0 open Wi-Fi selection, 1 show an empty list, 2 only dismiss).
		mProgressDlg = new ProgressDialog(this);

		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		// The button listener is replaced after show(), so pressing cancel only sets mCancelFlg
		// and the dialog stays until the worker reports back.
		mProgressDlg.show();
		mCancelFlg = false;
		Button dlgBtn = mProgressDlg
				.getButton(ProgressDialog.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		// The worker waits for the Wi-Fi binding, ensures the work and download folders exist,
		// then lists the files.
		mListGetThread = new Thread(new Runnable() {
			public void run() {
				try {
					// ネットワーク設定待ち(最大10秒)
					long start = System.currentTimeMillis();
					// Busy wait without sleep that ends when MyCallback clears mFlag or after
					// 10000 ms.
					while (mFlag) {
						long end = System.currentTimeMillis();
						if (((end - start) > 10000)) {
							mFlag = false;
						}
					}

					// ワークフォルダ作成
					File filepath = new File(mPHOTOPLUS_WORK_PATH);
					if (!filepath.exists()) {
						filepath.mkdir();
					}
					// ワークフォルダにDOWNLOAD作成
					File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if (!filepath2.exists()) {
						filepath2.mkdir();
					}

					// FlashAir接続チェック + SAMP02フォルダの存在チェック
					mStrSAMP02 = FlashAirUtils.getSAMP02();
					// An empty SAMP02 listing is treated as no card reachable, and
					// mFlashAirFileList becomes null, which selects the failure handling by kbn.
					if (mStrSAMP02.equals("")) {
						mFlashAirFileList = null;
					} else {
						// Lists LOG and saves the files under the download path, where
						// downLoadFileFlashAir later copies them from.
						mFlashAirFileList = FlashAirUtils.getYBMFileList(
								YBM_LOG_DIR, mPHOTOPLUS_DOWNLOAD_PATH);
					}

				} catch (Throwable e) {
					// On any Throwable the same completion as the normal path runs with whatever
					// list was set, and then the Throwable is rethrown.
					if (mFlashAirFileList != null) {
						// ソートする
						Collections.sort(mFlashAirFileList,
								new NameComparatorInfo());

						int i = 0;
						for (FlashAirFileInfo info : mFlashAirFileList) {
							mStrMsg = getString(R.string.message_downloading);
							mStrMsg = mStrMsg + String.valueOf(i + 1) + "/"
									+ String.valueOf(mFlashAirFileList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// キャンセル時処理
							if (mCancelFlg) {
								break;
							}
							FlashAirUtils.getDetailFileYBM(info,
									mPHOTOPLUS_DOWNLOAD_PATH);
							i = i + 1;
						}

						// 一覧取得終了を通知
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);

					} else {
						// 一覧を取得できなかった場合
						if (kbn == 0) {
							// WiFiを有効化
							WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
							if (wifi.isWifiEnabled()) {
								// 何もしない
							} else {
								wifi.setWifiEnabled(true);
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e1) {
								}
							}

							mProgressDlg.dismiss();
							// WiFi接続画面
							wifiConnectDisp(1);
						}
						else if (kbn == 1) {
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressDlg.dismiss();

									dispFileList();
								}
							});
						} else if (kbn == 2) {
							mProgressDlg.dismiss();
						}
					}
					// Rethrown on the worker thread, so the normal completion below does not run a
					// second time.
					throw e;
				}
				// Entries are sorted by file number, descending, and details are fetched one by
				// one with "i of total" progress.
				if (mFlashAirFileList != null) {

					// ソートする
					Collections.sort(mFlashAirFileList, new NameComparatorInfo());

					int i = 0;
					for (FlashAirFileInfo info : mFlashAirFileList) {
						mStrMsg = getString(R.string.message_downloading);
						mStrMsg = mStrMsg + String.valueOf(i + 1) + "/"
								+ String.valueOf(mFlashAirFileList.size());
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
						// キャンセル時処理
						if (mCancelFlg) {
							// Cancel leaves the remaining entries without details but still posts
							// LISTGET_FINISH; dispFileList then drops the rows that lack a pile
							// number or date.
							break;
						}
						// getDetailFileYBM fills the pile number, date and other display fields
						// from the downloaded file.
						FlashAirUtils.getDetailFileYBM(info,
								mPHOTOPLUS_DOWNLOAD_PATH);
						i = i + 1;
					}
					// 一覧取得終了を通知
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
				} else {
					// 一覧を取得できなかった場合
					if (kbn == 0) {
						// WiFiを有効化
						WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
						// Kind 0 switches Wi-Fi on and waits 3 seconds before dismissing the
						// dialog and opening Wi-Fi selection.
						if (wifi.isWifiEnabled()) {
							// 何もしない
						} else {
							wifi.setWifiEnabled(true);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
							}
						}

						mProgressDlg.dismiss();
						// WiFi接続画面
						wifiConnectDisp(1);
					}
					else if (kbn == 1) {
						// Kind 1 renders an empty list on the UI thread through runOnUiThread.
						mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
						mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

						runOnUiThread(new Runnable() {
							@Override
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
		});
		mListGetThread.start();
	}

	// ダウンロードスレッド
	@SuppressLint("NewApi")
	private void downLoadFileListThread() {

		// プログレスバーの表示
		mProgressDlg = ProgressDialog.show(FileListYBMActivity.this, "",
				getText(R.string.message_downloading), true, false);
		mProgressDlg.setCancelable(false);

		// Started from downLoadFile's confirmation; each run gets fresh PileData, and the time
		// taken here is the GPS reference for every file.
		mPileDataList = new ArrayList<PileData>();

		mSekoDateTime = System.currentTimeMillis();

		mListGetThread = new Thread(new Runnable() {
			public void run() {

				// Stays true unless an exception or a rejected backup clears it; the finally turns
				// it into DOWNLOAD_FINISH or DOWNLOAD_ERROR.
				boolean bResult = true;
				PileData data = null;

				int cnt = 0;

				// ダウンロード中
				mUploadStatus = UploadStatus.DOWNLOADING;

				// mUploadStatus moves through DOWNLOADING, ANALYSIS, UPLOAD_PREP and UPLOADING,
				// and then a final result; an exception leaves it at the stage reached.
				try {
					int i = 0;

					// 選択されたファイルをダウンロード
					for (i = 0; i < mDispFileList.size(); i++) {
						data = null;
						ListDetailItem ldi = mDispFileList.get(i);
						// Only checked rows are processed, numbered 1..mSelectCnt in list order.
						if (ldi.isChecked()) {
							cnt = cnt + 1;
							// The resource pattern receives cnt and mSelectCnt; for example, the
							// third of five checked rows passes 3 and 5.
							mStrMsg = MessageFormat.format(
									getString(R.string.message_downloading_cnt),
									cnt, mSelectCnt);
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// USB reads through content URIs in document mode or from plain paths
							// in legacy mode; the wireless card copies the already downloaded LOG
							// file and fetches SAMP02 if listed.
							if (mConnectKbn == 1) {
								// USBで接続する場合の処理
								if (mPickedDir != null) {
									data = downLoadFileUsbDocument(
											ldi.getFlashAirFileInfo(),
											mPHOTOPLUS_WORK_FILE_PATH);
								} else if (!mDirPath.equals("")) {
									data = downLoadFileUsb(
											ldi.getFlashAirFileInfo(),
											mPHOTOPLUS_WORK_FILE_PATH);
								}
							} else if (mConnectKbn == 2) {
								data = downLoadFileFlashAir(
										ldi.getFlashAirFileInfo(),
										mPHOTOPLUS_WORK_FILE_PATH,
										mPHOTOPLUS_DOWNLOAD_PATH,
										mStrSAMP02);
							}

							// Each processed row adds one entry, so the count in resdata.xml
							// equals the number of checked rows.
							mPileDataList.add(data);
						}
					}

					// 解析
					mUploadStatus = UploadStatus.ANALYSIS;

					mStrMsg = getText(R.string.message_analysis).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					// 管理No採番
					Date date = new Date();
					// The 17-digit timestamp serves as the zip file name, the data subfolder name
					// and, without a project number, as kouban.
					SimpleDateFormat f = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS");
					String fileNm = f.format(date);
					String kouban;

					// The project number from the intent becomes kouban; only an empty one falls
					// back to the timestamp.
					if (mPHOTO_PROJECTNO.equals("")) {
						kouban = fileNm;
					} else {
						kouban = mPHOTO_PROJECTNO;
					}

					// pilelistを作成
					savePileListXML();

					// resdata.xml生成(送信ステータスは未送信)
					saveResDataXML(kouban, fileNm + ".zip", false);

					// ここから圧縮とするが、ここでwifi切る(データ通信ONにする)
					// アップロード準備
					mUploadStatus = UploadStatus.UPLOAD_PREP;

					// From here the card is no longer needed: the process binding is released and
					// Wi-Fi is switched off so the upload goes over the mobile network.
					mStrMsg = getText(R.string.message_upload_prep).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					// デフォルトネットワークに戻す
					resetDefaultNetwork();

					// WiFiをOFFにする
					WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
					// Turning Wi-Fi off after unbinding lets the system fall back to mobile data
					// for the upload.
					wifi.setWifiEnabled(false);

					// The loop polls the mobile connection for up to 10000 ms; a null NetworkInfo,
					// as on a device without mobile data, ends it at once.
					ConnectivityManager cm =
							(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mobile =
							cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// モバイル回線が接続されるまで待機(最大10秒)
					long start = System.currentTimeMillis();
					// The loop has no sleep; it also ends when mobile data connects.
					while (true) {
						mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobile == null || mobile.isConnected()) {
							break;
						} else {
							long end = System.currentTimeMillis();
							if (((end - start) > 10000)) {
								break;
							}
						}
					}

					// データZIPフォルダ配下を圧縮
					ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_PATH + fileNm
							+ ".zip");

					// データ退避とZIPフォルダ送信
					File file = new File(mDataSystem.getSendWorkPath());
					// Send work folder: it receives a UUID folder and the outer zip that is
					// actually sent.
					if (!file.exists()) {
						file.mkdir();
					}

					// The outer zip uses the same timestamp name as the inner one but lies in the
					// send work folder.
					String strSendFile =
							mDataSystem.getSendWorkPath() + fileNm + ".zip";

					// 固有IDフォルダを作成
					UUID uniqueid = UUID.randomUUID();
					// A new UUID folder per run holds the inner zip, pilelist.xml and resdata.xml;
					// the same UUID is passed to the backup sender.
					String strWorkPath =
							mDataSystem.getSendWorkPath() + uniqueid.toString();
					File file1 = new File(strWorkPath);
					if (!file1.exists()) {
						file1.mkdir();
					}

					// 固有IDフォルダに送信ファイルをコピー
					FileAccess.copyFile(
							mPHOTOPLUS_WORK_PATH + fileNm + ".zip",
							strWorkPath + "/" + fileNm + ".zip");
					// The XML files are read from the work root, where savePileListXML and
					// saveResDataXML wrote them.
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
							+ "pilelist.xml", strWorkPath + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
							+ "resdata.xml", strWorkPath + "/resdata.xml");

					// データフォルダにもコピー
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm
							+ ".zip", mPHOTOPLUS_DATA_PATH + fileNm + "/"
							+ fileNm + ".zip");
					// The data folder keeps a copy of the same three files under
					// data/<timestamp>/.
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
							+ "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/pilelist.xml");
					FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
							+ "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");

					// フォルダを指定してZIPファイル作成
					ZipUtil.ZipFolder2(strWorkPath, strSendFile);

					// The outer zip packs the UUID folder, so the sent file holds the inner zip
					// and both XML files.
					mStrMsg = getText(R.string.message_uploading).toString();
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					mUploadStatus = UploadStatus.UPLOADING;
					// Backup mode sends through DataBackupSend and reads a JSON reply: resultCd
					// "00" means BACKUP_UPLOAD_OK, any other value clears bResult and keeps the
					// reply's message.
					if (mDataSystem.getBackupSendFllg()) {
						// バックアップ送信
						DataBackupSend dataBackupSend =
								new DataBackupSend();
						JSONObject json =
								new JSONObject(
										dataBackupSend
												.sendBackupSetting(
														uniqueid,
														strSendFile,
														mDataSystem,
														mPhoto_unique_id,
														mPhoto_userid, mPHOTO_PROJECTNO));

						// json.getString throws JSONException when a key is missing; the catch
						// below then reports failure at the UPLOADING stage.
						if (json.getString("resultCd").equals("00")) {
							bResult = true;
							mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_OK;
						} else {
							bResult = false;
							mUploadStatus = FlashAirUtils.UploadStatus.BACKUP_UPLOAD_NG;
							mStrMsg = json.getString("message");
						}

					} else {
						// ファイルのMD5ハッシュ化
						String hashValue =
								ComputeHash.ComputeFileHashMD5(strSendFile);

						// Plain mode sends the outer zip with its MD5, a fixed mode value and the
						// upload name; a result of "0" means UPLOAD_OK.
						HashMap<String, String> paraMapFile =
								new HashMap<String, String>();
						paraMapFile.put("mode", "usdata");
						paraMapFile.put("hash", hashValue);
						paraMapFile.put("dkey", "0");
						paraMapFile.put("upfilenm", fileNm + ".zip");

						// The InternetAccess instance is kept in the field so onDestroy can remove
						// its work folder.
						mInternetAccess = new InternetAccess(mDataSystem, true);

						String result =
								mInternetAccess
										.uploadFile(strSendFile, paraMapFile,
												true);
						// Any other result, including null, becomes UPLOAD_NG; bResult stays true,
						// so the handler shows the upload error through DOWNLOAD_FINISH.
						if ("0".equals(result)) {
							mUploadStatus = UploadStatus.UPLOAD_OK;
						} else {
							mUploadStatus = UploadStatus.UPLOAD_NG;
						}
					}
					// 送信ステータスを更新(resdata.xmlを更新し、データフォルダへコピー)
					if (mUploadStatus == UploadStatus.UPLOAD_OK) {
						// もう一回作成
						saveResDataXML(kouban, fileNm + ".zip", true);
						// resdata.xmlをデータフォルダにもコピー
						FileAccess.copyFile(mPHOTOPLUS_WORK_PATH
								+ "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm + "/resdata.xml");
					}

				} catch (Exception e) {
					// Any exception, including the plain Exception thrown by the XML writers, ends
					// the run as DOWNLOAD_ERROR, with the text chosen by the stage reached.
					e.printStackTrace();
					bResult = false;
				} finally {

					// Exactly one result code is posted per run, whatever happened above.
					if (bResult) {
						// 終了を通知
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH);
					} else {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR);
					}
				}
			}
		});
		mListGetThread.start();
	}

	// データファイルダウンロード
	private PileData downLoadFileFlashAir(FlashAirFileInfo fileInfo,
			String workPath, String srcPath, String SAMP02list) throws IOException {
		// The LOG file was downloaded into srcPath during listing; here it is only copied into
		// workPath/LOG/. A copy failure is rethrown as a bare IOException.
		try {

			FileAccess.copyFile(
					srcPath + "ZL" + fileInfo.mFileNo + ".csv", workPath
							+ "LOG/" + "ZL" + fileInfo.mFileNo + ".csv");

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException();
		}

		// SAMP02ファイルが存在する場合はダウンロード
		if (SAMP02list.contains("SA" + fileInfo.mFileNo + ".csv")) {
			// SAMP02 is fetched from the card only when the listing string contains "SA<no>.csv";
			// a failed fetch throws.
			if (!FlashAirUtils.downLoadFile(YBM_SAMP02_DIR,
					"SA" + fileInfo.mFileNo + ".csv", workPath + "SAMP02/"
							+ "SA" + fileInfo.mFileNo + ".csv")) {
				throw new IOException();
			}
		}

		// The parsed copy is workPath/LOG/ZL<no>.csv, the file just written above.
		String strMachine = workPath + "LOG/" + "ZL" + fileInfo.mFileNo
				+ ".csv";
		PileData data = FlashAirUtils.getPileDataYBM(strMachine);

		// The method label set during list reading is carried into the PileData.
		data.setmKouhou(fileInfo.mKouhouDisp);

		// GPS情報を取得
		if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {
			// Without a fix, the GPS fields are empty strings and the satellite count is 0, never
			// null.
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

	private PileData downLoadFileUsbDocument(FlashAirFileInfo fileInfo,
			String workPath) throws IOException {

		// Document-mode USB download. It copies through the content resolver using the
		// DocumentFile references that readDetailFileUsb stored in the info.
		try {
			// The copy keeps the source name. For ZL0012.csv, mFileNo is "0012" (lowercased name
			// with ".csv" and "zl" removed), so the path parsed below is the same file.
			File destFile =
					new File(workPath + "LOG/" + fileInfo.mLogFile.getName());

			// ログファイルコピー
			copyFile(fileInfo.mLogFile.getUri(), destFile);

			// SAMP02ファイルがある場合
			if (fileInfo.mSAMP02File != null) {
				File destFile1 =
						new File(workPath + "SAMP02/"
								+ fileInfo.mSAMP02File.getName());
				// SAMP02ファイルコピー
				copyFile(fileInfo.mSAMP02File.getUri(), destFile1);

			}

			// Parsed from the copy in the work tree, not from the download-folder copy made while
			// listing.
			String strMachine = workPath + "LOG/" + "ZL" + fileInfo.mFileNo
					+ ".csv";
			PileData data = FlashAirUtils.getPileDataYBM(strMachine);

			data.setmKouhou(fileInfo.mKouhouDisp);

			// GPS情報を取得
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

		} catch (Exception e) {
			// Any failure, including the RuntimeException from copyFile, becomes a bare
			// IOException, which the download thread reports as DOWNLOAD_ERROR.
			throw new IOException();
		}

	}

	private PileData downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath)
			throws IOException {

		try {

			// Legacy USB download from <chosen folder>/LOG/ZL<no>.csv; SAMP02 is copied only when
			// SA<no>.csv exists beside it.
			FileAccess.copyFile(mDirPath + YBM_LOG_DIR + "/" + "ZL"
					+ fileInfo.mFileNo + ".csv", workPath + "LOG/" + "ZL"
					+ fileInfo.mFileNo + ".csv");

			if (new File(mDirPath + YBM_SAMP02_DIR + "/" + "SA"
					+ fileInfo.mFileNo + ".csv").exists()) {
				FileAccess.copyFile(mDirPath + YBM_SAMP02_DIR + "/" + "SA"
						+ fileInfo.mFileNo + ".csv", workPath + "SAMP02/"
						+ "SA" + fileInfo.mFileNo + ".csv");
			}

			String strMachine = workPath + "LOG/" + "ZL" + fileInfo.mFileNo
					+ ".csv";
			PileData data = FlashAirUtils.getPileDataYBM(strMachine);

			data.setmKouhou(fileInfo.mKouhouDisp);

			// GPS情報を取得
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

		} catch (Exception e) {
			throw new IOException();
		}
	}

	// ListViewの表示
	private void dispFileList() {

		// A new list replaces the old one, and every rebuilt row starts unchecked, so selections
		// do not survive a reload.
		mDispFileList = new ArrayList<ListDetailItem>();

		// ファイル一覧が取得済みの場合
		if (mFlashAirFileList != null) {
			// 画面表示用リストを作成
			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				// Rows whose pile number or date is still null, from unread or failed files, are
				// left out of the view but stay in mFlashAirFileList.
				ListDetailItem dataDetailItem =
						new ListDetailItem(mFlashAirFileList.get(i));

				// 日付とかPileNoが取れていないものは一旦除外する
				if (dataDetailItem.PILE_NO() == null
						|| dataDetailItem.DATE() == null) {
					continue;
				}

				dataDetailItem.setChecked(false);

				mDispFileList.add(dataDetailItem);
			}
			// ソートする
			Collections.sort(mDispFileList, new NameComparatorDisp());
		}

		// A fresh adapter bound to the new list keeps getView and the backing list in step.
		mListView = (ListView) findViewById(R.id.FileListYBMViewMain);
		mListView.setAdapter(new ListViewAdapter(this));

		((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
	}

	/**
	 * Orders by file number as text, descending: "0012" comes before "0009". Numbers of unequal
	 * length compare by characters, so "99" comes before "100".
	 */
	class NameComparatorInfo implements Comparator<FlashAirFileInfo> {
		public int compare(FlashAirFileInfo o1, FlashAirFileInfo o2) {
			String str1 = o1.mFileNo;
			String str2 = o2.mFileNo;
			return str2.compareTo(str1);
		}
	}

	/**
	 * Orders by the DATE text, descending; with zero-padded "yyyy/MM/dd HH:mm" values, text order
	 * matches time order, so the newest rows come first.
	 */
	class NameComparatorDisp implements Comparator<ListDetailItem> {
		public int compare(ListDetailItem o1, ListDetailItem o2) {
			String str1 = o1.DATE();
			String str2 = o2.DATE();
			return str2.compareTo(str1);
		}
	}

	// pilelistを作成
	private void savePileListXML() throws Exception {

		// Writes one PileData element per entry, with ten children in the order appended below, to
		// work/pilelist.xml.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			// ルートタグ
			Element root = document.createElement("PileDataList");

			// 子要素
			for (PileData data : this.mPileDataList) {
				// Each child holds one text node taken from the PileData getters, in the same
				// field order for every pile.
				Element dataPile = document.createElement("PileData");
				// 杭No
				Element pileNo = document.createElement("PileNo");
				Text txtPileNo = document.createTextNode(data.getmPileNo());
				pileNo.appendChild(txtPileNo);
				// 深さ
				Element depth = document.createElement("Depth");
				Text txtDepth = document.createTextNode(data.getmDepth());
				depth.appendChild(txtDepth);
				// 圧力
				Element pressure = document.createElement("Pressure");
				Text txtPressure = document.createTextNode(data.getmPressure());
				pressure.appendChild(txtPressure);
				// 回転数
				Element rotationCount = document.createElement("RotationCount");
				Text txtRotationCnt =
						document.createTextNode(data.getmRotationCount());
				rotationCount.appendChild(txtRotationCnt);
				// 注入量
				Element totalFlow = document.createElement("TotalFlow");
				Text txtTotalFlow =
						document.createTextNode(data.getmTotalFlow());
				totalFlow.appendChild(txtTotalFlow);
				// トルク
				Element torque = document.createElement("Torque");
				Text txtTorque = document.createTextNode(data.getmTorque());
				torque.appendChild(txtTorque);
				// 施工日時
				Element sekoDate = document.createElement("SekoDate");
				Text txtSekoDate = document.createTextNode(data.getmSekoDate());
				sekoDate.appendChild(txtSekoDate);
				// 緯度
				Element latitude = document.createElement("Latitude");
				Text txtLatitude =
						document.createTextNode(data.getGPS_LATITUDE());
				latitude.appendChild(txtLatitude);
				// 経度
				Element longitude = document.createElement("Longitude");
				Text txtLongitude =
						document.createTextNode(data.getGPS_LONGITUDE());
				longitude.appendChild(txtLongitude);
				// 取得日時
				Element datetime = document.createElement("Datetime");
				Text txtDatetime =
						document.createTextNode(data.getGPS_DATE());
				datetime.appendChild(txtDatetime);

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

				root.appendChild(dataPile);
			}

			document.appendChild(root);

			// Output is indented; the extra key requests a two-space indent from transformers that
			// support it.
			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(
					new File(this.mPHOTOPLUS_WORK_PATH + "pilelist.xml")));

		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception without its cause; the download thread
			// then reports the ANALYSIS stage.
			throw new Exception();
		}

	}

	// resdata.xmlを作成
	private void saveResDataXML(String pKouban, String pFileNm, boolean pResult)
			throws Exception {

		// Writes work/resdata.xml; it is called twice, with SendStatus 0 before the upload and
		// again with 1 after UPLOAD_OK.
		String result;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Sentinel later than any real value; the loop keeps the earliest SekoDate, so of
			// 10:30 and 09:15 on the same day, 09:15 remains.
			String date = "2999/01/01 00:00";
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			// ルートタグ
			Element root = document.createElement("ResData");

			// 子要素
			// 機種区分
			Element machineType = document.createElement("MachineType");
			// MachineType and MakerId are written as fixed codes.
			Text txtMachineType = document.createTextNode("01");
			machineType.appendChild(txtMachineType);
			// メーカーID
			Element makerId = document.createElement("MakerId");
			Text txtMakerId = document.createTextNode("YB");
			makerId.appendChild(txtMakerId);
			// 施工日時
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Element sekoDate = document.createElement("SekoDate");

			// 最も早い施工日時を算出
			for (PileData pileDate : this.mPileDataList) {
				// Every SekoDate has to parse as "yyyy/MM/dd HH:mm"; a ParseException aborts the
				// whole file through the catch below.
				if (format.parse(date).after(format.parse(pileDate.getmSekoDate()))) {
					date = pileDate.getmSekoDate();
				}
			}
			Text txtSekoDate = document.createTextNode(date);
			sekoDate.appendChild(txtSekoDate);
			// 取得日時
			Date now = new Date();
			SimpleDateFormat format2 = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			Element takeDate = document.createElement("TakeDate");
			Text txtTakeDate = document.createTextNode(format2.format(now));
			takeDate.appendChild(txtTakeDate);
			// 本数
			Element pileCount = document.createElement("PileCount");
			// Counts every entry in mPileDataList, one per checked row.
			Text txtPileCount =
					document.createTextNode(String.valueOf(mPileDataList
							.size()));
			pileCount.appendChild(txtPileCount);
			// 工番
			Element kouban = document.createElement("Kouban");
			Text txtKouban = document.createTextNode(pKouban);
			kouban.appendChild(txtKouban);
			// データファイル名
			Element dataFile = document.createElement("DataFile");
			Text txtDataFile = document.createTextNode(pFileNm);
			dataFile.appendChild(txtDataFile);
			// 送信ステータス
			if (pResult) {
				// SendStatus "1" is written only by the second call after a successful plain
				// upload.
				result = "1";
			} else {
				result = "0";
			}

			Element sendStatus = document.createElement("SendStatus");
			Text txtSendStatus = document.createTextNode(result);
			sendStatus.appendChild(txtSendStatus);
			// 工法
			Element kouhou = document.createElement("Kouhou");
			// The method label comes from the first pile only; downLoadFile refuses to start with
			// nothing checked, so get(0) has an entry.
			Text txtKouhou =
					document.createTextNode(mPileDataList.get(0)
							.getmKouhou());
			kouhou.appendChild(txtKouhou);

			// 固有ID
			Element unique_id = document.createElement("PhotoUniqueID");
			Text txtUnique_id = document.createTextNode(mPhoto_unique_id);
			unique_id.appendChild(txtUnique_id);

			// ユーザーID
			Element userid = document.createElement("PhotoUserID");
			Text txtUserid = document.createTextNode(mPhoto_userid);
			userid.appendChild(txtUserid);

			// 工事件名
			Element projectnm = document.createElement("PhotoProjectNm");
			Text txtPhotoProjectNm =
					document.createTextNode(mPHOTO_PROJECTNM);
			projectnm.appendChild(txtPhotoProjectNm);

			// 工事所在地
			Element projectaddress =
					document.createElement("PhotoProjectAddress");
			Text txtProjectAddress =
					document.createTextNode(mPHOTO_PROJECTADDRESS);
			projectaddress.appendChild(txtProjectAddress);

			// 工事番号
			Element projectno = document.createElement("PhotoProjectNo");
			Text txtPhotoProjectNo =
					document.createTextNode(mPHOTO_PROJECTNO);
			projectno.appendChild(txtPhotoProjectNo);

			// The GPS fields are asked for once at mSekoDateTime, the same reference time the
			// per-file records used.
			Element latitude = document.createElement("Latitude");
			Element longitude = document.createElement("Longitude");
			Element satellitecnt = document.createElement("Satellitecnt");
			Element datetime = document.createElement("Datetime");

			// GPSで取得
			if (!mGpsLocations.getLocationInfo(mSekoDateTime)) {

				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");

				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);
			} else {
				// 緯度
				Text txtLatitude =
						document.createTextNode(mGpsLocations.getGPS_LATITUDE());
				// 経度
				Text txtLongitude =
						document.createTextNode(mGpsLocations
								.getGPS_LONGITUDE());
				// 衛星数
				Text txtSatellitecnt =
						document.createTextNode(String
								.valueOf(mGpsLocations
										.getGPS_SATELLITECNT()));
				// 取得時間
				Text txtDatetime =
						document.createTextNode(mGpsLocations.getLOADDATE()
						);

				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);
			}

			// Output order is the append order below, not the order in which the elements were
			// created.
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

			document.appendChild(root);

			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(
					new File(this.mPHOTOPLUS_WORK_PATH + "resdata.xml")));

		} catch (Exception e) {
			throw new Exception();
		}
	}

	/**
	 * Base-class refresh hook; the list here is refreshed by dispFileList instead.
	 */
	@Override
	protected void dispDataRefresh() {

	}

	// 削除スレッド
	private void deleteFileThread() {
		// プログレスバーの表示
		mProgressDlg =
				ProgressDialog.show(FileListYBMActivity.this, "",
						getText(R.string.message_deleting), true, false);
		mProgressDlg.setCancelable(false);

		// Deletes each checked row from its source in list order; the first failure throws, which
		// skips the remaining rows and ends as DELETE_ERROR.
		mDeleteThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = false;

				try {
					for (int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						if (ldi.isChecked()) {
							// The source choice mirrors the download: document mode first, then
							// the legacy path for USB; the card for kind 2.
							if (mConnectKbn == 1) {
								// USBで接続する場合の処理
								if (mPickedDir != null) {
									deleteFileUsbDocument(ldi
											.getFlashAirFileInfo());
								} else {
									deleteFileUsb(ldi.getFlashAirFileInfo());
								}
							} else if (mConnectKbn == 2) {
								deleteFileFlashAir(ldi.getFlashAirFileInfo(),
										mStrSAMP02);
							}
						}
					}

					// デフォルトネットワークに戻す
					resetDefaultNetwork();

					// WiFiをOFFにする
					WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
					// After deleting, Wi-Fi is switched off and the mobile network is awaited for
					// up to 10 seconds, as after a download, for any connection kind.
					wifi.setWifiEnabled(false);

					ConnectivityManager cm =
							(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo mobile =
							cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// モバイル回線が接続されるまで待機(最大10秒)
					long start = System.currentTimeMillis();
					while (true) {
						mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobile == null || mobile.isConnected()) {
							break;
						} else {
							long end = System.currentTimeMillis();
							if (((end - start) > 10000)) {
								break;
							}
						}
					}
					// Reached only when every delete and the network switch finished without an
					// exception.
					bResult = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (bResult) {
						// 終了を通知
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
					} else {
						mSuperProgressbarHandler
								.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
					}
				}
			}
		});
		mDeleteThread.start();

	}

	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo,
			String pSAMP02list) throws IOException {
		// The LOG file has to be deleted on the card; SAMP02 is deleted only if the listing showed
		// it, and either failure throws IOException.
		if (!FlashAirUtils.deleteFile(YBM_LOG_DIR, "ZL" + pfileInfo.mFileNo
				+ ".csv")) {
			throw new IOException();
		}

		if (pSAMP02list.contains("SA" + pfileInfo.mFileNo + ".csv")) {
			if (!FlashAirUtils.deleteFile(YBM_SAMP02_DIR, "SA"
					+ pfileInfo.mFileNo + ".csv")) {
				throw new IOException();
			}
		}
	}

	private void deleteFileUsbDocument(FlashAirFileInfo pfileInfo)
			throws IOException {

		// Failure is reported only through exceptions; the boolean results of delete() do not
		// change the outcome.
		try {
			pfileInfo.mLogFile.delete();
			if (pfileInfo.mSAMP02File != null) {
				pfileInfo.mSAMP02File.delete();
			}

		} catch (Exception e) {
			throw new IOException();
		}
	}

	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException {

		// Files that are already missing are skipped without error; only an exception while
		// deleting fails the row.
		try {
			File delFile =
					new File(mDirPath + YBM_LOG_DIR + "/" + "ZL"
							+ pfileInfo.mFileNo + ".csv");
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}

			delFile =
					new File(mDirPath + YBM_SAMP02_DIR + "/" + "SA"
							+ pfileInfo.mFileNo + ".csv");
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}

		} catch (Exception e) {
			throw new IOException();
		}
	}

	// フォルダ選択ダイアログ表示
	@SuppressLint("NewApi")
	public void FolderDlgDisp() {

		// API 20 and below use the in-app folder dialog rooted at external storage; API 21 and
		// above use the system document-tree picker, whose result arrives in onActivityResult.
		if (Build.VERSION.SDK_INT <= 20) {
			// プログレスバーが表示されていた場合は閉じる
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}

			FolderSelectDialog dialog = new FolderSelectDialog(this);
			dialog.setOnFolderSelectDialogListener(this);
			String strPath =
					Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
		} else if (Build.VERSION.SDK_INT >= 21) {
			Intent intentUsb =
					new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intentUsb,
					OPEN_DOCUMENT_TREE_REQUEST);
		}
	}

	// フォルダ選択ダイアログ選択時コールバック
	@Override
	public void onClickFolderSelect(File pDirFile) {

		// Receives the legacy folder choice; null means the dialog was canceled.
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		mDispFileList = new ArrayList<FileListYBMActivity.ListDetailItem>();

		// mDirPath is cleared first, so a folder without LOG leaves no stale path for download or
		// delete.
		if (pDirFile != null) {
			mDirPath = "";
			File log =
					new File(pDirFile.getAbsolutePath() + "/LOG");
			// The folder is usable only if it has a LOG subfolder; SAMP02 is looked up later per
			// file.
			if (log.exists()) {
				findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(true);
				findViewById(R.id.FileListYBMBtnReLoad).setEnabled(true);
				findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(true);
				findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(true);
				findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(true);

				mDirPath = pDirFile.getAbsolutePath();
				// 一応初期化
				mDirFileList = new ArrayList<FileListYBMActivity.DocumentList>();
				// 絞込み条件
				final FilenameFilter filter = new FilenameFilter() {
					// Same rule as document mode: any name containing ".csv", case-insensitively.
					public boolean accept(File dir, String filename) {
						return filename.toLowerCase(Locale.JAPANESE).contains(
								".csv");
					}
				};
				// Each CSV file becomes a File-backed DocumentList; the list is sorted by name,
				// descending, and parsed by readDetailFileUsb.
				for (File f : log.listFiles(filter)) {
					DocumentList dList = new DocumentList(f);
					mDirFileList.add(dList);
				}

				// ソート
				Collections.sort(mDirFileList, new FileComparator());
				// FlashAirFileList取得
				readDetailFileUsb();
			} else {
				// ボタン無効化
				findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
				findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(false);
				findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(false);

				Toast.makeText(this,
						getString(R.string.filelist_message_data_notfound),
						Toast.LENGTH_SHORT).show();

				dispFileList();
			}
		} else {
			findViewById(R.id.FileListYBMBtnDownLoad).setEnabled(false);
			findViewById(R.id.FileListYBMBtnReLoad).setEnabled(false);
			findViewById(R.id.FileListYBMBtnSelectAll).setEnabled(false);
			findViewById(R.id.FileListYBMBtnReleaseAll).setEnabled(false);
			findViewById(R.id.FileListYBMBtnSelectDate).setEnabled(false);

			Toast.makeText(this, getString(R.string.filelist_message_cancel),
					Toast.LENGTH_SHORT).show();

			dispFileList();
		}
	}

	/**
	 * Descending by File name for legacy mode; DocumentListComparator does the same for
	 * DocumentFile entries.
	 */
	class FileComparator implements Comparator<DocumentList> {
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getFile().getName();
			String str2 = o2.getFile().getName();
			return str2.compareTo(str1);
		}
	}

	class DocumentListComparator implements Comparator<DocumentList> {
		public int compare(DocumentList o1, DocumentList o2) {
			String str1 = o1.getLOGlist().getName();
			String str2 = o2.getLOGlist().getName();
			return str2.compareTo(str1);
		}
	}

	// ログファイル一覧リスト
	class DocumentList {

		/**
		 * Exactly one of mLOGFile and mFile is set, depending on the constructor: DocumentFile in
		 * tree mode, File in legacy mode.
		 */
		private DocumentFile mLOGFile;
		private File mFile;
		/**
		 * Set only in tree mode, by the SAMP02 pairing in onActivityResult.
		 */
		private DocumentFile mSAMP02File;
		/**
		 * Set once the file has been parsed into mFlashAirFileList, so a reload skips it and no
		 * duplicate rows appear.
		 */
		private boolean mReadKbn;

		public DocumentList(DocumentFile pDocumentFile) {
			this.mLOGFile = pDocumentFile;
			this.mFile = null;
			this.mSAMP02File = null;
			this.mReadKbn = false;
		}

		public DocumentList(File pFile) {
			this.mLOGFile = null;
			this.mFile = pFile;
			this.mSAMP02File = null;
			this.mReadKbn = false;
		}

		public void setLOGlist(DocumentFile pDocumentFile) {
			this.mLOGFile = pDocumentFile;
		}

		public DocumentFile getLOGlist() {
			return this.mLOGFile;
		}

		public void setFile(File pFile) {
			this.mFile = pFile;
		}

		public File getFile() {
			return this.mFile;
		}

		public void setSAMP02list(DocumentFile pDocumentFile) {
			this.mSAMP02File = pDocumentFile;
		}

		public DocumentFile getSAMP02list() {
			return this.mSAMP02File;
		}

		public void setReadKbn(boolean pReadKbn) {
			this.mReadKbn = pReadKbn;
		}

		public boolean getReadKbn() {
			return this.mReadKbn;
		}
	}

	// ファイル詳細情報読み込み
	private void readDetailFile() {

		// Wireless reload: walks mFlashAirFileList and fetches details only for entries whose pile
		// number is still null.
		mProgressDlg = new ProgressDialog(this);

		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		// The default button handling stays in place here, so cancel closes the dialog and sets
		// the flag; READDETAIL_FINISH still redraws the list.
		mProgressDlg.show();
		mCancelFlg = false;
		Button dlgBtn = mProgressDlg
				.getButton(ProgressDialog.BUTTON_NEGATIVE);
		dlgBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mCancelFlg = true;
			}
		});

		mReadDetailThread = new Thread(new Runnable() {
			@Override
			public void run() {

				int i = 0;
				for (FlashAirFileInfo info : mFlashAirFileList) {

					mStrMsg = getString(R.string.message_downloading);
					mStrMsg = mStrMsg + String.valueOf(i + 1) + "/"
							+ String.valueOf(mFlashAirFileList.size());
					mSuperProgressbarHandler
							.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					// キャンセル時処理
					if (mCancelFlg) {
						break;
					}
					i = i + 1;

					// Entries already filled are skipped, so repeated reloads only retry the ones
					// that failed or were canceled.
					if (info.mPileNo == null) {
						// 詳細ファイルを読み込み
						FlashAirUtils.getDetailFileYBM(info,
								mPHOTOPLUS_DOWNLOAD_PATH);
					}
				}
				// Posted after the loop whether it finished or was canceled.
				mSuperProgressbarHandler
						.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();
	}

	// ファイル詳細情報読み込み(USB)
	private void readDetailFileUsb() {
		// USB parsing for both modes; the results are appended to mFlashAirFileList and the list
		// is drawn on READDETAIL_FINISH.
		mProgressDlg = new ProgressDialog(this);

		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);

		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getText(R.string.dialog_btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						mCancelFlg = true;
					}
				});

		mProgressDlg.show();
		mCancelFlg = false;

		// Null only before the first USB read; appending needs an existing list.
		if (mFlashAirFileList == null) {
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		}

		mReadDetailThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				try {
					// Document mode takes precedence; the legacy list is used only when no tree
					// was picked and a path is set.
					if (mPickedDir != null) {
						for (DocumentList item : mDocumentList) {

							mStrMsg = getString(R.string.message_downloading);
							mStrMsg =
									mStrMsg + String.valueOf(i + 1) + "/"
											+ String.valueOf(mDocumentList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// キャンセル時処理
							if (mCancelFlg) {
								break;
							}
							i = i + 1;

							if (!item.getReadKbn()) {
								// A local copy in the download folder is needed because readFile
								// reads through a FileReader.
								File destFile =
										new File(mPHOTOPLUS_DOWNLOAD_PATH
												+ item.getLOGlist().getName());

								// 一旦ローカルにコピー
								copyFile(item.getLOGlist().getUri(), destFile);

								FlashAirFileInfo info = new FlashAirFileInfo();
								// File number from the name: "ZL0012.csv" is lowercased to
								// "zl0012.csv", then ".csv" and "zl" are removed, leaving "0012".
								info.setFileNo(item.getLOGlist().getName()
										.toLowerCase(Locale.JAPANESE)
										.replace(".csv", "")
										.replace("zl", ""));
								// The DocumentFile references are kept so that download and delete
								// can reach the original files.
								info.setLogFile(item.getLOGlist());
								info.setSAMP02File(item.getSAMP02list());

								// Marked before parsing, so even a file readFile could not parse
								// is not read again on reload.
								item.setReadKbn(true);
								mFlashAirFileList.add(readFile(info, destFile));
							}
						}
					} else if (!mDirPath.equals("")) {
						// Legacy mode copies the File directly; no SAMP02 reference is stored,
						// because downLoadFileUsb checks the path itself.
						for (DocumentList item : mDirFileList) {
							mStrMsg = getString(R.string.message_downloading);
							mStrMsg =
									mStrMsg + String.valueOf(i + 1) + "/"
											+ String.valueOf(mDirFileList.size());
							mSuperProgressbarHandler
									.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// キャンセル時処理
							if (mCancelFlg) {
								break;
							}
							i = i + 1;
							if (!item.getReadKbn()) {
								File destFile =
										new File(mPHOTOPLUS_DOWNLOAD_PATH
												+ item.getFile().getName());
								FileAccess.copyFile(item.getFile(), destFile);
								FlashAirFileInfo info = new FlashAirFileInfo();
								info.setFileNo(item.getFile().getName()
										.toLowerCase(Locale.JAPANESE)
										.replace(".csv", "")
										.replace("zl", ""));
								item.setReadKbn(true);
								mFlashAirFileList.add(readFile(info, destFile));
							}
						}
					}
					// ソートする
					Collections.sort(mFlashAirFileList, new NameComparatorInfo());

				} catch (Exception e) {
					// An exception stops the remaining files, but READDETAIL_FINISH is still
					// posted, so the rows read so far are shown.
					e.printStackTrace();
				}
				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);
			}
		});
		mReadDetailThread.start();
	}

	// ファイル読み取り
	private FlashAirFileInfo readFile(FlashAirFileInfo info, File file) {

		// Parses a LOG CSV into info. The first line is skipped as a header; each later line is
		// walked comma by comma.
		int lineCnt = 0;
		int flow = 0;
		// Starts at zero depth, so the largest depth seen across all rows wins and a file with no
		// data rows ends with depth 0.
		String strDepth = "00000";
		BufferedReader brReader;
		StringBuilder builder = new StringBuilder();
		try {
			brReader =
					new BufferedReader(new FileReader(file));

			String line;
			while ((line = brReader.readLine()) != null) {
				if (lineCnt == 0) {
				} else {
					// 先頭行でなければ
					int end = line.indexOf(",");
					// Three commas are skipped, so the fourth field is the pile number, padded to
					// four digits on every row: "12" becomes "0012".
					int start = end;
					end = line.indexOf(",", start + 1);
					start = end;
					end = line.indexOf(",", start + 1);
					start = end;
					end = line.indexOf(",", start + 1);
					info.setPileNo(String.format(
							"%04d",
							Integer.parseInt(line.substring(
									start + 1, end).replace(
									"\"", "").trim())));

					start = end;
					end = line.indexOf(",", start + 1);
					// Row 1 alone builds the date. Field five is followed by "/"; field six is
					// padded to four digits and split by insert(5, "/"), so Y/0304 becomes
					// Y/03/04.
					if (lineCnt == 1) {
						builder.append(
								line.substring(
										start + 1, end)
										.replace(
												"\"",
												"")
										.trim())
								.append("/");
					}
					start = end;
					end = line.indexOf(",", start + 1);
					if (lineCnt == 1) {
						builder.append(
								String.format(
										"%04d",
										Integer.parseInt(
												line.substring(
														start + 1,
														end).replace(
														"\"", "").trim()))
										)
								.insert(5, "/")
								.append(" ");
					}
					start = end;
					end = line.indexOf(",", start + 1);
					// Field seven is padded to two digits and followed by ":".
					if (lineCnt == 1) {
						builder.append(
								String.format(
										"%02d",
										Integer.parseInt(
												line.substring(
														start + 1,
														end).replace(
														"\"", "").trim()))
										)
								.append(":");
					}
					start = end;
					end = line.indexOf(",", start + 1);
					// Field eight is padded to four digits and only its first two are kept: 1530
					// gives "15" and 5 gives "00"; the result is "Y/MM/DD HH:mm".
					if (lineCnt == 1) {
						builder.append(
								String.format(
										"%04d",
										Integer.parseInt(
												line.substring(
														start + 1,
														end).replace(
														"\"", "").trim()))
										.substring(0, 2));
						info.setDate(builder.toString());
					}
					start = end;
					end = line.indexOf(",", start + 1);
					// Field nine is a depth compared as an integer; the largest value across rows
					// is kept.
					if (Integer.parseInt(strDepth) < Integer
							.parseInt(line.substring(start + 1, end)
									.replace("\"", "")
									.trim())) {
						strDepth =
								line.substring(
										start + 1, end)
										.replace("\"", "")
										.trim();
					}
					// Fields ten and eleven are skipped, and field twelve is read as the flow;
					// each row overwrites it, so only the last row counts.
					start = end;
					end = line.indexOf(",", start + 1);
					start = end;
					end = line.indexOf(",", start + 1);
					start = end;
					// 注入量(最終行が0なら鋼管)
					end = line.indexOf(",", start + 1);
					// Every value field needs a comma after it; a row with too few commas makes
					// substring throw StringIndexOutOfBoundsException, which this method does not
					// catch and which reaches the caller.
					flow =
							Integer.parseInt(line.substring(
									start + 1, end).replace(
									"\"", "").trim());
				}
				lineCnt++;
			}

			// Parsing and reformatting drops leading zeros: "00350" becomes "350".
			info.setDepth(String.valueOf(Integer.parseInt(strDepth)));

			// A last-row flow of 0 selects the first label and any other value the second;
			// dispFileList shows it and the downloaders copy it into PileData.
			if (flow == 0) {
				info.setKouhouDisp("鋼管");
			} else {
				info.setKouhouDisp("柱状");
			}
			brReader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// On a caught error the partly filled info is still returned, and dispFileList hides it if
		// the pile number or date is missing.
		return info;

	}

	// USB用ファイルコピー
	private void copyFile(Uri pUri, File pFile) {
		// Copies a content URI to a local file in 1024 byte chunks until read returns -1. Errors
		// are printed and thrown on to the caller.
		InputStream is = null;
		// Used for document-mode URIs, both to copy into the download folder and into the work
		// tree.
		OutputStream os = null;
		try {
			is = getContentResolver().openInputStream(pUri);

			os = new FileOutputStream(pFile);

			byte[] buffer = new byte[1024];
			int length = is.read(buffer);
			while (0 < length) {
				os.write(buffer, 0, length);
				length = is.read(buffer);
			}
			os.flush();
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Wrapping in RuntimeException lets readDetailFileUsb's catch and the downloaders'
			// catch(Exception) see the failure.
			throw new RuntimeException(e);
		} finally {
			// Closing again after the explicit close covers the error paths, where the stream is
			// still open.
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

	class DialogListDetailItem {

		// チェックボックスのOn/Off
		private boolean _isChecked = false;
		/**
		 * One distinct date in the date dialog, with its checked state kept apart from the view.
		 */
		private String date;

		// コンストラクタ
		public DialogListDetailItem(String pStrDate) {
			this.date = pStrDate;
		}

		// アクセッサ
		protected boolean isChecked() {
			return _isChecked;
		}

		// アクセッサ
		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		public String DATE() {
			return this.date;
		}

		// タグとして埋め込む文字列
		public String TAGSTRING() {
			return "" + date;
		}
	}

	// CustomAdapterクラス
	// AdapterはViewとデータ(ここではDialogListDetailItem)を橋渡しするもの
	// 今回は，カスタムしたListをAdapterに仕込んで，ListViewに渡す
	private class DialogListViewAdapter
			extends ArrayAdapter<DialogListDetailItem> {

		/**
		 * Same pattern as ListViewAdapter, backed by mDialogList; the checkbox tag holds the
		 * position read at click time.
		 */
		public DialogListViewAdapter(Context pContext) {
			super(pContext, R.layout.dialog_list_dtl,
					R.id.DialogListDtlDateTime, mDialogList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// 高速化のため，convertViewは使いまわされている可能性があるの
			// で，null のときだけ新しく作る．
			if (null == convertView) {
				convertView = super.getView(position, convertView, parent);
			}

			DialogListDetailItem dataFlashAir = mDialogList.get(position);

			String tag = dataFlashAir.TAGSTRING();

			convertView.setTag(tag);
			CheckedTextView ckOutput = (CheckedTextView) convertView
					.findViewById(R.id.DialogListDtlCheck);
			TextView tvDate = (TextView) convertView
					.findViewById(R.id.DialogListDtlDateTime);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 渡されたviewの位置を取り出す
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView) v;
					// 見えていたものの位置から，対応するListルートデータがわかる
					DialogListDetailItem ldi = mDialogList.get(position);
					// チェックボックスのOn/Offを切り替える
					ldi.setChecked(!ldi.isChecked());
					// チェックボックスに反映
					chk.setChecked(ldi.isChecked());
				}
			});

			tvDate.setText(dataFlashAir.DATE());

			return convertView;
		}
	}

	@SuppressLint("NewApi")
	public void setMobileNetwork() {

		// 終了フラグ
		finish();
		// finish() is called first; the flag then makes MyCallback call finish again on a later
		// network event.
		mFinishFlg = true;

	}

	@SuppressLint("NewApi")
	public void resetDefaultNetwork() {
		// Only API 21 and above have a process network binding and a registered callback to undo.
		if (21 <= android.os.Build.VERSION.SDK_INT) {
			// Clearing the binding sends later traffic through the system default network again.
			if (ConnectivityManager.getProcessDefaultNetwork() != null) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}
			// Unregistering a callback that is not registered throws IllegalArgumentException,
			// which is caught so repeated calls, for example after a download and again in
			// onDestroy, are harmless.
			if (mCallback != null) {
				try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(
							CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// イベントコールバック
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {

		// 利用可能なネットワークが見つかった
		@Override
		public void onAvailable(Network network) {
			// The request only matches Wi-Fi transports, so the network passed here is a Wi-Fi
			// network.
			super.onAvailable(network);
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(
					CONNECTIVITY_SERVICE);
			connManager.getNetworkInfo(network);
			// 取得したネットワークにデフォルト経路として設定する
			if (ConnectivityManager.setProcessDefaultNetwork(network)) {
				// Releasing mFlag lets the listing thread continue only when the binding
				// succeeded; otherwise it waits for its 10-second timeout.
				mFlag = false;
			}
			// 終了フラグが立っていれば終了
			if (mFinishFlg) {
				// After setMobileNetwork, any network change ends the activity.
				finish();
			}
		}

		// 接続の喪失
		@Override
		public void onLost(Network network) {
			super.onLost(network);
			// 終了フラグが立っていれば終了
			if (mFinishFlg) {
				finish();
			}
		}
	}

	private void checkSetting() {
		// 設定の読み込み
		int wifiSleep = -1;
		// The value is read through Settings.System with the Global key; a missing setting leaves
		// -1, which matches no case, so no prompt appears.
		try {
			wifiSleep =
					Settings.System.getInt(getContentResolver(),
							Settings.Global.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// 設定の読み込み
		SharedPreferences vPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		// 0 means the prompt is due; a positive count is decremented and stored once per launch.
		int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);

		if (stCount == 0) {

			switch (wifiSleep) {
			case Settings.Global.WIFI_SLEEP_POLICY_NEVER:
				break;
			// For the default sleep policy and the never-while-plugged policy, the dialog's three
			// listeners open the Wi-Fi settings screen, do nothing, or store START_COUNT.
			case Settings.Global.WIFI_SLEEP_POLICY_DEFAULT:

				MessageDialog
						.showConfirmAfterDialog(
								this,
								getString(R.string.message_setting_title),
								getString(R.string.message_setting),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(new Intent(
												"android.settings.WIFI_IP_SETTINGS"));
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// 一定回数表示しない
										SharedPreferences vPreferences =
												getSharedPreferences(
														PREFERENCES_NAME,
														MODE_PRIVATE);
										SharedPreferences.Editor editor =
												vPreferences.edit();

										// START_COUNT suppresses the prompt for the next ten
										// launches, counted down in the else branch below.
										editor.putInt(PREFERENCES_KEY,
												START_COUNT);
										editor.commit();
									}
								});

				break;

			case Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:

				MessageDialog
						.showConfirmAfterDialog(
								this,
								getString(R.string.message_setting_title),
								getString(R.string.message_setting),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(new Intent(
												"android.settings.WIFI_IP_SETTINGS"));
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								},
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// 一定回数表示しない
										SharedPreferences vPreferences =
												getSharedPreferences(
														PREFERENCES_NAME,
														MODE_PRIVATE);
										SharedPreferences.Editor editor =
												vPreferences.edit();

										editor.putInt(PREFERENCES_KEY,
												START_COUNT);
										editor.commit();
									}
								});

				break;
			}

		} else {
			// commit writes synchronously, so the decremented count is stored before the activity
			// continues.
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount = stCount - 1;
			editor.putInt(PREFERENCES_KEY, stCount);
			editor.commit();
		}
	}
}
