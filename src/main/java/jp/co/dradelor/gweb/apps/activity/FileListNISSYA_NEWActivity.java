/*
 * Lists pile-record entries from one of two sources: a folder picked on USB storage (mConnectKbn
 * 1) or a device reached over Wi-Fi through FlashAirUtils (mConnectKbn 2). The user ticks rows;
 * each ticked row's sdata/edata files are copied into a work folder, described in pilelist.xml and
 * resdata.xml, zipped and uploaded. Long work runs on plain Threads that mostly report back by
 * posting message IDs to mSuperProgressbarHandler. That handler dismisses mProgressDlg, toggles
 * the four list buttons and redraws the ListView. mFlashAirFileList holds the raw entries and
 * mDispFileList the checkable display rows that dispFileList rebuilds from it; worker threads and
 * the UI share both. The work, download and data paths come from Intent extras read in
 * initialize_begin, so they must be set before any read or download starts.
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
 * ファイル一覧
 */
public class FileListNISSYA_NEWActivity extends GWebBaseActivity implements FolderSelectDialog.OnFolderSelectDialogListener{
	/**
	 * Wraps one FlashAirFileInfo as a display row and adds two flags: the row's tick state and
	 * whether detail data has already been read into it. The upper-case accessors return the
	 * wrapped info's fields as they are.
	 */
	class ListDetailItem {
		/** チェックON/OFF */
		private boolean _isChecked = false;
		/** 読み込み済みフラグ */
		private boolean mReadKbn = false;
		/** Data */
		private FlashAirFileInfo mDataFlashAirFileInfo;

		public ListDetailItem(FlashAirFileInfo pData) {
			mDataFlashAirFileInfo = pData;
		}

		protected boolean isChecked() {
			return _isChecked;
		}

		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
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
			//深度
			return mDataFlashAirFileInfo.mDepth;
		}

		public boolean getReadKbn() {
			return mReadKbn;
		}

		public void setReadKbn(boolean pReadKbn) {
			mReadKbn = pReadKbn;
		}

		public boolean ISDIRECTORY() {
			return mDataFlashAirFileInfo.isDirectory();
		}

		/**
		 * Tag stored on the row view: pile number, file number, depth and date joined with no
		 * separator. For example, pile "7", file "12", depth "350" and date "X" give "712350X".
		 */
		public String TAGSTRING() {
			return mDataFlashAirFileInfo.mPileNo + mDataFlashAirFileInfo.mFileNo + mDataFlashAirFileInfo.mDepth+ mDataFlashAirFileInfo.mDate;
		}
	}

	/**
	 * 名前に従いソートを行う
	 */
	class NameComparator implements Comparator<ListDetailItem> {

		/* (非 Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(ListDetailItem o1, ListDetailItem o2) {
			// Compares file numbers as strings, with o2 against o1, so sorting gives descending
			// lexicographic order. For example, "9" sorts before "10" because '9' is greater than
			// '1'.
			String str1 =  o1.FILE_NO();
			String str2 =  o2.FILE_NO();

			return str2.compareTo(str1);
		}
	}

	/** ファイル一覧 */
	private List<FlashAirFileInfo> mFlashAirFileList;

	/** 表示用ファイル一覧 */
	private List<ListDetailItem> mDispFileList;

	/** フルパス */
	private static final String EDATA_PATH = "/edata";

	/** データーファイル格納フォルダー名*/
	public static final String SDATA_PATH = "/sdata";

	/**
	 * Request code for WifiSelectActivity; onActivityResult uses it to load the list again after
	 * the user has chosen a network.
	 */
	private static final int REQUEST_ID_WIFICONNECT = 20;
	/**
	 * Request code for the document-tree picker. FolderDlgDisp and onActivityResult both use the
	 * literal 22, which equals this value.
	 */
	public static final int OPEN_DOCUMENT_TREE_REQUEST = 22;
	/** SuperProgressBar Handler メッセージID:開始   */
	protected final int HANDLER_MESSAGE_TYPE_INIT_FINISH = 0;
	/** SuperProgressBar Handler メッセージID:読込み完了   */
	protected final int HANDLER_MESSAGE_TYPE_LISTGET_FINISH = 1;
	/** SuperProgressBar Handler メッセージID:アップロード完了   */
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH = 2;
	/** SuperProgressBar Handler メッセージID:アップロード失敗   */
	protected final int HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR = 3;
	/** SuperProgressBar Handler メッセージID:WIFIの接続をして下さい   */
	protected final int HANDLER_MESSAGE_TYPE_CONNECT_WIFI = 6;
	/** SuperProgressBar Handler メッセージID:ヘッダー（Date）作成完了   */
	protected final int HANDLER_MESSAGE_TYPE_READDETAIL_FINISH = 7;
	/** SuperProgressBar Handler メッセージID:Message更新*/
	protected final int HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE = 8;
	/** SuperProgressBar Handler メッセージID:読込み完了*/
	protected final int HANDLER_MESSAGE_TYPE_READ_FINISH = 9;
	/** SuperProgressBar Handler メッセージID:ファイルなし*/
	protected final int HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND = 10;
	/** SuperProgressBar Handler メッセージID:削除完了*/
	protected final int HANDLER_MESSAGE_TYPE_DELETE_FINISH = 11;
	/** SuperProgressBar Handler メッセージID:削除失敗*/
	protected final int HANDLER_MESSAGE_TYPE_DELETE_ERROR = 12;
	/** SuperProgressBar Handler   */
	private ProgressDialog mProgressDlg;
	/** 遅延処理用 Thread   */
	private Thread mListGetThread;
	/**
	 * Worker for the detail reads; the delete-all menu action also stores its worker thread in
	 * this field.
	 */
	private Thread mReadDetailThread;
	/**
	 * Worker that reads the index from a picked folder or from a picked document tree.
	 */
	private Thread mReadThread;
	/**
	 * Worker that turns Wi-Fi on if needed and then posts HANDLER_MESSAGE_TYPE_CONNECT_WIFI.
	 */
	private Thread mwifiConnectThread;

	/**
	 * Worker started by deleteFileThread for deleting the ticked rows.
	 */
	private Thread mDeleteThread;

	/** コールバック   */
	private MyCallback mCallback;
	/** フラグ  */
	private boolean mFlag;

	/** 接続区分 */
	private int mConnectKbn;
	/**
	 * Value that the third listener of the sleep-policy prompt stores under PREFERENCES_KEY.
	 * checkSetting lowers it by one on each run, so the prompt is skipped for the next ten runs.
	 */
	public static final int START_COUNT = 10;

	/** 設定情報保持 */
	private static final String PREFERENCES_NAME = "showDialog";
	/**
	 * Key in the "showDialog" preferences holding the remaining number of runs before the
	 * sleep-policy prompt may show again.
	 */
	private static final String PREFERENCES_KEY = "startCount";

	/**
	 * Progress or error text that worker threads write before posting
	 * HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE. For BACKUP_UPLOAD_NG it holds the server's message,
	 * which showErrorDialog then displays.
	 */
	private String mStrMsg = "";

	/** キャンセルフラグ */
	private boolean mCancelFlg = false;

	/**
	 * Top-level index read from a picked document tree; each line names one site folder, and that
	 * folder holds its own INDEX_FILE.
	 */
	private static final String GENBAINDEX_FILE = "GenbaIndex.dat";
	/**
	 * Per-folder index; its lines give the entries, and during download the Wi-Fi path reads one
	 * file number per line.
	 */
	private static final String INDEX_FILE = "index.dat";

	/**
	 * Distinct dates offered by the date-select dialog; rebuilt each time the dialog opens and
	 * backs DialogListViewAdapter.
	 */
	private List<DialogListDetailItem> mDialogList;
	/** Index Dlg Tag */
	class DialogListDetailItem {
		/** チェックON/OFF */
		private boolean _isChecked = false;

		/** 日付 */
		private String date;

		/**
		 * Stores the date text exactly as given; the date-select handler compares these strings
		 * for equality with each row's date.
		 */
		public DialogListDetailItem(String pStrDate) {
			date = pStrDate;
		}

		protected boolean isChecked() {
			return _isChecked;
		}

		protected void setChecked(boolean pIsChecked) {
			_isChecked = pIsChecked;
		}

		public String DATE() {	return date; }

		/**
		 * Concatenating with "" turns a null date into the string "null" instead of throwing.
		 */
		public String TAGSTRING() {
			return "" + date;
		}

	}

	/** 指定ディレクトリパス */
	private String mDirPath = "";
	/**
	 * Address opened in a browser by the footer logo's listener.
	 */
	private static final String DRADELOR_HOMEPAGE = "http://www.maker.example/";
	/**
	 * Start time of the current download run in epoch milliseconds. It is the reference instant
	 * for mGpsLocations, both for the GPS fields of each pile and for those in resdata.xml.
	 */
	private long mSekoDateTime;
	/**
	 * Passed to FlashAirUtils.getDetailFileNISSYA_NEW by readDetailFile together with the download
	 * folder.
	 */
	private String mSEKODATA_PATH = "";

	/** PhotoPlus作業用ディレクトリパス */
	private String mPHOTOPLUS_WORK_PATH = "";

	/** PhotoPlus保存ディレクトリパス */
	private String mPHOTOPLUS_DATA_PATH = "";

	/** PhotoPlus作業用ファイルディレクトリパス */
	private String mPHOTOPLUS_WORK_FILE_PATH = "";

	/** PhotoPlus作業用ダウンロードファイルディレクトリパス */
	private String mPHOTOPLUS_DOWNLOAD_PATH = "";

	/**
	 * Pile records of the current ticked row. downLoadFileListThread recreates this list for each
	 * row, and both XML writers read it, so each upload describes one row's sdata files.
	 */
	private List<PileData> mPileDataList;
	/**
	 * Last stage reached by downLoadFileListThread. showErrorDialog picks its text from it, and
	 * the DOWNLOAD_FINISH case treats only UPLOAD_OK and BACKUP_UPLOAD_OK as success.
	 */
	private FlashAirUtils.UploadStatus mUploadStatus;

	/**
	 * Tree URI returned by the document picker; the read, download and copy steps resolve
	 * documents under it.
	 */
	private Uri mTreeUri;
	/**
	 * Main list view; dispFileList sets it and binds a new ListViewAdapter to it.
	 */
	private ListView mListView;
	/**
	 * Base names, with ".csv" removed, of the files in the picked folder's sdata; getUsbIndex
	 * keeps only index lines whose file number is in this list.
	 */
	private List<String> mSDATANameList;
	/**
	 * Per-row sdata/edata documents used by readDetailFileUsb and deleteFileThread, looked up at
	 * the same position as the row in mDispFileList.
	 */
	private List<DocumentList> mDocumentList;
	/**
	 * Becomes non-null once a picked tree contains a listed site folder; download and delete then
	 * use the document API instead of mDirPath.
	 */
	private DocumentFile mPickedDir = null;

	/**
	 * onResume clears this flag; the wait loop in initialize_begin watches it.
	 */
	private boolean mInitFlag = true;

	/**
	 * Unique ID from the Intent, written to resdata.xml and passed to the backup sender.
	 */
	private String mPhoto_unique_id;

	/* (非 Javadoc)
	 * @see jp.co.dradelor.gweb.apps.base.GWebBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The base class runs before the layout is set.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_nissya_new);

		// The screen stays on while this activity lives; onDestroy clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Removes any leftover work folder at mPHOTOPLUS_WORK_PATH before reading starts.
		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// This reading dialog stays up until a handler message, a picker result or a connect step
		// dismisses it. It is not cancelable, so touching outside it or pressing Back does not
		// close it; onKeyDown handles Back instead.
		mProgressDlg = ProgressDialog.show(
				this,
				"",
				getText(R.string.message_reading),
				true, false);

		mProgressDlg.setCancelable(false);



	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Lets the busy-wait loop in initialize_begin end before its 3000 ms timeout.
		mInitFlag = false;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Drops the process network binding and unregisters MyCallback, then clears the screen-on
		// flag and deletes the work folder.
		resetDefaultNetwork();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		File file = new File(mPHOTOPLUS_WORK_PATH);
		if (file.exists()) {
			FileAccess.deleteFile(file);
		}

		// Deletes the upload work folder left by InternetAccess; the reference is cleared only
		// when a folder name was present.
		if (mInternetAccess != null) {
			if (mInternetAccess.getWorkFolder() != null && !mInternetAccess.getWorkFolder().equals("")) {
				FileAccess.deleteFile(new File(mInternetAccess.getWorkFolder()));
				mInternetAccess=null;
			}
		}
		super.onDestroy();
	}



	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Closes any dialog still showing from before the sub-activity ran; every branch below
		// decides for itself what to show next.
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}

		// On API 21 and later, the Wi-Fi network is requested through MyCallback instead of
		// checking NetworkInfo. Setting mFlag to true makes getFileList's worker wait until
		// onAvailable binds the process, or until 10 seconds pass.
		if (requestCode == REQUEST_ID_WIFICONNECT) {

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (21 <= android.os.Build.VERSION.SDK_INT) {
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}

				// Clears the old binding and unregisters mCallback before registering it again.
				resetDefaultNetwork();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);

				// Enables the list buttons and loads with kbn 1; if that load fails, an empty list
				// is shown instead of reopening network selection.
				if (mCallback != null) {
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(true);
					getFileList(1);
				} else {
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<ListDetailItem>();
					//ＷＩＦＩ接続エラーです。
					MessageDialog.showAlertDialog(
							this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									setResult(0);
									dialog.dismiss();

								}
							});
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(false);
					dispFileList();
				}
			} else {
				// Below API 21, the Wi-Fi NetworkInfo alone decides between loading the list and
				// showing an empty list with an error dialog.
				if (mWifi.isConnected()) {
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(true);
					getFileList(1);
				} else {
					// Empty lists make dispFileList draw nothing and make later loops over
					// mDispFileList see zero rows.
					mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
					mDispFileList = new ArrayList<ListDetailItem>();
					//ＷＩＦＩ接続エラーです。
					MessageDialog.showAlertDialog(
							this,
							getText(R.string.common_alert_title_error),
							getText(R.string.common_message_wifi_connect_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									setResult(0);
									dialog.dismiss();

								}
							});
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(false);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(false);
					dispFileList();
				}
			}
		} else if(requestCode == 22) {
			mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
			mDispFileList = new ArrayList<ListDetailItem>();

			// Cancelled pick: the four list buttons are disabled, a toast is shown and the empty
			// list is drawn.
			if(resultCode != Activity.RESULT_OK){
				((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(false);
				//キャンセルされました
				Toast toast = Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT);
				toast.show();
				dispFileList();
			} else {
				mProgressDlg = ProgressDialog.show(
						this, "",
						getText(R.string.message_reading),
						true, false);

				mProgressDlg.setCancelable(false);
				// resultData is read only on RESULT_OK, where it carries the picked tree.
				mTreeUri = resultData.getData();
				// Worker: scans the top level of the tree for GENBAINDEX_FILE and for subfolders,
				// then copies the index into the download folder. For each index line it copies
				// that site folder's INDEX_FILE and builds one FlashAirFileInfo from it. It posts
				// READ_FINISH or READ_FILE_NOTFOUND at the end.
				mReadThread = new Thread(new Runnable() {
					@SuppressLint("NewApi")
					public void run() {
						mPickedDir = null;
						boolean indexFlg = false;
						Uri genbaIndexUri = null;
						Uri indexUri = null;
						ArrayList<DocumentFile> documentList = new ArrayList<>();
						DocumentFile[] dir = DocumentFile.fromTreeUri(FileListNISSYA_NEWActivity.this, mTreeUri).listFiles();
						for(DocumentFile document:dir){
							if(document.getName().equals(GENBAINDEX_FILE)){
								genbaIndexUri = document.getUri();
								indexFlg = true;
							}
							if(document.isDirectory()){
								documentList.add(document);
							}
						}
						if(indexFlg == true){
							File GenbaIndexFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + GENBAINDEX_FILE);
							copyFile(genbaIndexUri, GenbaIndexFile);
							BufferedReader brReader = null;
							BufferedReader brIndexReader = null;
							try {
								// The top-level index is decoded as Shift-JIS. On each line, the
								// first space-separated field is the folder name and the second is
								// the file number. For example, "A01 12" gives folder "A01" and
								// file number "12".
								brReader
								= new BufferedReader(new InputStreamReader(new FileInputStream(GenbaIndexFile.getAbsolutePath()), "Shift-JIS"));

								String line;
								while((line = brReader.readLine()) != null) {
									String[] dirName = line.split(" ");
									// Skips lines whose folder name resolves outside the download
									// folder, such as "../x"; isInsideDir compares canonical
									// paths.
									if (!isInsideDir(mPHOTOPLUS_DOWNLOAD_PATH, mPHOTOPLUS_DOWNLOAD_PATH + dirName[0])) {
										continue;
									}
									String datPath = dirName[0] + "/" + INDEX_FILE;
									// Creates the local mirror folder for this site so that its
									// INDEX_FILE can be copied into it.
									File filepath = new File(mPHOTOPLUS_DOWNLOAD_PATH + dirName[0]);
									if (!filepath.exists()){
										filepath.mkdir();
									}
									// Searches the collected subfolders by exact name; the first
									// match is used and the search stops there.
									for(int i =0; i < documentList.size();++i){
										DocumentFile document = documentList.get(i);
										if(document.getName().equals(dirName[0])){
											// mPickedDir marks that the rows come from the picked
											// tree; downLoadFileUsbDocument finds each row's folder.
											mPickedDir = document;
											// Looks for the folder's INDEX_FILE by exact name
											// among its direct children.
											DocumentFile[] documents = document.listFiles();
											for(DocumentFile src:documents){
												if(src.getName().equals(INDEX_FILE)){
													indexUri =src.getUri();
													break;
												}
											}
											File IndexFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + datPath);
											copyFile(indexUri, IndexFile);
											// The per-folder index is read with the platform
											// default charset, not the Shift-JIS used for the
											// top-level index.
											brIndexReader
											= new BufferedReader(new FileReader(new File(mPHOTOPLUS_DOWNLOAD_PATH + datPath)));

											// Each line replaces info, so only the last line of
											// the per-folder index is kept, and an empty index
											// leaves the default-constructed object. The "10"
											// argument is passed to the FlashAirFileInfo
											// constructor unchanged.
											FlashAirFileInfo info = new FlashAirFileInfo();
											while((line = brIndexReader.readLine()) != null) {
												info = new FlashAirFileInfo(line, "10");
											}
											// Folder name and file number are set from the
											// top-level index line.
											info.setDirNm(dirName[0]);
											info.setFileNo(dirName[1]);
											mFlashAirFileList.add(info);

											brIndexReader.close();
											break;
										}
									}
								}
								// The finally block closes both readers quietly even after an
								// exception; any entries added before that point are kept.
								brReader.close();
							} catch(Exception e) {
								e.printStackTrace();
							} finally {
								FileAccess.closeQuietly(brIndexReader);
								FileAccess.closeQuietly(brReader);
							}
							// An empty result, whether no folder matched or the first line threw,
							// disables the buttons through READ_FILE_NOTFOUND.
							if(mFlashAirFileList.size() == 0){
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
							} else {
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);
							}
						} else {
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						}
					}
				});
				mReadThread.start();
			}
		}
	}

	@Override
	protected void initialize_begin() {
		mDataSystem = getDataSystem();

		// "USB" selects 1 and "FlashAir" selects 2; any other value leaves mConnectKbn at 0. A
		// missing extra makes the equals call throw NullPointerException.
		final String strConKbn = getIntent().getStringExtra("ConnectKbn");
		if(strConKbn.equals("USB")){
			mConnectKbn = 1;
		} else if(strConKbn.equals("FlashAir")) {
			mConnectKbn = 2;
		}

		// Paths, IDs and project fields all come from the launching Intent and are used without
		// checks.
		mPHOTOPLUS_WORK_PATH = getIntent().getStringExtra("work_path");
		mPHOTOPLUS_DATA_PATH = getIntent().getStringExtra("data_path");
		mPhoto_unique_id = getIntent().getStringExtra("unique_id");
		mPhoto_userid = getIntent().getStringExtra("userid");
		mPHOTO_PROJECTNO=getIntent().getStringExtra("projectno");
		mPHOTO_PROJECTNM=getIntent().getStringExtra("projectnm");
		mPHOTO_PROJECTADDRESS=getIntent().getStringExtra("projectaddress");
		// These folders are formed by plain concatenation, so work_path must end with a separator.
		// For example, "/w/" gives "/w/DOWNLOAD/" and "/w/file/".
		mPHOTOPLUS_DOWNLOAD_PATH =mPHOTOPLUS_WORK_PATH + "DOWNLOAD/";
		mPHOTOPLUS_WORK_FILE_PATH = mPHOTOPLUS_WORK_PATH + "file/";

		mFinishFlg = false;

		//GPS座標取得関係 初期化
		mBeginLocating = true;
		// Starts GPS collection so that a fix near mSekoDateTime can be asked for later.
		mGpsLocations = new GpsLocations();
		mToUseGpsLocating = true;

		// Spins until onResume clears mInitFlag or 3000 ms have passed, whichever comes first.
		long start = System.currentTimeMillis();
		while (mInitFlag) {
			long end = System.currentTimeMillis();
			if ((end - start) > 3000) {
				mInitFlag = false;
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void initialize_end() {
		// Sets the title to the app name followed by "[Ver." and the package version name; if the
		// package is not found, the title is left as it was.
		String packegeName = getPackageName();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packegeName,
					PackageManager.GET_META_DATA);
			setTitle(new StringBuilder()
			.append(getString(R.string.app_name))
			.append("[Ver.")
			.append(packageInfo.versionName)
			.append("]").toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((Button)findViewById(R.id.FileListNISSYA_newBtnBack)).setOnClickListener(OnBtnBackClick);
		((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setOnClickListener(OnBtnDownLoadClick);
		((Button)findViewById(R.id.FileListNISSYA_newBtnConnect)).setOnClickListener(OnBtnConnectClick);
		((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setOnClickListener(OnBtnSelectAllClick);
		((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setOnClickListener(OnBtnSelectDateClick);
		((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setOnClickListener(OnBtnReleaseAllClick);
		((ImageView)findViewById(R.id.FileListNISSYA_newImageFooterLogo)).setOnClickListener(OnImgFooterLogoClick);

		// GPS indicator view handed to the base class's field.
		mGpsIndicator = (TextView) findViewById(R.id.PictureTextViewGpsIndicator);

		// May show the Wi-Fi sleep-policy prompt; see checkSetting for when it appears.
		checkSetting();
		
		// USB path: relabels the connect button and creates the work and download folders. mkdir
		// makes one level only, so the parent of the work path must already exist. It then opens
		// the folder chooser.
		if (mConnectKbn == 1) {
			((Button)findViewById(R.id.FileListNISSYA_newBtnConnect)).setText(R.string.filelist_btn_usb);
			File filepath = new File(mPHOTOPLUS_WORK_PATH);
			if (!filepath.exists()){
				filepath.mkdir();
			}
			File filepath2 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
			if (!filepath2.exists()){
				filepath2.mkdir();
			}

			FolderDlgDisp();
		} else{
			// Wi-Fi path: on API 21 and later it registers MyCallback and sets mFlag, so
			// getFileList waits until the process is bound to Wi-Fi.
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (21 <= Build.VERSION.SDK_INT) {
				mFlag = true;
				if (mCallback == null) {
					mCallback = new MyCallback();
				}

				resetDefaultNetwork();
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				connManager.registerNetworkCallback(networkRequest, mCallback);
	        }

	        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

	        // On API 21 and later mCallback is non-null here, so Wi-Fi only needs to be enabled.
	        // Below 21, the Wi-Fi NetworkInfo must also report connected.
	        if(wifi.isWifiEnabled() && (mWifi.isConnected() || mCallback != null)){
    			if (mProgressDlg != null && mProgressDlg.isShowing()) {
    				mProgressDlg.dismiss();
    			}
	        	// With kbn 0, a failed index read makes getFileList enable Wi-Fi and open
	        	// WifiSelectActivity.
	        	getFileList(0);
	        } else{
		        // Otherwise Wi-Fi is enabled on a worker, which waits 3 seconds for it to come up.
		        // The finally block posts CONNECT_WIFI even if enabling threw, and that case opens
		        // WifiSelectActivity.
		        mwifiConnectThread = new Thread(new Runnable()
				{
					@Override
					public void run() {
						try{
					        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					        if( ! wifi.isWifiEnabled()){
					            wifi.setWifiEnabled(true);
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

	private void wifiConnectDisp(int pKbn){

		// Starts WifiSelectActivity with KIDO_KBN; the result returns to onActivityResult with
		// REQUEST_ID_WIFICONNECT. Callers here pass 1 after a failed or needed connection and 0
		// from the connect button.
		final Intent wifintent = new Intent(FileListNISSYA_NEWActivity.this, WifiSelectActivity.class);
		wifintent.putExtra("KIDO_KBN", pKbn);
		startActivityForResult(wifintent, REQUEST_ID_WIFICONNECT);

	}


	private void downLoadFile() {
		boolean bCheck = false;
		// mSelectCnt becomes the second argument of the progress text in downLoadFileListThread,
		// so it must be counted before the worker starts.
		mSelectCnt = 0;

		// 選択件数を数える
		for(int i = 0; i < mDispFileList.size(); i++) {
			ListDetailItem ldi = mDispFileList.get(i);
			if(ldi.isChecked()){
				bCheck = true;
				mSelectCnt++;
			}
		}

		if (bCheck == false) {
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
			String sendMsg;
			// The confirmation text depends on the backup-send flag, which also decides the upload
			// branch in downLoadFileListThread.
			if(mDataSystem.getBackupSendFllg()){
				sendMsg =   (String) getText(R.string.filelist_message_send_confirm_file_backup_download);
			} else {
				sendMsg = (String) getText(R.string.filelist_message_send_confirm_file_download);
			}

			MessageDialog.showConfirmYesDialog(
				this,
				getText(R.string.common_alert_title_question),
				sendMsg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Creates the work file folder and the data folder before the worker
						// starts; the worker writes into both.
						File filepath = new File(mPHOTOPLUS_WORK_FILE_PATH);
						if (!filepath.exists()){
							filepath.mkdir();
						}
						File filepath1 = new File(mPHOTOPLUS_DATA_PATH);
						if (!filepath1.exists()){
							filepath1.mkdir();
						}
						downLoadFileListThread();

					}
				}
			);
		}
	}

	private void deleteFile() {
		// Checks only that at least one row is ticked, then confirms and runs deleteFileThread;
		// the selection count is not recorded.
		boolean bCheck = false;

		// 選択有無を確認する
		for (int i = 0; i < mDispFileList.size(); i++) {
			final ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
			if (ldi.isChecked()) {
				bCheck = true;
			}
		}

		if (bCheck == false) {
			MessageDialog.showAlertDialog(
				this,
				getText(R.string.common_alert_title_warning),
				getText(R.string.filelist_message_file_notselect_delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		} else {
			//◆選択されたデータファイルを削除します。よろしいですか？
			MessageDialog.showConfirmYesDialog(
				this,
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


	/** {@inheritDoc} */
	@Override
	protected void dispDataRefresh() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean blnRet = false;

		// Back turns Wi-Fi off; on API 21 and later setMobileNetwork finishes the activity and
		// sets mFinishFlg. Other keys return false, so the system handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}

			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			if (21 <= Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
			blnRet = true;
		}
		return blnRet;
	}

	/** オプションメニュー：戻る   */
	private final int MENU_BACK = Menu.FIRST + 1;
	/** オプションメニュー：ダウンロード   */
	private final int MENU_DOWNLOAD = Menu.FIRST + 2;
	/** オプションメニュー：全選択   */
	private final int MENU_SELECTALL = Menu.FIRST + 3;
	/** オプションメニュー：全解除   */
	private final int MENU_AllRELEASEALL = Menu.FIRST + 4;
	/** オプションメニュー：日付選択   */
	private final int MENU_DATESELECT = Menu.FIRST + 5;
	/** オプションメニュー：接続   */
	private final int MENU_CONNECT = Menu.FIRST + 6;
	/** オプションメニュー：ＦlashAirファイル削除   */
	private final int MENU_DELETE = Menu.FIRST + 7;


	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		super.onCreateOptionsMenu(pMenu);
		// Items are added in button order. onPrepareOptionsMenu relies on positions 0 to 5
		// matching these adds.
		pMenu.add(Menu.NONE, MENU_BACK, 0, getString(R.string.common_btn_exit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		pMenu.add(1, MENU_DOWNLOAD, 1, getString(R.string.filelist_btn_download)).setIcon(android.R.drawable.ic_menu_set_as);
		pMenu.add(2, MENU_SELECTALL, 2, getString(R.string.filelist_btn_select_all)).setIcon(android.R.drawable.ic_menu_agenda);
		pMenu.add(3, MENU_AllRELEASEALL, 3, getString(R.string.filelist_btn_release_all)).setIcon(android.R.drawable.ic_menu_agenda);
		pMenu.add(4, MENU_DATESELECT, 4, getString(R.string.filelist_btn_select_date)).setIcon(android.R.drawable.ic_menu_agenda);
		// The connect item's label follows mConnectKbn, and the delete-all item exists only for
		// kbn 2.
		if(mConnectKbn == 1) {
			pMenu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_usb)).setIcon(android.R.drawable.ic_menu_add);
		} else if(mConnectKbn == 2) {
			pMenu.add(5, MENU_CONNECT, 5, getString(R.string.filelist_btn_wifi)).setIcon(android.R.drawable.ic_menu_add);
			pMenu.add(6, MENU_DELETE, 6, getString(R.string.filelist_btn_file_delete)).setIcon(android.R.drawable.ic_menu_agenda);
		}
	
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);
		// Each item at positions 0 to 5 copies the enabled state of its button. Position 6, the
		// delete-all item, falls to default and keeps its state.
		for (int i = 0; i < pMenu.size(); i++) {
			switch (i) {
			// 戻る
			case 0:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnBack)).isEnabled());
				break;

			// ダウンロード
			case 1:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).isEnabled());
				break;

			// 全選択
			case 2:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).isEnabled());
				break;

			// 全解除
			case 3:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).isEnabled());
				break;

			// 日付選択
			case 4:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).isEnabled());
				break;

			// ＵＳＢ接続
			case 5:
				pMenu.getItem(i).setEnabled(((Button)findViewById(R.id.FileListNISSYA_newBtnConnect)).isEnabled());
				break;
			default:
				break;
			}
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean blnResult = false;
		// Every item except delete triggers its button's listener through performClick, so menu
		// and button share one action.
		switch(item.getItemId()){
		//閉じる
		case MENU_BACK:
			((Button)findViewById(R.id.FileListNISSYA_newBtnBack)).performClick();
			blnResult = true;
			break;
		//ダウンロード
		case MENU_DOWNLOAD:
			((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).performClick();
			blnResult = true;
			break;
		//全選択
		case MENU_SELECTALL:
			((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).performClick();
			blnResult = true;
			break;
		//全解除
		case MENU_AllRELEASEALL:
			((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).performClick();
			blnResult = true;
			break;
		//日付選択
		case MENU_DATESELECT:
			((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).performClick();
			blnResult = true;
			break;

		//接続
		case MENU_CONNECT:
			((Button)findViewById(R.id.FileListNISSYA_newBtnConnect)).performClick();
			blnResult = true;
			break;

		// FlashAirファイル削除
		case MENU_DELETE:
			// Delete-all asks for confirmation. On yes, FlashAirUtils.deleteAllFiles("/") runs on
			// a worker, and the result is posted as DELETE_FINISH or DELETE_ERROR.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.filelist_message_confirm_delete_flashair)
			.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
				@Override
						public void onClick(DialogInterface dialog, int id) {
							Toast toast = Toast.makeText(FileListNISSYA_NEWActivity.this,
									R.string.filelist_message_cancel, Toast.LENGTH_SHORT);
							toast.show();
						}
			}).setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							mProgressDlg = ProgressDialog.show(
									FileListNISSYA_NEWActivity.this,
									"",
									getText(R.string.message_deleting),
									true, false);
							mProgressDlg.setCancelable(false);
							mReadDetailThread = new Thread(new Runnable(){
								public void run() {
									Boolean result =  FlashAirUtils.deleteAllFiles("/");
									if(result.booleanValue() == true){
										mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_FINISH);
									} else {
										mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_DELETE_ERROR);
									}
								}});
							mReadDetailThread.start();
						}
					});
			builder.show();
			blnResult = true;
			break;

		default:
			blnResult = super.onOptionsItemSelected(item);
			break;

		}
		return blnResult;
	}

	/**
	 *  エラーダイアログ表示
	 */
	private void showErrorDialog(){
		// Picks the text by mode. In delete mode it depends on the connection kind; otherwise it
		// depends on the stage left in mUploadStatus. For example, a throw in savePileListXML
		// leaves ANALYSIS, and a failed zip leaves UPLOAD_PREP.
		String errMsg = "";
		if(mDeleteMode) {
			if(mConnectKbn == 1) {
				errMsg = getText(R.string.message_usb_delete_error).toString();
			} else if(mConnectKbn == 2) {
				errMsg = getText(R.string.message_flashair_delete_error).toString();
			}
		} else {
			// Here mUploadStatus is set only by downLoadFileListThread. BACKUP_UPLOAD_NG shows the
			// server text kept in mStrMsg, and statuses not listed give an empty message.
			switch(mUploadStatus) {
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
				default:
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
						// Closing the error dialog ends the activity.
						finish();
					}
				});

	}

	/**
	 * ファイル一覧を取得
	 */
	private void getFileList( final int kbn) {
		//「ＦｌａｓｈＡｉｒからファイルを読込中です。」
		mProgressDlg = ProgressDialog.show(
						this, "",
						getText(R.string.message_reading),
						true, false);

		// The dialog is not cancelable; the worker's outcome or the handler dismisses it.
		mProgressDlg.setCancelable(false);
		// kbn chooses the reaction to a null list. 0 enables Wi-Fi and opens WifiSelectActivity, 1
		// shows an empty list, and 2 only closes the dialog.
		mListGetThread = new Thread(new Runnable()
		{
			public void run() {
				try {
					long start = System.currentTimeMillis();
					// Waits for MyCallback.onAvailable to clear mFlag after binding to Wi-Fi,
					// giving up after 10000 ms. If mFlag is already false, the loop is skipped.
					while (mFlag) {
						long end = System.currentTimeMillis();
						if ((end - start) > 10000) {
							mFlag = false;
						}
					}

					File filepath = new File(mPHOTOPLUS_WORK_PATH);
					if (!filepath.exists()){
						filepath.mkdir();
					}
					File filepath1 = new File(mPHOTOPLUS_DOWNLOAD_PATH);
					if (!filepath1.exists()){
						filepath1.mkdir();
					}
					// FlashAirUtils.getGenbaIndexFile fills the download folder and returns the
					// entries; a null return is treated as a connection failure.
					mFlashAirFileList = FlashAirUtils
						.getGenbaIndexFile(GENBAINDEX_FILE, mPHOTOPLUS_DOWNLOAD_PATH);
				} finally {

					// On success the handler is reached through runOnUiThread; it dismisses the
					// dialog and calls dispFileList.
					if (mFlashAirFileList != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_LISTGET_FINISH);
							}
						});

					} else {
						//WIFI接続エラー
						if(kbn == 0) {
					        // Runs on the worker: turns Wi-Fi on if it is off, waits 3 seconds,
					        // closes the reading dialog and opens WifiSelectActivity with KIDO_KBN
					        // 1.
					        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					        if( ! wifi.isWifiEnabled()){
					            wifi.setWifiEnabled(true);
					            try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
								}
					        }

							mProgressDlg.dismiss();
							wifiConnectDisp(1);
						} else if(kbn == 1) {
							// Replaces both lists with empty ones before redrawing on the UI
							// thread.
							mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
							mDispFileList = new ArrayList<ListDetailItem>();
							runOnUiThread(new Runnable() {
								public void run() {
									mProgressDlg.dismiss();
									dispFileList();
								}
							});
						} else if(kbn == 2) {
							mProgressDlg.dismiss();
						}
					}
				}
			}
		});
		mListGetThread.start();
	}

	@SuppressLint("NewApi")
	private void downLoadFileListThread(){

		//「ＦｌａｓｈＡｉｒからファイルを取得しています。」
		mProgressDlg = ProgressDialog.show(
			this, "",
			getText(R.string.message_downloading),
			true, false);

		mProgressDlg.setCancelable(false);

		// Fixed once per run, so every pile of this run asks mGpsLocations about the same instant.
		mSekoDateTime = System.currentTimeMillis();
		mPileDataList = new ArrayList<PileData>();


		// The worker makes two passes over mDispFileList. The first copies each ticked row's files
		// into mPHOTOPLUS_WORK_FILE_PATH/<dir>/sdata and edata. The second, for each ticked row,
		// writes both XML files, zips them, keeps copies and uploads. An exception posts
		// DOWNLOAD_ERROR. A rejected plain upload breaks with bResult still true and so posts
		// DOWNLOAD_FINISH with UPLOAD_NG.
		mListGetThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = true;
				int cnt = 0;
				// Status moves from DOWNLOADING to ANALYSIS, UPLOAD_PREP, UPLOADING and then a
				// result. On failure it therefore names the last stage reached.
				mUploadStatus  = UploadStatus.DOWNLOADING;
				try{

					/** ファイルをダウンロードする。 */
					for(int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						// Every row is checked, ticked or not; a folder name resolving outside
						// either the work or the download folder aborts the whole run with
						// IOException.
						if (!isInsideDir(mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_WORK_FILE_PATH + ldi.mDataFlashAirFileInfo.mDirNm)
								|| !isInsideDir(mPHOTOPLUS_DOWNLOAD_PATH, mPHOTOPLUS_DOWNLOAD_PATH + ldi.mDataFlashAirFileInfo.mDirNm)) {
							throw new IOException();
						}
						if(ldi.isChecked()){
							String workpath = mPHOTOPLUS_WORK_FILE_PATH + ldi.mDataFlashAirFileInfo.mDirNm;
							File dir = new File(workpath);
							if (!dir.exists()){
								dir.mkdir();
							}
							String sdatapath = workpath + SDATA_PATH;
							File dir1 = new File(sdatapath);
							if (!dir1.exists()){
								dir1.mkdir();
							}
							String edatapath = workpath + EDATA_PATH;
							File dir2 = new File(edatapath);
							if (!dir2.exists()){
								dir2.mkdir();
							}

							// cnt counts ticked rows only; the third ticked row of five gives
							// arguments 3 and 5.
							cnt++;
							mStrMsg = MessageFormat.format(getString(R.string.message_downloading_cnt), cnt, mSelectCnt);
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							// USB rows copy from the picked tree when mPickedDir is set, or else
							// from mDirPath; with neither set, no files are copied. Wi-Fi rows
							// fetch the files listed in the row's downloaded index.dat.
							if (mConnectKbn == 1) {
								if (mPickedDir != null) {
									downLoadFileUsbDocument(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								} else if (!mDirPath.equals("")) {
									downLoadFileUsb(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH);
								}
							} else if (mConnectKbn == 2) {
								downLoadFileFlashAir(ldi.getFlashAirFileInfo(), mPHOTOPLUS_WORK_FILE_PATH, mPHOTOPLUS_DOWNLOAD_PATH);
							}
						}
						// Runs for every row, ticked or not, copying its index.dat from the
						// download folder into the work file folder.
						FileAccess.copyFile(mPHOTOPLUS_DOWNLOAD_PATH + ldi.mDataFlashAirFileInfo.mDirNm +"/" + "index.dat", mPHOTOPLUS_WORK_FILE_PATH + ldi.mDataFlashAirFileInfo.mDirNm + "/" + "index.dat");
					}

					for(int i = 0; i < mDispFileList.size(); i++) {
						ListDetailItem ldi = mDispFileList.get(i);
						if(ldi.isChecked()){
							// Reset for each ticked row, so the XML files and the upload describe
							// that row alone.
							mPileDataList = new ArrayList<PileData>();
							File dir = new File(mPHOTOPLUS_WORK_FILE_PATH + ldi.mDataFlashAirFileInfo.mDirNm +"/sdata");
							// listFiles returns null when sdata is not a directory; iterating over
							// it then throws, and the run ends as DOWNLOAD_ERROR.
							File[] files = dir.listFiles();
							for (File file:files){
								PileData data = FlashAirUtils.getPileDataNISSYA_new(file.getPath());
								// With no fix for mSekoDateTime, the GPS text fields are blanked
								// and the satellite count is set to 0.
								if (mGpsLocations.getLocationInfo(mSekoDateTime) == false){
									//位置情報が取得できない場合は空白とする。
									data.setGPS_LATITUDE("");
									data.setGPS_LONGITUDE("");
									data.setGPS_SATELLITECNT(0);
									data.setGPS_DATE("");
								} else{
									data.setGPS_LATITUDE(mGpsLocations.getGPS_LATITUDE());
									data.setGPS_LONGITUDE(mGpsLocations.getGPS_LONGITUDE());
									data.setGPS_SATELLITECNT(mGpsLocations.getGPS_SATELLITECNT());
									data.setGPS_DATE(mGpsLocations.getLOADDATE());
								}
								mPileDataList.add(data);
							}

							mUploadStatus = UploadStatus.ANALYSIS;
							mStrMsg = getText(R.string.message_analysis).toString();
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							Date date = new Date();
							SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							// fileNm is the current time to the millisecond in yyyyMMddHHmmssSSS
							// form. It names the zip and the data subfolder, and it is the kouban
							// when there is no project number.
							String fileNm = f.format(date);

							//工番がない場合fileNmを代わりとする
							String kouban;
							// An empty project number from the Intent is replaced by fileNm; a
							// null one would throw here.
							if (mPHOTO_PROJECTNO.equals("")){
								kouban = fileNm;
							} else{
								kouban = mPHOTO_PROJECTNO;
							}

							// Both XML files are written to mPHOTOPLUS_WORK_PATH with SendStatus
							// 0. After a successful plain upload, resdata.xml is written again
							// with 1.
							savePileListXML();
							saveResDataXML(kouban,fileNm+".zip",false);

							mUploadStatus = UploadStatus.UPLOAD_PREP;
							mStrMsg = getText(R.string.message_upload_prep).toString();
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
							// Drops the Wi-Fi binding and turns Wi-Fi off. The loop then polls the
							// mobile NetworkInfo for up to 10000 ms, and it ends at once when no
							// mobile network info exists.
							resetDefaultNetwork();

					        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

							wifi.setWifiEnabled(false);

							NetworkInfo mobile = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
									.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							//モバイルネットワークがつながっていなかったら、接続できるまで待つ
							long start = System.currentTimeMillis();
					        while(mobile != null && !mobile.isConnected())
					        {
								mobile = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
								long end = System.currentTimeMillis();
								if ((end - start) > 10000) {
					        		break;
					        	}
					        }

							//指定ディレクトリにあるデータをZipして、アップロードする。
							ZipUtil.ZipFolder2(mPHOTOPLUS_WORK_FILE_PATH + ldi.mDataFlashAirFileInfo.mDirNm, mPHOTOPLUS_WORK_PATH + fileNm+".zip");

							//アップロード先パス作成
							File file = new File(mDataSystem.getSendWorkPath());
							if (file.exists() == false) {
								file.mkdir();
							}

							//バックアップ送信フラグが「する」の場合もあるので保存
							//アップロードファイル(フルパス)
							String strSendFile = mDataSystem.getSendWorkPath() + fileNm + ".zip";

							//GUIDの作成
							UUID uniqueid = UUID.randomUUID();
							//個別にフォルダを作成する
							String strWorkPath = mDataSystem.getSendWorkPath() + uniqueid.toString();
							file = new File(strWorkPath);
							if (file.exists() == false) {
								file.mkdir();
							}

							//作業フォルダのファイルを指定フォルダにコピー
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm+".zip", strWorkPath + "/" + fileNm + ".zip");
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", strWorkPath + "/pilelist.xml");
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", strWorkPath + "/resdata.xml");

							//データーフォルダに保存する。
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + fileNm+".zip", mPHOTOPLUS_DATA_PATH + fileNm +"/" + fileNm + ".zip");
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "pilelist.xml", mPHOTOPLUS_DATA_PATH + fileNm +"/pilelist.xml");
							FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm +"/resdata.xml");

							ZipUtil.ZipFolder2(strWorkPath, strSendFile);
							mStrMsg = getText(R.string.message_uploading).toString();
							mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

							mUploadStatus = UploadStatus.UPLOADING;
							// With the backup flag on, DataBackupSend sends the zip and replies
							// with JSON. A resultCd of "00" is success; anything else stores the
							// server message and stops the loop with bResult false, so the error
							// dialog shows that message.
							if(mDataSystem.getBackupSendFllg() == true){


								DataBackupSend dataBackupSend = new DataBackupSend();
								JSONObject json = new JSONObject(dataBackupSend.sendBackupSetting(uniqueid, strSendFile,
																					 mDataSystem,
																					 mPhoto_unique_id,
																					 mPhoto_userid,
																					 mPHOTO_PROJECTNO));
								if (json.getString("resultCd").equals("00")){
									bResult = true;
									mUploadStatus  = UploadStatus.BACKUP_UPLOAD_OK;
								} else{
									bResult = false;
									mUploadStatus  = UploadStatus.BACKUP_UPLOAD_NG;
									mStrMsg = json.getString("message");
									break;
								}
							} else{
								// Otherwise the zip is uploaded with its MD5 hash and fixed
								// parameters. Any return other than "0" records UPLOAD_NG and
								// stops the loop, and DOWNLOAD_FINISH is still posted.
								String hashValue = ComputeHash.ComputeFileHashMD5(strSendFile);
								HashMap<String, String> paraMapFile = new HashMap<String, String>();
								paraMapFile.put("mode", "usdata");
								paraMapFile.put("hash", hashValue);
								paraMapFile.put("dkey", "0");
								paraMapFile.put("upfilenm",fileNm+".zip");
								mInternetAccess = new InternetAccess(mDataSystem, true);
								if (!"0".equals(mInternetAccess.uploadFile(strSendFile, paraMapFile, true))) {

									mUploadStatus  = UploadStatus.UPLOAD_NG;
									break;
								} else {
									mUploadStatus  = UploadStatus.UPLOAD_OK;
								}

								// After success, resdata.xml is written again with SendStatus 1
								// and copied to the data folder again; the copy in the send folder
								// keeps 0.
								if (mUploadStatus == UploadStatus.UPLOAD_OK) {
									saveResDataXML(kouban,fileNm+".zip",true);
									FileAccess.copyFile(mPHOTOPLUS_WORK_PATH + "resdata.xml", mPHOTOPLUS_DATA_PATH + fileNm +"/resdata.xml");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally {
					// bResult is false only after an exception or a rejected backup; either one
					// posts DOWNLOAD_ERROR.
					if (bResult == true) {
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

	/**
	 * ファイルダウンロード
	 * @param fileInfo 対象ファイル情報
	 * @param workPath ダウンロード先
	 * @param srcPath index.datの格納先
	 * @throws IOException
	 */
	private void downLoadFileFlashAir(FlashAirFileInfo fileInfo, String workPath, String srcPath) throws IOException{
		// Fetches the CSV and the E-prefixed dat for every line of the row's downloaded index.dat.
		// Every failure, including the IOExceptions thrown below, is printed and rethrown as a
		// bare IOException, so the caller stops.
		BufferedReader brReader = null;
		try {
			brReader
			= new BufferedReader(new FileReader(new File(srcPath + fileInfo.mDirNm +"/index.dat")));

			String line;
			while((line = brReader.readLine()) != null) {
				// The file number is the text before the first comma, trimmed, so " 12 ,x" gives
				// "12". A line with no comma makes substring throw, which ends as IOException.
				String fileno = line.substring(0, line.indexOf(",")).trim();
				// Lines whose file number resolves outside sdata or edata are skipped rather than
				// failing the row.
				if (!isInsideDir(workPath + fileInfo.mDirNm + SDATA_PATH, workPath + fileInfo.mDirNm + SDATA_PATH + "/" + fileno + ".csv")
						|| !isInsideDir(workPath + fileInfo.mDirNm + EDATA_PATH, workPath + fileInfo.mDirNm + EDATA_PATH + "/" + "E" + fileno + ".dat")) {
					continue;
				}
				// Each line needs both <no>.csv from sdata and E<no>.dat from edata; if either
				// download fails, the row and the run stop.
				if (!FlashAirUtils.downLoadFile("/"+fileInfo.mDirNm+SDATA_PATH, fileno + ".csv", workPath + fileInfo.mDirNm + SDATA_PATH+ "/" + fileno + ".csv")) {
					throw new IOException();
				}
				if (!FlashAirUtils.downLoadFile("/"+fileInfo.mDirNm+EDATA_PATH, "E" + fileno + ".dat", workPath + fileInfo.mDirNm + EDATA_PATH + "/" + "E" + fileno+ ".dat")) {
					throw new IOException();
				}
			}
			brReader.close();

		} catch(Exception e) {
			e.printStackTrace();
			throw new IOException();
		} finally {
			FileAccess.closeQuietly(brReader);
		}
	}

	/**
	 * ファイルダウンロード
	 * @param fileInfo 対象ファイル情報
	 * @param workPath ダウンロード先
	 * @throws IOException
	 */
	private void downLoadFileUsbDocument(FlashAirFileInfo fileInfo, String workPath)throws IOException {
		// Copies every file in the sdata and edata folders of this row's site folder. Any failure
		// becomes a bare IOException.
		try{
			// A missing site folder makes findFile return null, which ends as IOException.
			// copyFile prints and swallows its own errors.
			DocumentFile[] documents  = DocumentFile.fromTreeUri(this, mTreeUri).findFile(fileInfo.mDirNm).listFiles();
			for (DocumentFile document : documents) {
				// Only children named exactly "sdata" and "edata" are copied, each file placed
				// flat into the matching work subfolder.
				if (document.getName().equals("sdata")) {
					DocumentFile[] files = document.listFiles();
					for (DocumentFile file : files) {
						File destFile = new File(workPath + fileInfo.mDirNm + SDATA_PATH + "/" + file.getName());
						copyFile(file.getUri(), destFile);
					}
				}

				if (document.getName().equals("edata")) {
					DocumentFile[] files = document.listFiles();
					for (DocumentFile file : files) {
						File destFile = new File(workPath + fileInfo.mDirNm + EDATA_PATH + "/" + file.getName());
						copyFile(file.getUri(), destFile);
					}
				}
			}
			
		} catch(Exception e){
			throw new IOException();
		}
	
	}

	private void downLoadFileUsb(FlashAirFileInfo fileInfo, String workPath)throws IOException {

		try{
			// Copies the row's <no>.csv and E<no>.dat from mDirPath/<dir> into the same layout
			// under workPath; any failure becomes IOException.
			FileAccess.copyFile(mDirPath + fileInfo.mDirNm + SDATA_PATH + "/" + fileInfo.mFileNo+ ".csv", workPath + fileInfo.mDirNm + SDATA_PATH + "/" + fileInfo.mFileNo+ ".csv");
			FileAccess.copyFile(mDirPath + fileInfo.mDirNm + EDATA_PATH + "/E" + fileInfo.mFileNo+ ".dat", workPath + fileInfo.mDirNm + EDATA_PATH + "/" + "E" + fileInfo.mFileNo+ ".dat");
			PileData data = FlashAirUtils.getPileDataNISSYA_new(workPath + "SDATA/" + fileInfo.mFileNo+ ".csv");
			data.setmKouhou(fileInfo.mKouhouDisp);
		} catch(Exception e){
			throw new IOException();
		}
	}

	/**
	 * ファイル一覧表示
	 */
	private void dispFileList() {
		// Rebuilds mDispFileList from mFlashAirFileList, dropping entries without a pile number
		// and clearing ticks and read flags. It then sorts by file number, descending, and binds a
		// new adapter, so every call loses all ticks. It touches views, so it must run on the UI
		// thread.
		mDispFileList = new ArrayList<ListDetailItem>();

		if (mFlashAirFileList != null) {

			for (int i = 0; i < mFlashAirFileList.size(); i++) {
				ListDetailItem dataDetailItem = new ListDetailItem(mFlashAirFileList.get(i));
				if(dataDetailItem.PILE_NO() != null) {
					dataDetailItem.setChecked(false);
					dataDetailItem.setReadKbn(false);
					mDispFileList.add(dataDetailItem);
				}
			}
			Collections.sort(mDispFileList, new NameComparator());
		}
		mListView = (ListView) findViewById(R.id.FileListNISSYA_newViewMain);
		mListView.setAdapter(new ListViewAdapter(this));
		((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
	}

	/**
	 * SuperProgressBarのHandler
	 */
	protected Handler mSuperProgressbarHandler = new Handler() {
		/* (非 Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Handler() binds to the Looper of the thread that creates the activity, so the cases
			// below run on the UI thread. Most cases act only while mProgressDlg is showing.
			switch (msg.what) {
				case HANDLER_MESSAGE_TYPE_INIT_FINISH:
					break;
				// The dialog is dismissed and the list redrawn only while it is showing; if it was
				// already closed, the list is not refreshed.
				case HANDLER_MESSAGE_TYPE_LISTGET_FINISH:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							&& FileListNISSYA_NEWActivity.this.mProgressDlg
									.isShowing()) {
						FileListNISSYA_NEWActivity.this.mProgressDlg
								.dismiss();
						dispFileList();
					}
					break;

				case HANDLER_MESSAGE_TYPE_DOWNLOAD_FINISH:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
					&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
						FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();

						String dialogMsg;

						// Only UPLOAD_OK or BACKUP_UPLOAD_OK sets RESULT_OK with DELETE_MODE
						// false. Any other status, such as UPLOAD_NG, shows the finish-error text
						// and finishes with the default result.
						if(mUploadStatus == UploadStatus.UPLOAD_OK || mUploadStatus == UploadStatus.BACKUP_UPLOAD_OK){
							dialogMsg = getText(R.string.message_upload_finish).toString();

							Intent intent = new Intent();
							intent.putExtra("DELETE_MODE", false);
							setResult(RESULT_OK, intent);
						} else {
							dialogMsg = getText(R.string.message_upload_finish_error).toString();
						}

						MessageDialog.showInformationDialog(
								FileListNISSYA_NEWActivity.this,
								getText(R.string.common_alert_title_information), dialogMsg,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										finish();
									}
								});
					}
					break;
				case HANDLER_MESSAGE_TYPE_DOWNLOAD_ERROR:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
						FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
						showErrorDialog();
					}
					break;

				case HANDLER_MESSAGE_TYPE_CONNECT_WIFI:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {

					}
					// Opens WifiSelectActivity with KIDO_KBN 1 whatever the dialog's state.
					wifiConnectDisp(1);
				
					break;

				case HANDLER_MESSAGE_TYPE_READDETAIL_FINISH:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
						FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
					}
					((ListViewAdapter) FileListNISSYA_NEWActivity.this.mListView.getAdapter())
						.notifyDataSetInvalidated();
					break;

				case HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							 && FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
						// Shows the latest mStrMsg; the worker may have overwritten it again
						// before this runs.
						FileListNISSYA_NEWActivity.this.mProgressDlg.setMessage(mStrMsg);
					}
					break;
				// Read finished: the buttons are enabled even when getUsbIndex added nothing, and
				// the list is rebuilt.
				case HANDLER_MESSAGE_TYPE_READ_FINISH:
					if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
							&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
						FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
					}
					((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(true);
					((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(true);
					dispFileList();
					break;

			// Nothing found: the four buttons are disabled, a toast is shown and the current,
			// possibly empty, list is drawn.
			case HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND:
				if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
						&& FileListNISSYA_NEWActivity.this.mProgressDlg
								.isShowing()) {
					FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
				}
				((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(false);
				((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(false);

				Toast.makeText(FileListNISSYA_NEWActivity.this, getString(R.string.filelist_message_data_notfound), Toast.LENGTH_SHORT).show();
				dispFileList();
				break;

			// The success text follows the connection kind. Both delete outcomes return RESULT_OK
			// with DELETE_MODE true when the dialog is closed.
			case HANDLER_MESSAGE_TYPE_DELETE_FINISH:
				if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
						&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
					FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
					String errMsg = "";
					if(mConnectKbn == 1) {
						errMsg = getText(R.string.message_delete_finish_usb).toString();
					} else if(mConnectKbn == 2) {
						errMsg = getText(R.string.message_delete_finish_flashair).toString();
					}

					MessageDialog.showInformationDialog(
							FileListNISSYA_NEWActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								@Override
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
				if (FileListNISSYA_NEWActivity.this.mProgressDlg != null
						&& FileListNISSYA_NEWActivity.this.mProgressDlg.isShowing()) {
					FileListNISSYA_NEWActivity.this.mProgressDlg.dismiss();
					String errMsg = getText(R.string.message_flashair_delete_error).toString();
					MessageDialog.showInformationDialog(
							FileListNISSYA_NEWActivity.this,
							getText(R.string.common_alert_title_information),
							errMsg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									intent.putExtra("DELETE_MODE", true);
									setResult(RESULT_OK, intent);
									finish();
								}
							});
				}
				break;

			}
		}
	};

	private void readDetailFile() {

		mProgressDlg = new ProgressDialog(FileListNISSYA_NEWActivity.this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		// The negative button sets mCancelFlg. The worker checks it before each row, so the row in
		// progress finishes first.
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface arg0, int arg1) {
					mCancelFlg = true;
				}
			});
		mProgressDlg.show();
		mCancelFlg = false;
		mReadDetailThread = new Thread(new Runnable() {

			public void run() {
				for (int i = 0; i < mDispFileList.size(); i++) {
					mStrMsg = getString(R.string.message_downloading);
					// The progress text appends i+1 and the total, so the second of 7 rows adds
					// "2/7" after the downloading text.
					mStrMsg += String.valueOf(i + 1) + "/" + String.valueOf(mDispFileList.size());
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);
					if (mCancelFlg == true) {
						break;
					}

					ListDetailItem ldi = mDispFileList.get(i);
					// Rows already read are skipped. Each other row is replaced by a new item
					// wrapping what getDetailFileNISSYA_NEW returns, which also resets that row's
					// tick to false.
					if (ldi.getReadKbn() == false) {
						ListDetailItem dataDetailItem = new ListDetailItem(
							FlashAirUtils.getDetailFileNISSYA_NEW(
							mDispFileList.get(i).getFlashAirFileInfo(),
								mPHOTOPLUS_DOWNLOAD_PATH,
								mSEKODATA_PATH));

						dataDetailItem.setReadKbn(true);
						mDispFileList.set(i, dataDetailItem);
					}
				}

				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);

			}
			});
		mReadDetailThread.start();
	}

	/**
	 * Parses a downloaded csv. It removes the first two comma-separated fields of each line. From
	 * the first line it takes 14 characters as the date, with commas replaced by spaces. From each
	 * later line it takes the first 5 characters as a depth and keeps the largest. Only I/O errors
	 * are caught; a short or non-numeric line throws out of the method.
	 */
	private FlashAirFileInfo readFile(FlashAirFileInfo info, File file) {

		int lineCnt = 0;
		String strDepth = "00000";
		try {
			BufferedReader brReader
			= new BufferedReader(new FileReader(file));

			String line;
			while((line = brReader.readLine()) != null) {
				int idx = line.indexOf(",") + 1;
				line = line.substring(idx).trim();
				idx = line.indexOf(",") + 1;
				line = line.substring(idx);
				if (lineCnt == 0) {
					info.setDate(line.substring(0, 14).replace(",", " "));
				} else{
					// Keeps the numeric maximum; later depths "00120" and "00350" leave "00350",
					// stored as "350" once parseInt drops the zeros. A file with only the first
					// line gives "0".
					if (Integer.parseInt(strDepth) < Integer.parseInt(line.substring(0, 5))) {
						strDepth = line.substring(0, 5);
					}
				}
				lineCnt++;
			}
			info.setDepth(String.valueOf(Integer.parseInt(strDepth)));
			brReader.close();
			return info;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Works like readDetailFile, but each unread row's csv is first copied into the download
	 * folder and then parsed by readFile. The source is mDocumentList at the same position when
	 * mPickedDir is set, or mDirPath/sdata otherwise.
	 */
	private void readDetailFileUsb() {
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}

		mProgressDlg = new ProgressDialog(FileListNISSYA_NEWActivity.this);
		mProgressDlg.setMessage(getText(R.string.message_downloading));
		mProgressDlg.setCancelable(false);
		mProgressDlg.setIndeterminate(true);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.dialog_btn_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface arg0, int arg1) {
					mCancelFlg = true;
				}
			});
		mProgressDlg.show();
		mCancelFlg = false;
		mReadDetailThread = new Thread(new Runnable() {

			public void run() {
				for (int i = 0; i < mDispFileList.size(); i++) {
					mStrMsg = getString(R.string.message_downloading);
					mStrMsg += String.valueOf(i + 1) + "/" + String.valueOf(mDispFileList.size());
					mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_CHANGE_MESSAGE);

					FlashAirFileInfo info = mDispFileList.get(i)
							.getFlashAirFileInfo();
					if (mCancelFlg == true) {
						break;
					}

					ListDetailItem ldi = mDispFileList.get(i);
					if (ldi.getReadKbn() == false) {
						File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + info.mDirNm +"/"+info.mFileNo + ".csv");
						// Copy errors are printed, and the row is still parsed from whatever is at
						// destFile.
						try {
							if(mPickedDir != null) {
								copyFile(mDocumentList.get(i).getSDATA().getUri(), destFile);
							} else if(!mDirPath.equals("")){
								File srcFile = new File(mDirPath + "/sdata" + "/" + info.mFileNo + ".csv");
								FileAccess.copyFile(srcFile, destFile);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						ListDetailItem dataDetailItem = new ListDetailItem(
								readFile(info, destFile));

						dataDetailItem.setReadKbn(true);
						mDispFileList.set(i, dataDetailItem);
					}
				}

				mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READDETAIL_FINISH);

			}
			});
		mReadDetailThread.start();
	}

	private void savePileListXML() throws Exception {

		// Writes one PileData element per entry of mPileDataList, each with ten child elements in
		// a fixed order. The output is indented by 2 and written to pilelist.xml in the work
		// folder. Any failure is rethrown as a bare Exception.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element root = document.createElement("PileDataList");

			for (PileData data:mPileDataList) {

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

				Element totalFlow = document.createElement("TotalFlow");
				Text txtTotalFlow= document.createTextNode(data.getmTotalFlow());
				totalFlow.appendChild(txtTotalFlow);

				Element torque = document.createElement("Torque");
				Text txtTorque= document.createTextNode(data.getmTorque());
				torque.appendChild(txtTorque);

				Element sekoDate = document.createElement("SekoDate");
				Text txtSekoDate= document.createTextNode(data.getmSekoDate());
				sekoDate.appendChild(txtSekoDate);

				Element latitude = document.createElement("Latitude");
				Text txtLatitude= document.createTextNode(data.getGPS_LATITUDE());
				latitude.appendChild(txtLatitude);

				Element longitude = document.createElement("Longitude");
				Text txtLongitude= document.createTextNode(data.getGPS_LONGITUDE());
				longitude.appendChild(txtLongitude);

				Element datetime = document.createElement("Datetime");
				Text txtDatetime= document.createTextNode(data.getGPS_DATE());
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

			TransformerFactory tfFactory = TransformerFactory.newInstance();
			Transformer transformer = tfFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "pilelist.xml")));
		} catch (Exception e) {
			throw new Exception();
		}
	}

	private void saveResDataXML(String pKouban,String pFileNm, boolean pResult) throws Exception {

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Starting value for the earliest-date search; every pile date is compared against it,
			// so each must parse with the yyyy/MM/dd HH:mm pattern below.
			String date = "2999/01/01 00:00";
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element root = document.createElement("ResData");

			Element machineType = document.createElement("MachineType");
			Text txtMachineType = document.createTextNode("01");
			machineType.appendChild(txtMachineType);

			Element makerId = document.createElement("MakerId");
			Text txtMakerId = document.createTextNode("NS");
			makerId.appendChild(txtMakerId);

			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Element sekoDate = document.createElement("SekoDate");
			// Keeps the earliest pile date; piles at 10:30 and 09:15 on the same day leave 09:15.
			for (PileData pileDate:mPileDataList) {
				if( format.parse(date).after(format.parse(pileDate.getmSekoDate()))){
					date = pileDate.getmSekoDate();
				}
			}
			Text txtSekoDate = document.createTextNode(date);
			sekoDate.appendChild(txtSekoDate);

			Date now = new Date();

			SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Element takeDate = document.createElement("TakeDate");
			Text txtTakeDate = document.createTextNode(format2.format(now));
			takeDate.appendChild(txtTakeDate);

			Element pileCount = document.createElement("PileCount");
			Text txtPileCount = document.createTextNode(String.valueOf(mPileDataList.size()));
			pileCount.appendChild(txtPileCount);

			Element kouban = document.createElement("Kouban");
			Text txtKouban = document.createTextNode(pKouban);
			kouban.appendChild(txtKouban);

			Element dataFile = document.createElement("DataFile");
			Text txtDataFile = document.createTextNode(pFileNm);
			dataFile.appendChild(txtDataFile);

			String result;
			// SendStatus is "1" only when called after a successful plain upload.
			if (pResult) {
				result = "1";
			} else{
				 result = "0";
			}

			Element sendStatus = document.createElement("SendStatus");
			Text txtSendStatus = document.createTextNode(result);
			sendStatus.appendChild(txtSendStatus);

			Element kouhou = document.createElement("Kouhou");
			// Kouhou comes from the first pile, so an empty mPileDataList throws and the run ends
			// as DOWNLOAD_ERROR.
			Text txtKouhou = document.createTextNode(mPileDataList.get(0).getmKouhou());
			kouhou.appendChild(txtKouhou);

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

			Element latitude = document.createElement("Latitude");
			Element longitude = document.createElement("Longitude");
			Element satellitecnt = document.createElement("Satellitecnt");
			Element datetime = document.createElement("Datetime");

			// appendChild moves a node that is already in the tree, so kara ends up only under
			// Datetime. Latitude and Longitude are empty elements either way.
			if (mGpsLocations.getLocationInfo(mSekoDateTime) == false){
				Text kara = document.createTextNode("");
				Text zero = document.createTextNode("0");
				latitude.appendChild(kara);
				longitude.appendChild(kara);
				satellitecnt.appendChild(zero);
				datetime.appendChild(kara);
			} else{
				Text txtLatitude = document.createTextNode(mGpsLocations.getGPS_LATITUDE());
				Text txtLongitude= document.createTextNode(mGpsLocations.getGPS_LONGITUDE());
				Text txtSatellitecnt = document.createTextNode(String.valueOf(mGpsLocations.getGPS_SATELLITECNT()));
				Text txtDatetime = document.createTextNode(mGpsLocations.getLOADDATE());
				latitude.appendChild(txtLatitude);
				longitude.appendChild(txtLongitude);
				satellitecnt.appendChild(txtSatellitecnt);
				datetime.appendChild(txtDatetime);
			}

			// The child order in the file is set by these appends, not by the order of creation;
			// Kouhou comes before Kouban.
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
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(new File(mPHOTOPLUS_WORK_PATH + "resdata.xml")));
		} catch (Exception e) {
			throw new Exception();
		}
	}


	/**
	 * 選択されたファイルを削除する。
	 */
	private void deleteFileThread(){

		mProgressDlg = ProgressDialog.show(
			this, "",
			getText(R.string.message_deleting),
			true, false);

		mProgressDlg.setCancelable(false);
		// Deletes each ticked row according to the connection kind. Then, as in the upload path,
		// it drops the Wi-Fi binding, turns Wi-Fi off and waits up to 10000 ms for mobile data.
		// Any exception posts DELETE_ERROR.
		mDeleteThread = new Thread(new Runnable() {
			public void run() {
				boolean bResult = true;
				try{

						/** ファイルを削除する。 */
						for(int i = 0; i < mDispFileList.size(); i++) {
							final ListDetailItem ldi = (ListDetailItem) mDispFileList.get(i);
							if(ldi.isChecked()){
								if (mConnectKbn == 1) {
									if(mPickedDir != null) {
										// mDocumentList is read at the row position i.
										deleteFileUsbDocument(mDocumentList.get(i));
									} else {
										deleteFileUsb(ldi.getFlashAirFileInfo());
									}

								} else if (mConnectKbn == 2) {
									deleteFileFlashAir(ldi.getFlashAirFileInfo());
								}
							}
						}

					resetDefaultNetwork();

					WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					wifi.setWifiEnabled(false);

					NetworkInfo mobile = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					//モバイルネットワークがつながっていなかったら、接続できるまで待つ
					long start = System.currentTimeMillis();
					while(mobile != null && !mobile.isConnected())
					{
						mobile = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						long end = System.currentTimeMillis();
						if ((end - start) > 10000) {
							break;
						}
					}


				} catch (Exception e) {
					e.printStackTrace();
					bResult = false;
				} finally {
					if (bResult == true) {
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


	/** 選択されたデータをFlashAirから抹消します。
	 *
	 * @param pfileInfo 対象ファイル情報
	 * @throws IOException
	 */
	private void deleteFileFlashAir(FlashAirFileInfo pfileInfo) throws IOException {

		// Deletes <no>.csv under SDATA_PATH, then E<no>.dat under EDATA_PATH; if the first delete
		// fails, the second is not tried.
		if (!FlashAirUtils.deleteFile(SDATA_PATH, pfileInfo.mFileNo + ".csv")) {
			throw new IOException();
		}

		if (!FlashAirUtils.deleteFile(EDATA_PATH, "E" + pfileInfo.mFileNo + ".dat")) {
			throw new IOException();
		}
	}

	/** 選択されたデータUSBから抹消します。
	 *
	 * @param dList 対象ファイル情報
	 * @throws IOException
	 */
	private void deleteFileUsbDocument(DocumentList dList) throws IOException {
		// Deletes the row's sdata document, then its edata document. A null edata document throws
		// after the sdata delete has already happened, and that becomes IOException.
		try{
			dList.getSDATA().delete();
			dList.getEDATA().delete();
		} catch(Exception e) {
			throw new IOException();
		}
	}

	private void deleteFileUsb(FlashAirFileInfo pfileInfo) throws IOException{

		try{
			// Files that are not present are skipped; the paths are mDirPath/sdata/<no>.csv and
			// mDirPath/edata/E<no>.dat.
			File delFile = new File(mDirPath + "/sdata" + "/" + pfileInfo.mFileNo+ ".csv");
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}

			delFile = new File(mDirPath + "/edata" + "/E" + pfileInfo.mFileNo+ ".dat");
			if (delFile.exists()) {
				FileAccess.deleteFile(delFile);
			}
		} catch(Exception e){
			throw new IOException();
		}
	}

	/******************************************************************
	 * ボタン処理について
	 ******************************************************************/
	/** 閉じるボタン   */
	private View.OnClickListener OnBtnBackClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v)
		{
			// Turns Wi-Fi off. On API 21 and later, setMobileNetwork finishes the activity and
			// sets mFinishFlg, so later MyCallback events also call finish. Below 21 it finishes
			// directly.
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);

			if (21 <= android.os.Build.VERSION.SDK_INT) {
				setMobileNetwork();
			} else {
				finish();
			}
		}
	};

	/** ダウンロードボタン   */
	private View.OnClickListener OnBtnDownLoadClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Runs deleteFile when mDeleteMode is set and downLoadFile otherwise; exceptions from
			// either are swallowed.
			if(mDeleteMode){
				try{
					deleteFile();
				} catch(Exception e){
				}
			} else{
				try{
					downLoadFile();
				} catch(Exception e){
				}
			}


		}
	};

	/** 接続ボタン   */
	private View.OnClickListener OnBtnConnectClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			try{
				// USB opens the folder chooser again; Wi-Fi opens WifiSelectActivity with KIDO_KBN
				// 0.
				if (mConnectKbn == 1){
					FolderDlgDisp();
				} else if(mConnectKbn == 2){
					wifiConnectDisp(0);
				}
			} catch(Exception e){
			}


		}
	};
	/** 詳細読みボタン   */
	private View.OnClickListener OnBtnDetailLoadClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// The detail read is chosen by connection kind; exceptions are swallowed.
			try{
				if (mConnectKbn == 1){
					readDetailFileUsb();
				} else if(mConnectKbn == 2){
					readDetailFile();
				}
			} catch(Exception e){
			}
		}
	};

	/** 全選択ボタン   */
	private View.OnClickListener OnBtnSelectAllClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {

			try{
				// Ticks every row and invalidates the adapter so the check marks are drawn again.
				for(int i = 0; i < mDispFileList.size(); i++) {
					mDispFileList.get(i).setChecked(true);
				}

				((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
			} catch(Exception e){
			}


		}
	};

	/**
	 * Number of ticked rows, counted by downLoadFile and read by the download worker.
	 */
	private int mSelectCnt = 0;
	/** 日付選択   */
	private View.OnClickListener OnBtnSelectDateClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			try{
				LayoutInflater inflater = getLayoutInflater();

				// Builds the date dialog. For rows whose detail has been read, DATE() holds a date
				// and a time, and only the part before the first space is used; unread rows use
				// DATE() whole. Each distinct date is listed once, in the order first seen.
				final View dialogLayout = inflater.inflate(
						R.layout.dialog_list_dialog,
						(ViewGroup) findViewById(R.id.dialog_layout));

				AlertDialog.Builder builder = new AlertDialog.Builder(FileListNISSYA_NEWActivity.this);
				builder.setCancelable(false);
				builder.setTitle(R.string.dialog_title)
						.setView(dialogLayout);

				final AlertDialog dialog = builder.show();
				mDialogList = new ArrayList<DialogListDetailItem>();
				for(ListDetailItem item:mDispFileList){
					String itemDate;
					if(item.getReadKbn()){
						int index = item.DATE().indexOf(" ");
						itemDate = item.DATE().substring(0, index);
					} else{
						itemDate = item.DATE();
					}
					boolean addFlg = true;
					for(DialogListDetailItem dialogItem:mDialogList){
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

				ListView listView = (ListView)dialogLayout.findViewById(R.id.DialogListViewMain);
				listView.setAdapter(new DialogListViewAdapter(FileListNISSYA_NEWActivity.this));
				((DialogListViewAdapter) listView.getAdapter()).notifyDataSetInvalidated();

				Button selectBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_select);
				selectBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// For each ticked date, rows with that date are ticked and other rows are
						// unticked unless their date was applied earlier. So ticking dates A and B
						// ticks the rows of both and unticks the rest, and ticking no date changes
						// nothing.
						List<String> chkDateList = new ArrayList<String>();
						for(DialogListDetailItem dialogItem:mDialogList){
							if(dialogItem.isChecked()){

								for(ListDetailItem item:mDispFileList){
									String itemDate;
									if(item.getReadKbn()){
										int index = item.DATE().indexOf(" ");
										itemDate = item.DATE().substring(0, index);
									} else{
										itemDate = item.DATE();
									}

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
						((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
						dialog.dismiss();
					}
				});

				Button cancelBtn = (Button) dialogLayout.findViewById(R.id.dialog_btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

			} catch(Exception e){
			}



		}
	};

	/** 全解除ボタン   */
	private View.OnClickListener OnBtnReleaseAllClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Unticks every row and redraws.
			try{
				for(int i = 0; i < mDispFileList.size(); i++) {
					mDispFileList.get(i).setChecked(false);
				}

				((ListViewAdapter) mListView.getAdapter()).notifyDataSetInvalidated();
			} catch(Exception e){
			}
		}
	};

	/** ホームページボタン   */
	private View.OnClickListener OnImgFooterLogoClick = new View.OnClickListener()
	{
		/* (非 Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			try{
				// Opens the homepage in a browser; failures are swallowed.
				Uri uri = Uri.parse(DRADELOR_HOMEPAGE);
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(i);

			} catch(Exception e){
			}
		}
	};

	/**
	 * 日付選択ダイアログ　アダプタ
	 */
	private class DialogListViewAdapter extends ArrayAdapter<DialogListDetailItem> {
		/**
		 * Backed by mDialogList as it is when the adapter is made; the date text goes into
		 * DialogListDtlDateTime.
		 */
		public DialogListViewAdapter(Context pContext) {
			super(pContext, R.layout.dialog_list_dtl, R.id.DialogListDtlDateTime,
					mDialogList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView builds only fresh rows; recycled rows are filled again below.
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			DialogListDetailItem dataFlashAir = mDialogList.get(position);

			String tag = dataFlashAir.TAGSTRING();
			convertView.setTag(tag);

			CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.DialogListDtlCheck);

			TextView tvDate = (TextView) convertView.findViewById(R.id.DialogListDtlDateTime);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The position is kept in the tag and parsed back on click, so the listener toggles
			// whichever date this recycled view currently shows.
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView)v;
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
	 * ファイル一覧　アダプタ
	 */
	private class ListViewAdapter extends ArrayAdapter<ListDetailItem> {
		/**
		 * Backed by the mDispFileList object present when the adapter is built; dispFileList
		 * builds a new adapter whenever it replaces the list.
		 */
		public ListViewAdapter(Context pContext) {
			super(pContext, R.layout.file_list_nissya_new_dtl, R.id.FileListNISSYA_newDtlFileNo,
					mDispFileList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = super.getView(position, convertView, parent);
			}

			ListDetailItem dataFlashAir = mDispFileList.get(position);

			String tag = dataFlashAir.TAGSTRING();
			convertView.setTag(tag);

			CheckedTextView ckOutput = (CheckedTextView)convertView.findViewById(R.id.FileListNISSYA_newDtlCheck);

			TextView tvFileNo = (TextView) convertView.findViewById(R.id.FileListNISSYA_newDtlFileNo);
			TextView tvDate = (TextView) convertView.findViewById(R.id.FileListNISSYA_newDtlUpdateDate);

			ckOutput.setVisibility(View.VISIBLE);
			ckOutput.setEnabled(true);
			ckOutput.setChecked(dataFlashAir.isChecked());
			// The position is stored in the tag, so a recycled view toggles the row it currently
			// shows.
			ckOutput.setTag(position);
			ckOutput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					CheckedTextView chk = (CheckedTextView)v;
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

	public void FolderDlgDisp(){

		// Up to API 20 it shows FolderSelectDialog rooted at external storage and receives the
		// folder in onClickFolderSelect. From API 21 it starts the system document-tree picker,
		// answered in onActivityResult with code 22.
		if (android.os.Build.VERSION.SDK_INT <= 20){
			if (mProgressDlg != null && mProgressDlg.isShowing()) {
				mProgressDlg.dismiss();
			}
			FolderSelectDialog dialog =  new FolderSelectDialog(FileListNISSYA_NEWActivity.this);
			dialog.setOnFolderSelectDialogListener(FileListNISSYA_NEWActivity.this);
			String strPath = Environment.getExternalStorageDirectory().getPath();
			dialog.show(strPath);
		} else if(android.os.Build.VERSION.SDK_INT >= 21){
			Intent intentUsb = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
			startActivityForResult(intentUsb, 22);
		}
	}


	@Override
	public void onClickFolderSelect(final File file) {

		// Both lists are cleared first; a null file means the user cancelled.
		mFlashAirFileList = new ArrayList<FlashAirFileInfo>();
		mDispFileList = new ArrayList<ListDetailItem>();
		if (file != null) {
			// mDirPath stays empty until the folder passes the checks, so a rejected folder leaves
			// USB downloads without a source.
			mDirPath = "";
			mProgressDlg = ProgressDialog.show(
				this, "",
				getText(R.string.message_reading),
				true, false);

			mProgressDlg.setCancelable(false);
			mReadThread = new Thread(new Runnable() {
				public void run() {
					File index = new File(file.getAbsolutePath() + "/" + INDEX_FILE);
					File sdata = new File(file.getAbsolutePath() + SDATA_PATH);
					File edata = new File(file.getAbsolutePath() + EDATA_PATH);
					// The folder must directly hold INDEX_FILE, sdata and edata.
					if(index.exists()==false || sdata.exists()==false || edata.exists()==false) {
						mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FILE_NOTFOUND);
						return;
					}
					File destFile = new File(mPHOTOPLUS_DOWNLOAD_PATH + INDEX_FILE);
					try {
						// Index copy errors are printed, and reading continues with whatever is at
						// destFile.
						FileAccess.copyFile(index, destFile);

					} catch (Exception e) {
						e.printStackTrace();
					}

					mDirPath = file.getAbsolutePath();
					mSDATANameList = new ArrayList<String>();
					// Collects csv base names so getUsbIndex can drop index lines that have no
					// data file; "12.csv" gives "12".
					for(File item:sdata.listFiles()){
						mSDATANameList.add(item.getName().replace(".csv",""));
					}
					getUsbIndex(destFile);
				}
			});
			mReadThread.start();
		} else {
			((Button)findViewById(R.id.FileListNISSYA_newBtnDownLoad)).setEnabled(false);
			((Button)findViewById(R.id.FileListNISSYA_newBtnSelectAll)).setEnabled(false);
			((Button)findViewById(R.id.FileListNISSYA_newBtnReleaseAll)).setEnabled(false);
			((Button)findViewById(R.id.FileListNISSYA_newBtnSelectDate)).setEnabled(false);

			//キャンセルされました
			Toast toast = Toast.makeText(this, getString(R.string.filelist_message_cancel), Toast.LENGTH_SHORT);
			toast.show();
			dispFileList();
		}
	}

	/**
	 * Runs on the read thread. It adds each index line's entry, parsed with "0", whose file number
	 * is in mSDATANameList. It then posts READ_FINISH even when reading failed, so the buttons are
	 * enabled for whatever was read.
	 */
	private void getUsbIndex(File pIndexFile){
		try {
			BufferedReader brReader
			= new BufferedReader(new FileReader(pIndexFile));

			String line;
			while((line = brReader.readLine()) != null) {
				FlashAirFileInfo info =  new FlashAirFileInfo(line, "0");
				if(mSDATANameList.contains(info.mFileNo)) {
					mFlashAirFileList.add(info);
				}
			}
			brReader.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		mSuperProgressbarHandler.sendEmptyMessage(HANDLER_MESSAGE_TYPE_READ_FINISH);

	}

	/**
	 * Canonicalizes both paths, resolving ".." and symbolic links, and accepts the base itself or
	 * anything below it. For example, with base /w/dl, the target /w/dl/../x becomes /w/x and is
	 * rejected, while /w/dl/a is accepted. The separator check keeps /w/dl2 from matching /w/dl.
	 */
	private static boolean isInsideDir(String pBasePath, String pPath) throws IOException {
		String base = new File(pBasePath).getCanonicalPath();
		String target = new File(pPath).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Copies a content URI into a local file in 1024-byte chunks. Errors are printed and not
	 * rethrown, and a partly written file may remain.
	 */
	private void copyFile(Uri pUri, File pFile){
		InputStream is = null;
		OutputStream os = null;
		try{
			is = getContentResolver().openInputStream(pUri);
			os = new FileOutputStream(pFile);
			int length;
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream; the > 0 test also stops on a read of zero
			// bytes.
			while((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			os.flush();
			os.close();
		} catch(Exception e){
			e.printStackTrace();
		} finally{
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
	 * Pairs an sdata document with its edata document for the document-tree detail and delete
	 * paths. The constructor takes the sdata one and leaves edata null until setEDATA is called.
	 */
	class DocumentList{
		private DocumentFile mSDATAFile;
		private DocumentFile mEDATAFile;
		private boolean mReadKbn;

		public DocumentList(DocumentFile pDocumentFile) {
			mSDATAFile = pDocumentFile;
			mEDATAFile = null;
			mReadKbn = false;
		}

		public void setSDATA(DocumentFile pSDATA) {
			mSDATAFile = pSDATA;
		}

		public DocumentFile getSDATA() {
			return mSDATAFile;
		}

		public void setEDATA(DocumentFile pEDATA) {
			mEDATAFile = pEDATA;
		}

		public DocumentFile getEDATA() {
			return mEDATAFile;
		}

		public void setReadKbn(boolean pReadKbn) {
			mReadKbn = pReadKbn;
		}

		public boolean getReadKbn() {
			return mReadKbn;
		}
	}

	class DocumentListComparator implements Comparator<DocumentList> {

		@Override
		public int compare(DocumentList o1, DocumentList o2) {
			// Orders by sdata file name, descending, in the same way as NameComparator.
			String str1 =  o1.getSDATA().getName();
			String str2 =  o2.getSDATA().getName();

			return str2.compareTo(str1);
		}
	}

	private void checkSetting() {

		// -1 stays when the sleep-policy setting is absent, and that value never shows the prompt.
		int wifiSleep = -1;
		try {
			wifiSleep = android.provider.Settings.System.getInt(
					getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences vPreferences = this.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		int stCount = vPreferences.getInt(PREFERENCES_KEY, 0);

		// The prompt shows only when the stored count is 0 and the policy is 0 or 1. After the
		// third listener stores 10, the next ten runs lower the count to 0, and the eleventh can
		// prompt again.
		if (stCount == 0) {
			switch(wifiSleep ) {

			// Policies 0 and 1 show the same dialog; its first listener opens the Wi-Fi IP
			// settings screen.
			case 0:
					MessageDialog.showConfirmAfterDialog(this,
							getString(R.string.message_setting_title),
							getString(R.string.message_setting),
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
								 }
							 },
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
								 }
							 },
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 SharedPreferences vPreferences
									 = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
									 SharedPreferences.Editor editor = vPreferences.edit();
									 editor.putInt(PREFERENCES_KEY, START_COUNT);
									 editor.commit();
								 }
							 }
					 );
				break;

			case 1:
					MessageDialog.showConfirmAfterDialog(this,
							getString(R.string.message_setting_title),
							getString(R.string.message_setting),
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
								 }
							 },
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
								 }
							 },
							 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 SharedPreferences vPreferences
										 = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
										 SharedPreferences.Editor editor = vPreferences.edit();
										 editor.putInt(PREFERENCES_KEY, START_COUNT);
										 editor.commit();
								 }
							 }
					 );
				break;

			}
		} else {

			// A nonzero count is lowered by one and committed at once, whatever the sleep policy
			// is.
			SharedPreferences.Editor editor = vPreferences.edit();
			stCount--;
			editor.putInt(PREFERENCES_KEY, stCount);
			editor.commit();
		}

	}

	/**
	 * コールバック
	 */
	@SuppressLint("NewApi")
	class MyCallback extends ConnectivityManager.NetworkCallback {

		/**
		 * onAvailable binds the whole process to the Wi-Fi network, and success clears mFlag,
		 * which releases getFileList's wait. Once mFinishFlg is set, any network arrival or loss
		 * finishes the activity.
		 */
		@Override
		public void onAvailable(Network network) {
			super.onAvailable(network);
			boolean setNetwork = ConnectivityManager.setProcessDefaultNetwork(network);
	        if (setNetwork !=  false) {
				mFlag = false;
	        }
			if(mFinishFlg){
				finish();
			}
		}

		@Override
		public void onLost(Network network) {
			super.onLost(network);
			if(mFinishFlg){
				finish();
			}
		}
	}


	@SuppressLint("NewApi")
	public void setMobileNetwork() {
		// Finishes the activity and sets mFinishFlg; the network binding itself is undone in
		// onDestroy through resetDefaultNetwork.
		finish();
	    mFinishFlg = true;

	}

	@SuppressLint("NewApi")
	public void resetDefaultNetwork() {
		// On API 21 and later it clears the process binding and unregisters mCallback.
		// Unregistering a callback that is not registered throws IllegalArgumentException, which
		// is printed and ignored, so repeated calls go through.
		if (21 <= android.os.Build.VERSION.SDK_INT) {
			if (ConnectivityManager.getProcessDefaultNetwork() != null) {
				ConnectivityManager.setProcessDefaultNetwork(null);
			}

			if (mCallback != null) {
				try {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					connManager.unregisterNetworkCallback(mCallback);
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 終了フラグ   */
	private boolean mFinishFlg;

	/**
	 * Created for each plain upload; onDestroy deletes its work folder.
	 */
	private InternetAccess mInternetAccess=null;
	/**
	 * Project number from the Intent, written to resdata.xml and sent with backups; when empty,
	 * fileNm becomes the kouban.
	 */
	private String mPHOTO_PROJECTNO="";
	private String mPHOTO_PROJECTNM="";
	private String mPHOTO_PROJECTADDRESS="";

	/**
	 * System settings from getDataSystem; they supply the backup flag and the send work path.
	 */
	private DataSystem mDataSystem=null;
	private String mPhoto_userid;
	/**
	 * Makes the download button delete instead of download, and selects the delete texts in
	 * showErrorDialog.
	 */
	private boolean mDeleteMode=false;
}
